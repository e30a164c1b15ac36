#!/usr/bin/env python3
"""Stand-in for the git data service, for trying the library on this machine: a small server on
localhost that keeps the git data of each build in memory, under the routes GitServiceProxyRoutes
builds.

  POST v5/agents/builds/{bsid}/code-changes             stores the build's git data, answers {}
  GET  v5/agents/builds/{bsid}/code-changes/submitted   {"data": {"submitted": true|false}}
  GET  v5/agents/builds/{bsid}/code-changes/ref-commit  {"data": "<commit>"}, 404 for a build without git data
  anything else                                         404

Usage: python3 stubs/git_data_service.py PORT
"""
import gzip
import json
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ROUTE = re.compile(r"^/v5/agents/builds/([^/]+)/code-changes(?:/(submitted|ref-commit))?/?$")
git_data = {}


class GitDataHandler(BaseHTTPRequestHandler):

    def do_POST(self):
        match = ROUTE.match(self.path)
        if not match or match.group(2):
            return self.answer(404, "no such route")
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if self.headers.get("Content-Encoding") == "gzip":
            body = gzip.decompress(body)
        try:
            git_data[match.group(1)] = json.loads(body)
        except ValueError:
            return self.answer(400, "the body is not JSON")
        self.answer(200, {})

    def do_GET(self):
        match = ROUTE.match(self.path)
        if not match or not match.group(2):
            return self.answer(404, "no such route")
        data = git_data.get(match.group(1))
        if match.group(2) == "submitted":
            return self.answer(200, {"data": {"submitted": data is not None}})
        if data is None:
            return self.answer(404, "no git data for build " + match.group(1))
        self.answer(200, {"data": data.get("commit")})

    def answer(self, status, content):
        body = (json.dumps(content) if isinstance(content, dict) else content).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json" if isinstance(content, dict) else "text/plain")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    if len(sys.argv) != 2:
        sys.exit("usage: git_data_service.py PORT")
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), GitDataHandler)
    print("git data service stand-in on http://localhost:%s" % sys.argv[1], flush=True)
    server.serve_forever()
