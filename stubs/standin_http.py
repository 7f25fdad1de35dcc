"""Parts shared by the two cloud stand-in servers, drive_server.py and dropbox_server.py: reading a
request body, finding a free name on disk, and serving on 127.0.0.1. Not a server of its own."""
import gzip
import os
from http.server import ThreadingHTTPServer


def read_body(handler):
    """The request body, chunked or by Content-Length, unzipped when it was sent gzip-encoded."""
    if handler.headers.get("Transfer-Encoding", "").lower() == "chunked":
        data = b""
        while True:
            size = int(handler.rfile.readline().strip().split(b";")[0], 16)
            if size == 0:
                handler.rfile.readline()
                break
            data += handler.rfile.read(size)
            handler.rfile.readline()
    else:
        data = handler.rfile.read(int(handler.headers.get("Content-Length") or 0))
    if handler.headers.get("Content-Encoding", "").lower() == "gzip" and data:
        data = gzip.decompress(data)
    return data


def free_path(full):
    """full when nothing is there, else the first free "name (n).ext" beside it."""
    base, ext = os.path.splitext(full)
    candidate, n = full, 1
    while os.path.exists(candidate):
        candidate = "%s (%d)%s" % (base, n, ext)
        n += 1
    return candidate


def serve(handler, port):
    """Serves on 127.0.0.1:port (0 picks a free one) and prints "PORT <n>" once listening."""
    server = ThreadingHTTPServer(("127.0.0.1", port), handler)
    print("PORT %d" % server.server_address[1], flush=True)
    server.serve_forever()
