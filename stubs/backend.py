#!/usr/bin/env python3
"""Stand-in for the feedback backend, which can't be had here: a small HTTP server on 127.0.0.1
that answers the library's ApiManager from the forms in stubs/forms.json.

  POST /forms/<slug>         the form
  POST /forms/<slug>/submit  the answer that forms.json gives for the submitted rating

Requests are form-encoded (app_package_id, app_secret, device_id, user_id, language, event_tag,
debug; a submission adds form_id, rating, selected_options, comment, is_auto_submit, metadata).
An unknown app id or secret gives 401, an unknown slug 404. Each submission is printed as a line
of JSON.

Usage: python3 stubs/backend.py [port]   (default 8765, the port in R.string.feedback_sdk_base_url)
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "forms.json")) as f:
    DATA = json.load(f)


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        fields = {key: values[0] for key, values in parse_qs(body, keep_blank_values=True).items()}
        if fields.get("app_secret") is None or DATA["apps"].get(fields.get("app_package_id")) != fields["app_secret"]:
            return self.answer(401, {"error": "Unknown app id or secret"})
        parts = self.path.strip("/").split("/")
        entry = DATA["forms"].get(parts[1]) if len(parts) > 1 and parts[0] == "forms" else None
        if entry is None or parts[2:] not in ([], ["submit"]):
            return self.answer(404, {"error": "Unknown form: " + self.path})
        if len(parts) == 2:
            return self.answer(200, entry["form"])
        fields.pop("app_secret")
        print(json.dumps({"slug": parts[1], **fields}), flush=True)
        rating = int(fields.get("rating") or 0)
        self.answer(200, next(a["form"] for a in entry["answers"] if rating >= a.get("min_rating", 0)))

    def answer(self, status, payload):
        data = json.dumps(payload).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        sys.stderr.write("%s\n" % (format % args))


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    print("Feedback backend stand-in on http://127.0.0.1:%d/" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
