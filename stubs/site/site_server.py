#!/usr/bin/env python3
"""Stand-in for the interface site: serves <name>.zip, zipped on request from the folder
stubs/site/<name>/, and <name>.ver, the "Version" of that folder's Settings.json.
Usage: python3 stubs/site/site_server.py PORT   (listens on 127.0.0.1; 0 = any free port, printed)"""
import io
import json
import os
import sys
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ROOT = os.path.dirname(os.path.abspath(__file__))


class Site(BaseHTTPRequestHandler):
    def do_GET(self):
        name, _, kind = os.path.basename(self.path).rpartition(".")
        folder = os.path.join(ROOT, name)
        if not name or not os.path.isfile(os.path.join(folder, "Settings.json")) or kind not in ("zip", "ver"):
            self.send_error(404)
            return
        if kind == "ver":
            with open(os.path.join(folder, "Settings.json"), encoding="utf-8") as f:
                body = str(json.load(f).get("Version", "")).encode()
        else:
            buf = io.BytesIO()
            with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
                for top, _, files in os.walk(folder):
                    for file in files:
                        path = os.path.join(top, file)
                        z.write(path, os.path.relpath(path, folder))
            body = buf.getvalue()
        self.send_response(200)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Site)
    print(server.server_address[1], flush=True)
    server.serve_forever()
