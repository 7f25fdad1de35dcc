#!/usr/bin/env python3
"""Stand-in for Dropbox's hosts (api.dropboxapi.com, content.dropboxapi.com and the sign-in page of
www.dropbox.com), which cannot be had here.

A small HTTP server that keeps one account's files in a folder on disk and answers only the calls the
app's Dropbox screens make through dropbox-core-sdk 3.0.10 (DropboxClientHolder and the tasks in
ui/activity/dropbox), all as POST with "Authorization: Bearer <token>":
  2/users/get_current_account   2/files/list_folder        2/files/create_folder_v2
  2/files/delete_v2             2/files/move_batch         2/files/move_batch/check
  2/files/upload  2/files/download  2/files/get_thumbnail  (arguments in the Dropbox-API-Arg header)
and, as a plain sign-in stand-in, GET 1/connect?k=<app key>&state=<s>: it signs the one account in at
once and redirects to db-<app key>://1/connect?oauth_token=oauth2:&oauth_token_secret=<token>&uid=<uid>
&state=<s>, which the SDK's AuthActivity reads. Paths are matched without regard to case, as Dropbox
does. A wrong token gets 401 invalid_access_token.

Start:  python3 stubs/dropbox_server.py --root /path/to/folder [--port 8072] [--token T] [--name N]
It prints "PORT <n>" once listening on 127.0.0.1. Point the app at it with the setting
dropbox_api_url = http://127.0.0.1:<n> (default preferences; default is the real address).
"""
import argparse
import hashlib
import json
import os
import shutil
import sys
import threading
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler

from standin_http import free_path, read_body, serve

ROOT = None
TOKEN = None
NAME = None
UID = "12345"
ACCOUNT_ID = "dbid:AAStandInAccount0000000000000000000"
LOCK = threading.Lock()
JOBS = {}


class ApiError(Exception):
    def __init__(self, summary, error, status=409):
        Exception.__init__(self, summary)
        self.summary, self.error, self.status = summary, error, status


def lookup_error(tag):
    return {".tag": "path", "path": {".tag": tag}}


def resolve(path, must_exist=True):
    """Maps a Dropbox path ("" or "/a/b") to (disk path, display path), matching names without case."""
    if path in ("", "/"):
        return ROOT, ""
    if not path.startswith("/") or ".." in path.split("/"):
        raise ApiError("path/malformed_path/", lookup_error("malformed_path"))
    current, display = ROOT, ""
    parts = [p for p in path.split("/") if p]
    for i, part in enumerate(parts):
        match = None
        if os.path.isdir(current):
            match = next((n for n in os.listdir(current) if n.lower() == part.lower()), None)
        if match is None:
            if must_exist or i < len(parts) - 1:
                raise ApiError("path/not_found/", lookup_error("not_found"))
            match = part
        current, display = os.path.join(current, match), display + "/" + match
    return current, display


def metadata(full, display, tagged=True):
    name = os.path.basename(display)
    info = {"name": name, "id": "id:" + hashlib.sha1(display.lower().encode("utf-8")).hexdigest()[:22],
            "path_lower": display.lower(), "path_display": display}
    if os.path.isdir(full):
        tag = "folder"
    else:
        tag = "file"
        stamp = time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(os.path.getmtime(full)))
        info.update({"client_modified": stamp, "server_modified": stamp,
                     "rev": "%015x" % int(os.path.getmtime(full) * 1000), "size": os.path.getsize(full)})
    # The SDK reads a subtype only when ".tag" comes first.
    return dict([(".tag", tag)] + list(info.items())) if tagged else info


def move(src, dst):
    full, display = resolve(src)
    target_parent, parent_display = resolve(dst.rsplit("/", 1)[0])
    if not os.path.isdir(target_parent):
        raise ApiError("to/not_folder/", {".tag": "to", "to": {".tag": "not_folder"}})
    name = dst.rsplit("/", 1)[1]
    if not name.strip():
        raise ApiError("to/malformed_path/", {".tag": "to", "to": {".tag": "malformed_path"}})
    if (target_parent + os.sep).startswith(full + os.sep):
        raise ApiError("cant_move_folder_into_itself/", {".tag": "cant_move_folder_into_itself"})
    target = os.path.join(target_parent, name)
    if os.path.exists(target) and os.path.normcase(target) != os.path.normcase(full):
        raise ApiError("to/conflict/file/", {".tag": "to", "to": {".tag": "conflict", "conflict": {".tag": "file"}}})
    os.rename(full, target)
    return metadata(target, parent_display + "/" + name)


