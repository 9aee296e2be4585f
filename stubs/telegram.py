#!/usr/bin/env python3
"""Stand-in for the Telegram Bot API's sendMessage, which can't be had here. It prints the chat id and
the text of each message it gets and answers as the API does. Start it with
  python3 stubs/telegram.py [port]
(8081 by default) and the service with TELEGRAM_API_URL=http://localhost:8081."""
import json, sys, time
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(int(self.headers["Content-Length"])).decode()).items()}
        found = self.path.endswith("/sendMessage")
        if found:
            print(f"chat {form.get('chat_id')}:\n{form.get('text')}", flush=True)
            body = {"ok": True, "result": {"message_id": int(time.time() * 1000), "date": int(time.time()),
                                           "chat": {"id": form.get("chat_id")}, "text": form.get("text")}}
        else:
            body = {"ok": False, "error_code": 404, "description": "Not Found"}
        data = json.dumps(body).encode()
        self.send_response(200 if found else 404)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8081), Handler).serve_forever()
