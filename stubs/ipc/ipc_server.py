#!/usr/bin/env python3
"""Stand-in for the IPC automation server (the real one commands other machines).
Speaks the app's framing: BEGIN message END, fields split by the delimiter (defaults & \\r :).
  SERVER:<host>:NAME=VALUE  stores the value and sends ALL:CPU1:NAME=VALUE to every client
  SERVER:<host>:NAME        answers <host>:CPU1:NAME=value when the value is known
  anything else (the watchdog message) is echoed back
Each line typed on standard input is sent framed, as it is, to every client (e.g. ALL:LOCAL:FRAME=Overlay.xml).
With --list-port P --list-file F, a list port sends F's lines framed on connect and logs what it receives.
Usage: python3 stubs/ipc/ipc_server.py PORT [--list-port P --list-file F] [--values NAME=VALUE ...]
Listens on 127.0.0.1 only; port 0 takes a free port. Prints "server PORT" (and "list PORT")."""
import argparse
import socket
import sys
import threading

BEGIN, END, DELIM, CODEC = "&", "\r", ":", "cp1251"
values, clients, lock, out_lock = {}, [], threading.Lock(), threading.Lock()


def log(line):
    with out_lock:  # one whole line at a time from the client threads
        print(line, flush=True)


def send(conn, msg):
    try:
        conn.sendall((BEGIN + msg + END).encode(CODEC))
    except OSError:
        pass


def broadcast(msg):
    with lock:
        for conn in list(clients):
            send(conn, msg)


def messages(conn):
    buf = ""
    while True:
        data = conn.recv(4096)
        if not data:
            return
        buf += data.decode(CODEC, "replace")
        while END in buf:
            msg, buf = buf.split(END, 1)
            yield msg.replace(BEGIN, "")


def serve_client(conn):
    with lock:
        clients.append(conn)
    try:
        for msg in messages(conn):
            log(f"received {msg}")
            parts = msg.split(DELIM, 2)
            if len(parts) == 3 and parts[0] == "SERVER":
                host, body = parts[1], parts[2]
                if "=" in body:
                    name, value = body.split("=", 1)
                    values[name] = value
                    broadcast(f"ALL{DELIM}CPU1{DELIM}{name}={value}")
                elif body in values:
                    send(conn, f"{host}{DELIM}CPU1{DELIM}{body}={values[body]}")
            elif msg:
                send(conn, msg)
    except OSError:
        pass
    finally:
        with lock:
            clients.remove(conn)
        conn.close()


def serve_list(conn, lines):
    for line in lines:
        send(conn, line)
    try:
        for msg in messages(conn):
            log(f"list received {msg}")
    except OSError:
        pass
    conn.close()


def listen(port, name, handler):
    sock = socket.create_server(("127.0.0.1", port))
    log(f"{name} {sock.getsockname()[1]}")

    def loop():
        while True:
            conn, _ = sock.accept()
            threading.Thread(target=handler, args=(conn,), daemon=True).start()
    threading.Thread(target=loop, daemon=True).start()


if __name__ == "__main__":
    args = argparse.ArgumentParser()
    args.add_argument("port", type=int)
    args.add_argument("--list-port", type=int)
    args.add_argument("--list-file")
    args.add_argument("--values", nargs="*", default=[])
    a = args.parse_args()
    values.update(v.split("=", 1) for v in a.values)
    listen(a.port, "server", serve_client)
    if a.list_port is not None:
        with open(a.list_file, encoding="utf-8") as f:
            rows = [line.rstrip("\n") for line in f if line.strip()]
        listen(a.list_port, "list", lambda conn: serve_list(conn, rows))
    for line in sys.stdin:
        broadcast(line.rstrip("\n"))
    threading.Event().wait()