def rpc(route, arg):
    if route == "users/get_current_account":
        return {"account_id": ACCOUNT_ID,
                "name": {"given_name": NAME.split(" ")[0], "surname": NAME.split(" ")[-1],
                         "familiar_name": NAME.split(" ")[0], "display_name": NAME,
                         "abbreviated_name": "".join(w[0] for w in NAME.split())},
                "email": "standin@dropbox.invalid", "email_verified": True, "disabled": False,
                "locale": "en", "referral_link": "https://db.tt/standin", "is_paired": False,
                "account_type": {".tag": "basic"},
                "root_info": {".tag": "user", "root_namespace_id": "1", "home_namespace_id": "1"}}
    if route == "files/list_folder":
        full, display = resolve(arg.get("path", ""))
        if not os.path.isdir(full):
            raise ApiError("path/not_folder/", lookup_error("not_folder"))
        entries = [metadata(os.path.join(full, n), display + "/" + n) for n in sorted(os.listdir(full), key=str.lower)]
        return {"entries": entries, "cursor": "standin-cursor", "has_more": False}
    if route == "files/create_folder_v2":
        full, display = resolve(arg["path"], must_exist=False)
        if not os.path.basename(display).strip():
            raise ApiError("path/malformed_path/", lookup_error("malformed_path"))
        if os.path.exists(full):
            raise ApiError("path/conflict/folder/", {".tag": "path", "path": {".tag": "conflict", "conflict": {".tag": "folder"}}})
        os.mkdir(full)
        return {"metadata": metadata(full, display, tagged=False)}
    if route == "files/delete_v2":
        full, display = resolve(arg["path"])
        if full == ROOT:
            raise ApiError("path_lookup/malformed_path/", {".tag": "path_lookup", "path_lookup": {".tag": "malformed_path"}})
        info = metadata(full, display)
        shutil.rmtree(full) if os.path.isdir(full) else os.remove(full)
        return {"metadata": info}
    if route == "files/move_batch":
        job = hashlib.sha1(repr((time.time(), arg)).encode()).hexdigest()
        results = []
        for entry in arg.get("entries", []):
            try:
                results.append({".tag": "success", "success": move(entry["from_path"], entry["to_path"])})
            except ApiError as e:
                JOBS[job] = {".tag": "failed", "failed": {".tag": "other"}}
                break
        else:
            JOBS[job] = {".tag": "complete", "entries": [{"metadata": r["success"]} for r in results]}
        return {".tag": "async_job_id", "async_job_id": job}
    if route == "files/move_batch/check":
        status = JOBS.get(arg.get("async_job_id"))
        if status is None:
            raise ApiError("invalid_async_job_id/", {".tag": "invalid_async_job_id"})
        return status
    raise ApiError("unknown route", {".tag": "other"}, status=400)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        sys.stderr.write("dropbox-standin: " + (fmt % args) + "\n")

    def send(self, code, data, content_type, headers=None):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def send_json(self, code, payload):
        self.send(code, json.dumps(payload).encode("utf-8"), "application/json")

    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        query = dict(urllib.parse.parse_qsl(url.query))
        if url.path != "/1/connect" or "k" not in query:
            return self.send(404, b"not found", "text/plain")
        location = "db-%s://1/connect?%s" % (query["k"], urllib.parse.urlencode(
            {"oauth_token": "oauth2:", "oauth_token_secret": TOKEN, "uid": UID, "state": query.get("state", "")}))
        self.send(302, b"", "text/plain", {"Location": location})

    body = read_body

    def do_POST(self):
        body = self.body()
        route = urllib.parse.urlsplit(self.path).path[len("/2/"):]
        if self.headers.get("Authorization") != "Bearer " + TOKEN:
            return self.send_json(401, {"error_summary": "invalid_access_token/",
                                        "error": {".tag": "invalid_access_token"}})
        try:
            with LOCK:
                if route in ("files/upload", "files/download", "files/get_thumbnail"):
                    return self.content(route, json.loads(self.headers.get("Dropbox-API-Arg", "{}")), body)
                arg = json.loads(body.decode("utf-8")) if body.strip() and body.strip() != b"null" else {}
                return self.send_json(200, rpc(route, arg))
        except ApiError as e:
            return self.send_json(e.status, {"error_summary": e.summary, "error": e.error})

    def content(self, route, arg, body):
        if route == "files/upload":
            full, display = resolve(arg["path"], must_exist=False)
            if not os.path.isdir(os.path.dirname(full)) or not os.path.basename(display).strip():
                raise ApiError("path/malformed_path/", {".tag": "path", "reason": {".tag": "malformed_path"}, "upload_session_id": ""})
            if os.path.exists(full):
                if not arg.get("autorename"):
                    raise ApiError("path/conflict/file/", {".tag": "path", "reason": {".tag": "conflict", "conflict": {".tag": "file"}}, "upload_session_id": ""})
                full = free_path(full)
                display = display.rsplit("/", 1)[0] + "/" + os.path.basename(full)
            with open(full, "wb") as f:
                f.write(body)
            return self.send_json(200, metadata(full, display, tagged=False))
        full, display = resolve(arg["path"])
        if os.path.isdir(full):
            raise ApiError("path/not_file/", lookup_error("not_file"))
        with open(full, "rb") as f:
            data = f.read()
        result = json.dumps(metadata(full, display, tagged=False))
        # get_thumbnail answers with the image itself: this stand-in does not scale pictures.
        self.send(200, data, "application/octet-stream", {"Dropbox-API-Result": result})


def main():
    global ROOT, TOKEN, NAME
    parser = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    parser.add_argument("--root", required=True, help="folder whose contents the account holds")
    parser.add_argument("--port", type=int, default=0, help="port on 127.0.0.1 (0 picks a free one)")
    parser.add_argument("--token", default="standin-dropbox-token", help="the one access token accepted")
    parser.add_argument("--name", default="Stand-in User", help="display name of the account")
    args = parser.parse_args()
    ROOT, TOKEN, NAME = os.path.abspath(args.root), args.token, args.name
    os.makedirs(ROOT, exist_ok=True)
    serve(Handler, args.port)


if __name__ == "__main__":
    main()
