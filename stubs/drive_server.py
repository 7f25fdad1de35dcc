#!/usr/bin/env python3
"""Stand-in for Google's Drive REST v3 host (https://www.googleapis.com/), which cannot be had here.

A small HTTP server that keeps its files in a folder on disk and answers only the calls the app's
Drive screens make through google-api-services-drive v3 (DriveHelper, DriveActivity and the tasks in
ui/activity/googledrive):
  GET    drive/v3/files?q='<id>' in parents          list a folder ('root' is the top folder)
  GET    drive/v3/files/<id>?fields=parents           the parents of a file (move, step 1)
  GET    drive/v3/files/<id>?alt=media                the bytes of a file (Range honoured)
  PATCH  drive/v3/files/<id>[?addParents=..]          rename (body {name}) or move (addParents)
         (also as POST with X-HTTP-Method-Override: PATCH, as the Java client sends it)
  POST   drive/v3/files                               create a folder (body {name,mimeType,parents})
  POST   upload/drive/v3/files?uploadType=resumable   start an upload, then PUT the bytes to Location
  DELETE drive/v3/files/<id>                          delete a file or folder
A file id is its path under the folder, base64url-encoded; the top folder is "root". Any request
without an "Authorization: Bearer ..." header gets 401 (the app's token stand-in,
stubs/java/com/google/android/gms/auth/GoogleAuthUtil.java, sends "standin-<account>").

Start:  python3 stubs/drive_server.py --root /path/to/folder [--port 8071]
It prints "PORT <n>" once listening on 127.0.0.1. Point the app at it with the setting
drive_root_url = http://127.0.0.1:<n>/ (default preferences; default is the real address).
"""
import argparse
import base64
import itertools
import json
import mimetypes
import os
import re
import shutil
import sys
import threading
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler

from standin_http import free_path, read_body, serve

FOLDER = "application/vnd.google-apps.folder"
ROOT = None
UPLOADS = {}
UPLOAD_IDS = itertools.count(1)
LOCK = threading.Lock()


def to_id(rel):
    if rel == "":
        return "root"
    return base64.urlsafe_b64encode(rel.encode("utf-8")).decode("ascii").rstrip("=")


def from_id(file_id):
    if file_id == "root":
        return ""
    pad = "=" * (-len(file_id) % 4)
    try:
        rel = base64.urlsafe_b64decode(file_id + pad).decode("utf-8")
    except Exception:
        return None
    if rel.startswith("/") or ".." in rel.split("/"):
        return None
    return rel


def disk(rel):
    return os.path.join(ROOT, rel) if rel else ROOT


def parent_rel(rel):
    return rel.rsplit("/", 1)[0] if "/" in rel else ""


def describe(rel):
    path = disk(rel)
    name = os.path.basename(rel)
    mtime = time.gmtime(os.path.getmtime(path))
    info = {"kind": "drive#file", "id": to_id(rel), "name": name,
            "modifiedByMeTime": time.strftime("%Y-%m-%dT%H:%M:%S.000Z", mtime),
            "parents": [to_id(parent_rel(rel))]}
    if os.path.isdir(path):
        info["mimeType"] = FOLDER
    else:
        info["mimeType"] = mimetypes.guess_type(name)[0] or "application/octet-stream"
        info["size"] = str(os.path.getsize(path))
    return info


