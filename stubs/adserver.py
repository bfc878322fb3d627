#!/usr/bin/env python3
"""Stand-in for the OptOut ad server and the SDK's CDN (neither can be had here), for trying the SDK by hand.

Usage: python3 stubs/adserver.py PORT, then run the app or tests with
-Doptoutadvertising.server=http://127.0.0.1:PORT -Doptoutadvertising.cdn=http://127.0.0.1:PORT

  POST /prebid/display  one ad per slot in the request, made from the slot (GAMBLING ads left out when refused)
  GET  /optoutconsent   the consent flags for gdpr / gdpr_consent
  GET  /event/mraid     prints the event
  GET  /sdk/android.js  serves stubs/android.js
"""
import html
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse


def make_ad(slot):
    customs = slot.get("customs") or {}
    tags = [t for t in customs.get("tags", "").split(",") if t]
    markup = "<div class=\"ad\">Ad for slot %s, customs %s</div>" % (
        html.escape(slot["adSlot"]), html.escape(json.dumps(customs, sort_keys=True)))
    return {
        "id": slot["id"], "adSlot": slot["adSlot"], "width": 300, "height": 250, "ad": markup,
        "creativeId": "creative-" + slot["adSlot"],
        "meta": {"networkId": "1", "networkName": "stub network", "agencyId": "1", "agencyName": "stub agency",
                 "advertiserId": "1", "advertiserName": "stub advertiser", "advertiserDomains": ["advertiser.example"]},
        "optOutExt": {"noSafeFrame": False, "tags": tags, "noScaling": customs.get("noScaling") == "true"},
    }


class Handler(BaseHTTPRequestHandler):
    def answer(self, body, content_type="application/json"):
        data = body.encode()
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        print("POST", self.path, json.dumps(request), flush=True)
        if urlparse(self.path).path != "/prebid/display":
            return self.send_error(404)
        rejected = request.get("rejections", {}).get("gambling", False)
        ads = [ad for ad in map(make_ad, request.get("slots", []))
               if not (rejected and "GAMBLING" in ad["optOutExt"]["tags"])]
        self.answer(json.dumps(ads) if ads else "")

    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        print("GET", url.path, query, flush=True)
        if url.path == "/optoutconsent":
            allowed = query.get("gdpr") == "0" or query.get("gdpr_consent", "") != ""
            self.answer(json.dumps({"idReadAllowed": allowed, "basicConsent": allowed, "gpsAllowed": allowed}))
        elif url.path == "/event/mraid":
            self.answer("")
        elif url.path == "/sdk/android.js":
            with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "android.js")) as f:
                self.answer(f.read(), "text/javascript")
        else:
            self.send_error(404)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
