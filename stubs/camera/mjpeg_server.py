#!/usr/bin/env python3
"""Stand-in for an IP camera (a device): serves an MJPEG stream over HTTP on 127.0.0.1.

Usage: python3 mjpeg_server.py PORT      (0 = any free port; the bound port is printed first)

Any GET path answers with multipart/x-mixed-replace; boundary=frame, cycling the placeholder
JPEG frames beside this script (frame*.jpg, solid colours) every 200 ms until the client leaves.
Python 3 standard library only.
"""
import glob
import os
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

BOUNDARY = "frame"
INTERVAL = 0.2
HERE = os.path.dirname(os.path.abspath(__file__))


def load_frames():
    frames = []
    for path in sorted(glob.glob(os.path.join(HERE, "*.jpg"))):
        with open(path, "rb") as f:
            frames.append(f.read())
    if not frames:
        sys.exit("mjpeg_server: no *.jpg frames in " + HERE)
    return frames


class Handler(BaseHTTPRequestHandler):
    frames = []

    def do_GET(self):
        self.send_response(200)
        self.send_header("Content-Type", "multipart/x-mixed-replace; boundary=" + BOUNDARY)
        self.send_header("Cache-Control", "no-cache")
        self.send_header("Connection", "close")
        self.end_headers()
        i = 0
        try:
            while True:
                jpeg = self.frames[i % len(self.frames)]
                self.wfile.write(("--%s\r\nContent-Type: image/jpeg\r\nContent-Length: %d\r\n\r\n"
                                  % (BOUNDARY, len(jpeg))).encode("ascii"))
                self.wfile.write(jpeg)
                self.wfile.write(b"\r\n")
                self.wfile.flush()
                i += 1
                time.sleep(INTERVAL)
        except (BrokenPipeError, ConnectionResetError, ConnectionAbortedError):
            pass  # the client went away

    def log_message(self, fmt, *args):
        sys.stderr.write("mjpeg_server: " + (fmt % args) + "\n")


def main():
    if len(sys.argv) != 2:
        sys.exit("usage: mjpeg_server.py PORT")
    Handler.frames = load_frames()
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    server.daemon_threads = True
    print(server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