def free_name(parent, name):
    """Drive allows two files of one name in a folder; on disk the second one gets " (n)"."""
    return os.path.relpath(free_path(disk(parent + "/" + name if parent else name)), ROOT)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        sys.stderr.write("drive-standin: " + (fmt % args) + "\n")

    # -- helpers ---------------------------------------------------------------------------------
    body = read_body

    def json_body(self):
        data = self.body()
        return json.loads(data.decode("utf-8")) if data.strip() else {}

    def send(self, code, payload=None, headers=None, raw=None):
        data = raw if raw is not None else (json.dumps(payload).encode("utf-8") if payload is not None else b"")
        self.send_response(code)
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        if raw is None and payload is not None:
            self.send_header("Content-Type", "application/json; charset=UTF-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def error(self, code, message):
        self.send(code, {"error": {"code": code, "message": message,
                                   "errors": [{"domain": "global", "reason": "notFound" if code == 404 else "invalid",
                                               "message": message}]}})

    def route(self):
        url = urllib.parse.urlsplit(self.path)
        return url.path, urllib.parse.parse_qs(url.query)

    def authorized(self):
        if not self.headers.get("Authorization", "").startswith("Bearer "):
            self.error(401, "Login Required")
            return False
        return True

    def existing(self, file_id):
        rel = from_id(file_id)
        if rel is None or not os.path.exists(disk(rel)):
            self.error(404, "File not found: %s." % file_id)
            return None
        return rel

    # -- methods ---------------------------------------------------------------------------------
    def do_GET(self):
        if not self.authorized():
            return
        path, query = self.route()
        if path == "/drive/v3/files":
            match = re.search(r"'([^']*)' in parents", query.get("q", [""])[0])
            rel = self.existing(match.group(1) if match else "root")
            if rel is None:
                return
            if not os.path.isdir(disk(rel)):
                return self.error(404, "Not a folder")
            children = [describe(rel + "/" + n if rel else n) for n in sorted(os.listdir(disk(rel)), key=str.lower)]
            children.sort(key=lambda f: f["mimeType"] != FOLDER)
            return self.send(200, {"kind": "drive#fileList", "files": children})
        match = re.fullmatch(r"/drive/v3/files/([^/]+)", path)
        if not match:
            return self.error(404, "Not found")
        rel = self.existing(match.group(1))
        if rel is None:
            return
        if query.get("alt", [""])[0] != "media":
            return self.send(200, describe(rel))
        if os.path.isdir(disk(rel)):
            return self.error(403, "Only files with binary content can be downloaded.")
        with open(disk(rel), "rb") as f:
            data = f.read()
        rng = re.fullmatch(r"bytes=(\d+)-(\d*)", self.headers.get("Range", ""))
        if rng and data:
            start = int(rng.group(1))
            end = min(int(rng.group(2)) if rng.group(2) else len(data) - 1, len(data) - 1)
            return self.send(206, raw=data[start:end + 1], headers={
                "Content-Type": "application/octet-stream",
                "Content-Range": "bytes %d-%d/%d" % (start, end, len(data))})
        return self.send(200, raw=data, headers={"Content-Type": "application/octet-stream"})

    def do_DELETE(self):
        if not self.authorized():
            return
        path, _ = self.route()
        match = re.fullmatch(r"/drive/v3/files/([^/]+)", path)
        rel = self.existing(match.group(1)) if match else None
        if rel is None:
            return
        if rel == "":
            return self.error(403, "The root folder cannot be deleted.")
        if os.path.isdir(disk(rel)):
            shutil.rmtree(disk(rel))
        else:
            os.remove(disk(rel))
        self.send(204)

    def do_PATCH(self):
        if not self.authorized():
            return
        path, query = self.route()
        match = re.fullmatch(r"/drive/v3/files/([^/]+)", path)
        rel = self.existing(match.group(1)) if match else None
        if rel is None:
            return
        meta = self.json_body()
        with LOCK:
            parent = parent_rel(rel)
            if "addParents" in query:
                target = self.existing(query["addParents"][0].split(",")[0])
                if target is None:
                    return
                if not os.path.isdir(disk(target)) or (target + "/").startswith(rel + "/") and rel:
                    return self.error(400, "Invalid parent")
                parent = target
            name = meta["name"] if "name" in meta else os.path.basename(rel)
            if not name.strip() or "/" in name:
                return self.error(400, "Invalid name")
            new_rel = parent + "/" + name if parent else name
            if new_rel != rel:
                if os.path.exists(disk(new_rel)):
                    new_rel = free_name(parent, name)
                os.rename(disk(rel), disk(new_rel))
        self.send(200, describe(new_rel))

    def do_POST(self):
        if self.headers.get("X-HTTP-Method-Override", "").upper() == "PATCH":
            return self.do_PATCH()
        if not self.authorized():
            return
        path, query = self.route()
        if path == "/drive/v3/files":
            meta = self.json_body()
            parent = self.existing((meta.get("parents") or ["root"])[0])
            if parent is None:
                return
            name = meta.get("name", "")
            if not name.strip() or "/" in name:
                return self.error(400, "Invalid name")
            with LOCK:
                rel = free_name(parent, name)
                if meta.get("mimeType") == FOLDER:
                    os.mkdir(disk(rel))
                else:
                    open(disk(rel), "wb").close()
            return self.send(200, describe(rel))
        if path == "/upload/drive/v3/files" and query.get("uploadType", [""])[0] == "resumable":
            meta = self.json_body()
            parent = self.existing((meta.get("parents") or ["root"])[0])
            if parent is None:
                return
            upload_id = str(next(UPLOAD_IDS))
            UPLOADS[upload_id] = {"meta": meta, "parent": parent, "data": b""}
            host = self.headers.get("Host")
            return self.send(200, headers={"Location": "http://%s/upload/drive/v3/files?uploadType=resumable&upload_id=%s" % (host, upload_id)})
        self.error(404, "Not found")

    def do_PUT(self):
        path, query = self.route()
        upload = UPLOADS.get(query.get("upload_id", [""])[0])
        if path != "/upload/drive/v3/files" or upload is None:
            return self.error(404, "No such upload session")
        upload["data"] += self.body()
        rng = re.fullmatch(r"bytes (\d+)-(\d+)/(\d+|\*)", self.headers.get("Content-Range", ""))
        if rng and rng.group(3) != "*" and int(rng.group(2)) + 1 < int(rng.group(3)):
            return self.send(308, headers={"Range": "bytes=0-%d" % (len(upload["data"]) - 1)})
        del UPLOADS[query["upload_id"][0]]
        name = upload["meta"].get("name", "")
        if not name.strip() or "/" in name:
            return self.error(400, "Invalid name")
        with LOCK:
            rel = free_name(upload["parent"], name)
            with open(disk(rel), "wb") as f:
                f.write(upload["data"])
        self.send(200, describe(rel))


def main():
    global ROOT
    parser = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    parser.add_argument("--root", required=True, help="folder whose contents the account holds")
    parser.add_argument("--port", type=int, default=0, help="port on 127.0.0.1 (0 picks a free one)")
    args = parser.parse_args()
    ROOT = os.path.abspath(args.root)
    os.makedirs(ROOT, exist_ok=True)
    serve(Handler, args.port)


if __name__ == "__main__":
    main()
