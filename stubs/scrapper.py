#!/usr/bin/env python3
"""Stand-in for the scrapper server, which scrapes football sites and runs the Kelly models and can't
be had here. It answers on port 8000 from the fixtures file named on its command line:
  python3 stubs/scrapper.py stubs/fixtures.json
A fixture has date ("yyyy-MM-dd HH:mm:ss"), competition, season, home_team, away_team, an optional
result ("2-1", once played) and optional tips among "over25", "bttsOneHalf" and "goalsFest"."""
import json, sys
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

FIXTURES = json.load(open(sys.argv[1]))
FIELDS = ("date", "home_team", "away_team", "season", "competition")


def unplayed(tip):
    return [f for f in FIXTURES if "result" not in f and tip in f.get("tips", [])]


def goals_fest_csv():
    rows = ["Datetime;Competition;Match;H2H Matches;H2H Goals"]
    for f in unplayed("goalsFest"):
        teams = {f["home_team"], f["away_team"]}
        h2h = [p for p in FIXTURES if "result" in p and {p["home_team"], p["away_team"]} == teams]
        goals = sum(int(g) for p in h2h for g in p["result"].split("-"))
        date = datetime.strptime(f["date"], "%Y-%m-%d %H:%M:%S").strftime("%Y/%b/%d/ %H:%M")
        rows.append(f"{date};{f['competition']};{f['home_team']}-{f['away_team']};{len(h2h)};{goals}")
    return rows


def next_match(team):
    today = datetime.now().strftime("%Y-%m-%d")
    to_play = sorted((f for f in FIXTURES if "result" not in f and team in (f["home_team"], f["away_team"])
                      and f["date"] >= today), key=lambda f: f["date"])
    if to_play:
        return {**{k: to_play[0][k] for k in FIELDS}, "matches_to_play": len(to_play)}


def ft_result(home_team, away_team, date):
    for f in FIXTURES:
        if "result" in f and (f["home_team"], f["away_team"]) == (home_team, away_team) and f["date"].startswith(date):
            return {"result": f["result"]}


class Handler(BaseHTTPRequestHandler):
    def answer(self, body):
        data = json.dumps(body).encode()
        self.send_response(200 if body is not None else 404)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        path = "/" + url.path.lstrip("/")
        if path == "/kelly-strats/next-matches":
            self.answer({tip: [{k: f[k] for k in FIELDS} for f in unplayed(tip)] for tip in ("over25", "bttsOneHalf")})
        elif path == "/next-match":
            self.answer(next_match(query.get("team")))
        elif path == "/ft-result":
            self.answer(ft_result(query.get("home_team"), query.get("away_team"), query.get("date", "")))
        else:
            self.answer(None)

    def do_POST(self):
        self.answer(goals_fest_csv() if self.path.strip("/") == "goals-fest/generate-csv" else None)


ThreadingHTTPServer(("127.0.0.1", 8000), Handler).serve_forever()
