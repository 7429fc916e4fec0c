#!/usr/bin/env python3
"""Stand-in for the app's web services, which cannot be reached from here.

One small HTTP server (Python 3 standard library only) that does their work on the data files
beside it: the user repository API (users/api/), the agent locator (locator/index.php), the
e-catalogue API and product pages (ecatalog/), the home slider (slider/), the Smart Action API
(smart/api/), the Smart and Zielone web apps (smart/, zielone/) and the plain web pages the app
opens (help/, catalog/<range>.html, privacy-policy.html, video/, users/register,
users/reset-password). Keys are read from the app's appconf.properties, articles from the app's
products database src/main/assets/db/ksproducts.db. State (sessions, tokens, projects) lives in
memory and ends with the process.

Start: python3 stubs/server/server.py [--host 127.0.0.1] [--port 8089] [--projects-file FILE]
"""
import argparse
import html
import json
import math
import os
import re
import secrets
import sqlite3
import sys
import threading
import time
import traceback
from http import cookies
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.normpath(os.path.join(HERE, "..", ".."))
APPCONF = os.path.join(ROOT, "src/main/resources/pl/com/ralnonix/android/configapp/appconf.properties")
PRODUCTS_DB = os.path.join(ROOT, "src/main/assets/db/ksproducts.db")

SESSION_SECONDS = 30 * 24 * 3600   # life of a user API token
ONE_TIME_SECONDS = 300             # life of a one-time token for a linked web app
MAX_AGENTS = 50                    # most agents returned by one locator query
AGENT_TYPES = (0, 1, 2, 3)         # 0 = all, Agent.TYPE_DISTRIBUTOR, TYPE_FITTER, TYPE_DESIGNER


def load_json(name):
    with open(os.path.join(HERE, name), encoding="utf-8") as f:
        return json.load(f)


def read_properties(path):
    props = {}
    with open(path, encoding="utf-8") as f:
        for line in f:
            line = line.strip()
            if line and not line.startswith("#") and "=" in line:
                key, value = line.split("=", 1)
                props[key.strip()] = value.strip()
    return props


def load_articles(path):
    """Reads the products database: article symbol, name, EAN per colour id, price per colour id."""
    articles = []
    if not os.path.exists(path):
        print("warning: %s missing, no catalogue articles known" % path, file=sys.stderr)
        return articles
    con = sqlite3.connect("file:%s?mode=ro" % path, uri=True)
    con.row_factory = sqlite3.Row
    try:
        columns = {row[1] for row in con.execute("PRAGMA table_info(product)")}
        for row in con.execute("SELECT * FROM product"):
            eans = json.loads(row["ean"] or "{}")
            prices = json.loads(row["color_prices"] or "{}") if "color_prices" in columns else {}
            articles.append({
                "symbol": row["symbol"], "name": row["name"],
                "group": row["product_group"] if "product_group" in columns else None,
                "eans": {str(k): str(v) for k, v in eans.items()},
                "prices": {str(k): str(v) for k, v in prices.items()}})
    finally:
        con.close()
    return articles


def symbol_key(code):
    # The scanner sends symbols with "/" turned into "_"; both forms find the article.
    return code.strip().upper().replace("/", "_")


def color_symbol(symbol, color_id):
    """The article symbol for one colour: ".." becomes the colour id as the app writes it
    (ProductColors.Color.getStringifiedId: 2011 -> "AB11", 1005 -> "05")."""
    n = int(color_id)
    text = "AB%d" % (n - 2000) if n > 2000 else "0%d" % (n - 1000) if n > 1000 else str(n)
    return symbol.replace("..", text)


CONF = read_properties(APPCONF)
USERS_DATA = load_json("users.json")
USERS = {u["uuid"]: u for u in USERS_DATA["users"]}
LINKED_APPS = {a["uuid"]: a for a in USERS_DATA["linkedApps"]}
WEB_APPS = {a["app"]: a for a in USERS_DATA["linkedApps"]}
AGENTS = load_json("agents.json")
ZIPS = load_json("zips.json")
SLIDES = load_json("slider.json")
RANGES = load_json("catalog.json")
ARTICLES = load_articles(PRODUCTS_DB)
# code -> (article, colour id or None): each colour's EAN, the symbol template and each colour's symbol
BY_EAN = {ean: (a, c) for a in ARTICLES for c, ean in a["eans"].items()}
BY_SYMBOL = {symbol_key(a["symbol"]): (a, None) for a in ARTICLES if a["symbol"]}
BY_SYMBOL.update({symbol_key(color_symbol(a["symbol"], c)): (a, c)
                  for a in ARTICLES if a["symbol"] and ".." in a["symbol"] for c in a["eans"] if c.isdigit()})

LOCK = threading.Lock()
SESSIONS = {}       # API token -> {uuid, created, expires, deviceId, gcmRegId}
ONE_TIME = {}       # one-time token -> {uuid, app, expires}
WEB_SESSIONS = {}   # web app cookie value -> {uuid, app}
PROJECTS = {}       # user uuid -> [received Smart Action projects]
PROJECTS_FILE = None


# ---------------------------------------------------------------- replies

class Reply:
    def __init__(self, status, body=b"", ctype="text/plain; charset=utf-8", headers=None):
        self.status, self.body, self.ctype = status, body, ctype
        self.headers = headers or []


def json_reply(status, obj, headers=None):
    return Reply(status, json.dumps(obj, ensure_ascii=False).encode("utf-8"),
                 "application/json; charset=utf-8", headers)


def api_error(status, code, message):
    return json_reply(status, {"code": code, "message": message})


def page(status, title, body_html, headers=None):
    doc = ("<!DOCTYPE html>\n<html lang=\"pl\"><head><meta charset=\"utf-8\">"
           "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
           "<title>%s</title></head>\n<body>\n<h1>%s</h1>\n%s\n</body></html>\n"
           % (html.escape(title), html.escape(title), body_html))
    return Reply(status, doc.encode("utf-8"), "text/html; charset=utf-8", headers)


def e(text):
    return html.escape(str(text))


def parse_json(body):
    try:
        return json.loads(body.decode("utf-8"))
    except (UnicodeDecodeError, ValueError):
        return None


def time_text(t):
    return time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(t))


def public_user(user):
    return {k: v for k, v in user.items() if k != "password"}


def session_user(token):
    """The user of a live API token, or None; an expired token is dropped."""
    if not token:
        return None
    with LOCK:
        session = SESSIONS.get(token)
        if session and session["expires"] < time.time():
            del SESSIONS[token]
            session = None
    return USERS.get(session["uuid"]) if session else None


# ---------------------------------------------------------------- users/api/

def needs_api_key(handler_fn):
    def wrapped(h, *args):
        if h.headers.get("X-ApiKey") != CONF["user_api_key"]:
            return api_error(401, 101, "Brak lub błędny klucz API")
        return handler_fn(h, *args)
    return wrapped


@needs_api_key
def api_login(h):
    req = parse_json(h.body)
    if (not isinstance(req, dict) or not isinstance(req.get("email"), str)
            or not isinstance(req.get("password"), str)):
        return api_error(400, 100, "Błędne żądanie")
    email = req["email"].strip().lower()
    user = next((u for u in USERS.values() if u["email"].lower() == email), None)
    if user is None or not secrets.compare_digest(user["password"].encode(), req["password"].encode()):
        return api_error(401, 102, "Błędny e-mail lub hasło")
    token, now = secrets.token_hex(20), time.time()
    with LOCK:
        SESSIONS[token] = {"uuid": user["uuid"], "created": now, "expires": now + SESSION_SECONDS,
                           "deviceId": req.get("deviceId"), "gcmRegId": req.get("gcmRegId")}
    return json_reply(200, {"token": token, "creationTime": time_text(now),
                            "expirationTime": time_text(now + SESSION_SECONDS)})


@needs_api_key
def api_user_me(h):
    user = session_user(h.headers.get("X-AuthToken"))
    if user is None:
        return api_error(401, 103, "Nieznany lub wygasły token")
    return json_reply(200, public_user(user))


@needs_api_key
def api_logout(h, token):
    with LOCK:
        session = SESSIONS.pop(unquote(token), None)
    if session is None:
        return api_error(401, 103, "Nieznany lub wygasły token")
    return json_reply(200, {"message": "Token usunięty"})


@needs_api_key
def api_one_time_token(h, app_uuid):
    user = session_user(h.headers.get("X-AuthToken"))
    if user is None:
        return api_error(401, 103, "Nieznany lub wygasły token")
    app_uuid = unquote(app_uuid)
    req = parse_json(h.body)
    if not isinstance(req, dict) or req.get("appUuid") != app_uuid:
        return api_error(400, 100, "Błędne żądanie")
    app = LINKED_APPS.get(app_uuid)
    if app is None:
        return api_error(404, 104, "Nieznana aplikacja")
    token, now = secrets.token_hex(20), time.time()
    with LOCK:
        ONE_TIME[token] = {"uuid": user["uuid"], "app": app["app"], "expires": now + ONE_TIME_SECONDS}
    return json_reply(200, {"token": token, "creationTime": time_text(now),
                            "expirationTime": time_text(now + ONE_TIME_SECONDS)})


# ---------------------------------------------------------------- locator/

def distance_km(lat1, lon1, lat2, lon2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    dp, dl = p2 - p1, math.radians(lon2 - lon1)
    a = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 2 * 6371.0 * math.asin(math.sqrt(a))


def locator(h):
    q = h.query
    try:
        radius = int(q.get("radius", "10"))
        agent_type = int(q.get("type", "0"))
        if "v" in q:
            int(q["v"])
        if not 0 < radius <= 1000 or agent_type not in AGENT_TYPES:
            raise ValueError
        if "zip" in q:
            if not re.fullmatch(r"\d{2}-\d{3}", q["zip"]):
                raise ValueError
            place = ZIPS.get(q["zip"])
            where = (place["latitude"], place["longitude"]) if place else None
        else:
            where = (float(q["lat"]), float(q["lon"]))
            if not (-90 <= where[0] <= 90 and -180 <= where[1] <= 180):
                raise ValueError
    except (KeyError, ValueError):
        return json_reply(400, {"status": 1, "message": "Błędne zapytanie"})
    if where is None:   # unknown postal code: nothing found around it
        return json_reply(200, {"status": 0, "agents": [], "results": 0, "all": 0, "radius": radius})
    found = []
    for agent in AGENTS:
        if agent_type and agent["type"] != agent_type:
            continue
        d = distance_km(where[0], where[1], agent["latitude"], agent["longitude"])
        if d <= radius:
            found.append((d, agent))
    found.sort(key=lambda pair: pair[0])
    agents = [{"name": a["name"], "address": a["address"], "phone": a["phone"], "email": a["email"],
               "www": a["www"], "image": h.absolute("locator/" + a["image"]) if a["image"] else None,
               "type": a["type"], "distance": round(d, 1),
               "location": {"latitude": a["latitude"], "longitude": a["longitude"]}}
              for d, a in found[:MAX_AGENTS]]
    return json_reply(200, {"status": 0, "agents": agents,
                            "location": {"latitude": where[0], "longitude": where[1]},
                            "results": len(agents), "all": len(found), "radius": radius})


# ---------------------------------------------------------------- ecatalog/

def find_article(code):
    """(article, colour id or None) for an EAN or an article symbol, or (None, None)."""
    code = unquote(code).strip()
    return BY_EAN.get(code) or BY_SYMBOL.get(symbol_key(code)) or (None, None)


def catalog_article(h, code):
    if h.headers.get("X-ApiKey") != CONF["catalog_api_key"]:
        return json_reply(401, {"message": "Brak lub błędny klucz API"})
    article, color_id = find_article(code)
    if article is None:
        return json_reply(404, {"message": "Nie znaleziono artykułu"})
    return json_reply(200, {"symbol": article["symbol"], "name": article["name"], "colorId": color_id,
                            "ean": article["eans"]})


def product_page(h, code):
    article, found_color = find_article(code)
    if article is None:
        return page(404, "Nie znaleziono produktu",
                    "<p>Kod %s nie odpowiada żadnemu artykułowi katalogu.</p>" % e(unquote(code)))
    rows = []
    for color_id in sorted(set(article["eans"]) | set(article["prices"]), key=lambda c: int(c) if c.isdigit() else 0):
        ean = article["eans"].get(color_id, "")
        price = article["prices"].get(color_id)
        symbol = color_symbol(article["symbol"], color_id) if color_id.isdigit() else article["symbol"]
        mark = " class=\"selected\"" if color_id == found_color else ""
        rows.append("<tr%s><td>%s</td><td>%s</td><td>%s</td><td>%s</td></tr>"
                    % (mark, e(color_id), e(symbol), e(ean), e(price + " zł netto") if price else "-"))
    series = next((r["title"] for r in RANGES.values() if r.get("group") == article["group"]), None)
    body = ("<p>Symbol: <strong class=\"symbol\">%s</strong></p>\n<p class=\"name\">%s</p>\n%s"
            "<h2>Kolory</h2>\n<table class=\"colors\"><tr><th>Kolor (id)</th><th>Symbol</th><th>EAN</th><th>Cena</th></tr>\n"
            "%s\n</table>" % (e(article["symbol"]), e(article["name"]),
                               "<p>Seria: %s</p>\n" % e(series) if series else "", "\n".join(rows)))
    return page(200, article["name"], body)


# ---------------------------------------------------------------- slider/

def slider_json(h):
    items = [{"title": s["title"], "image": s["image"],
              "url": h.absolute(s["url"]) if s.get("url") else None} for s in SLIDES]
    return json_reply(200, {"sliderItems": items})


def image_file(folder):
    def serve(h, name):
        path = os.path.join(HERE, folder, "images", name)
        if not os.path.isfile(path):
            return page(404, "Nie znaleziono", "<p>Brak obrazu.</p>")
        with open(path, "rb") as f:
            return Reply(200, f.read(), "image/png")
    return serve


# ---------------------------------------------------------------- smart/api/

def smart_project(h):
    user = session_user(h.headers.get("X-AuthToken"))
    if user is None:
        return json_reply(401, {"status": "error", "message": "Nieznany lub wygasły token"})
    req = parse_json(h.body)
    if not isinstance(req, dict):
        return json_reply(400, {"status": "error", "message": "Błędne żądanie"})
    products = req.get("products")
    if not isinstance(products, list) or not products:
        return json_reply(400, {"status": "error", "message": "Projekt nie zawiera produktów"})
    for item in products:
        if not (isinstance(item, dict) and all(type(item.get(k)) is int for k in ("id", "colorId", "quantity"))
                and item["quantity"] > 0):
            return json_reply(400, {"status": "error", "message": "Błędna pozycja projektu"})
    record = {"user": user["uuid"], "id": req.get("id"), "name": req.get("name"), "products": products,
              "productsDbVersion": req.get("productsDbVersion"), "appVersion": req.get("appVersion"),
              "deviceUuid": req.get("deviceUuid"), "received": time_text(time.time())}
    with LOCK:
        PROJECTS.setdefault(user["uuid"], []).append(record)
        if PROJECTS_FILE:
            with open(PROJECTS_FILE, "a", encoding="utf-8") as f:
                f.write(json.dumps(record, ensure_ascii=False) + "\n")
    return json_reply(200, {"status": "ok"})


# ---------------------------------------------------------------- smart/ and zielone/ web apps

def web_session(h, app):
    jar = cookies.SimpleCookie()
    try:
        jar.load(h.headers.get("Cookie", ""))
    except cookies.CookieError:
        return None
    morsel = jar.get(app + "_session")
    with LOCK:
        session = WEB_SESSIONS.get(morsel.value) if morsel else None
    return session if session and session["app"] == app else None


def webapp_index(h, app):
    title = WEB_APPS[app]["title"]
    who = web_session(h, app)
    user = USERS[who["uuid"]] if who else None
    hello = ("<p>Zalogowano jako %s %s.</p>" % (e(user["firstName"]), e(user["lastName"]))) if user \
        else "<p>Zaloguj się w aplikacji, aby zobaczyć swoje konto.</p>"
    return page(200, title, "<p>Serwis %s.</p>\n%s\n<p><a href=\"account\">Moje konto</a></p>" % (e(title), hello))


def webapp_auth(h, app):
    token = h.query.get("token", "")
    now = time.time()
    with LOCK:
        grant = ONE_TIME.get(token)
        if grant and grant["app"] == app:
            del ONE_TIME[token]   # a one-time token works once
        else:
            grant = None
        if grant and grant["expires"] >= now:
            sid = secrets.token_hex(16)
            WEB_SESSIONS[sid] = {"uuid": grant["uuid"], "app": app}
        else:
            sid = None
    if sid is None:
        return page(401, "Brak dostępu", "<p>Jednorazowy token jest nieznany, wygasł lub został już użyty.</p>")
    return Reply(302, b"", headers=[("Location", "account"),
                                    ("Set-Cookie", "%s_session=%s; Path=/%s/; HttpOnly" % (app, sid, app))])


def webapp_account(h, app):
    who = web_session(h, app)
    if who is None:
        return page(401, "Brak dostępu", "<p>Zaloguj się w aplikacji, aby zobaczyć konto.</p>")
    info, user = WEB_APPS[app], USERS[who["uuid"]]
    registered = user["registeredToSmartAction"] if app == "smart" else user["registeredToGreenAction"]
    balance = user.get("properties", {}).get(info["domain"], {}).get("accountBallance", "0")
    body = "<p class=\"user\">%s %s (%s)</p>\n" % (e(user["firstName"]), e(user["lastName"]), e(user["email"]))
    if registered:
        body += "<p>Saldo konta %s: <strong class=\"balance\">%s</strong></p>\n" % (e(info["title"]), e(balance))
    else:
        body += "<p>Konto w serwisie %s nie jest aktywne.</p>\n" % e(info["title"])
    if app == "smart":
        with LOCK:
            sent = list(PROJECTS.get(user["uuid"], []))
        items = "".join("<li>%s (%d poz., %s)</li>" % (e(p["name"]), len(p["products"]), e(p["received"]))
                        for p in sent)
        body += "<h2>Przesłane projekty</h2>\n" + ("<ul>%s</ul>" % items if items else "<p>Brak projektów.</p>")
    return page(200, "Moje konto - " + info["title"], body)


# ---------------------------------------------------------------- plain pages

def catalog_page(h, name):
    entry = RANGES.get(name)
    if entry is None:
        return page(404, "Nie znaleziono", "<p>Nie ma takiej serii w katalogu.</p>")
    features = "".join("<li>%s</li>" % e(f) for f in entry["features"])
    count = sum(1 for a in ARTICLES if a["group"] == entry["group"])
    return page(200, entry["title"], "<p>%s</p>\n<ul>%s</ul>\n<p>Artykułów w katalogu: %d</p>"
                % (e(entry["description"]), features, count))


def static_page(title, text):
    return lambda h: page(200, title, "".join("<p>%s</p>\n" % e(t) for t in text))


HELP_TEXT = [
    "Katalog: przeglądaj serie osprzętu i otwieraj ich strony.",
    "Konfigurator: twórz projekty, dodawaj pomieszczenia i produkty, wybieraj kolory i ilości; "
    "aplikacja liczy koszt, ramki i moduły.",
    "Skaner: zeskanuj kod EAN-13 z opakowania albo wpisz kod lub symbol, aby otworzyć stronę produktu.",
    "Lokalizator: znajdź dystrybutorów, instalatorów i projektantów w pobliżu lub według kodu pocztowego.",
    "Konto: zaloguj się, aby zobaczyć saldo w serwisach Smart Action i Zielone oraz wysyłać projekty."]

ROUTES = [
    ("POST", r"/users/api/token", api_login),
    ("GET", r"/users/api/user/me", api_user_me),
    ("DELETE", r"/users/api/token/([^/]+)", api_logout),
    ("POST", r"/users/api/client/([^/]+)/token", api_one_time_token),
    ("GET", r"/locator/index\.php", locator),
    ("GET", r"/locator/images/([\w.-]+\.png)", image_file("locator")),
    ("GET", r"/ecatalog/api/catalog/article/([^/]+)", catalog_article),
    ("GET", r"/ecatalog/product/([^/]+)", product_page),
    ("GET", r"/slider/slider-22\.json", slider_json),
    ("GET", r"/slider/images/([\w.-]+\.png)", image_file("slider")),
    ("POST", r"/smart/api/project", smart_project),
    ("GET", r"/(smart|zielone)/", webapp_index),
    ("GET", r"/(smart|zielone)/auth", webapp_auth),
    ("GET", r"/(smart|zielone)/account", webapp_account),
    ("GET", r"/catalog/([\w-]+)\.html", catalog_page),
    ("GET", r"/help/", static_page("Pomoc", HELP_TEXT)),
    ("GET", r"/privacy-policy\.html", static_page("Polityka prywatności", [
        "Aplikacja przechowuje na urządzeniu projekty, ulubione produkty oraz dane zalogowanego użytkownika.",
        "Dane konta są przesyłane do serwisu użytkowników wyłącznie w celu logowania."])),
    ("GET", r"/video/", static_page("Kanał wideo", [
        "Filmy instruktażowe o montażu osprzętu i korzystaniu z konfiguratora."])),
    ("GET", r"/users/register", static_page("Rejestracja", [
        "Załóż konto, aby korzystać z serwisów Smart Action i Zielone."])),
    ("GET", r"/users/reset-password", static_page("Przypomnienie hasła", [
        "Podaj adres e-mail konta, a wyślemy link do ustawienia nowego hasła."])),
]


# ---------------------------------------------------------------- HTTP plumbing

class Handler(BaseHTTPRequestHandler):
    server_version = "ServiceStub/1.0"
    protocol_version = "HTTP/1.1"

    def absolute(self, relative):
        """An address on this server for a path relative to its root (as seen by the caller)."""
        if re.match(r"^[a-z]+://", relative):
            return relative
        return "http://%s/%s" % (self.headers.get("Host", "127.0.0.1"), relative)

    def handle_request(self, method):
        parts = urlsplit(self.path)
        self.query = {k: v[-1] for k, v in parse_qs(parts.query, keep_blank_values=True).items()}
        length = int(self.headers.get("Content-Length") or 0)
        self.body = self.rfile.read(length) if length > 0 else b""
        wanted = "GET" if method == "HEAD" else method
        reply, path_known = None, False
        for route_method, pattern, fn in ROUTES:
            match = re.fullmatch(pattern, parts.path)
            if match:
                path_known = True
                if route_method == wanted:
                    try:
                        reply = fn(self, *match.groups())
                    except Exception:
                        traceback.print_exc()
                        reply = page(500, "Błąd serwera", "<p>Wewnętrzny błąd serwera.</p>")
                    break
        if reply is None:
            reply = page(405, "Niedozwolona metoda", "<p>%s</p>" % e(method)) if path_known \
                else page(404, "Nie znaleziono", "<p>Nie ma strony %s.</p>" % e(parts.path))
        self.send_response(reply.status)
        self.send_header("Content-Type", reply.ctype)
        self.send_header("Content-Length", str(len(reply.body)))
        for name, value in reply.headers:
            self.send_header(name, value)
        self.end_headers()
        if method != "HEAD":
            self.wfile.write(reply.body)

    def do_GET(self):
        self.handle_request("GET")

    def do_HEAD(self):
        self.handle_request("HEAD")

    def do_POST(self):
        self.handle_request("POST")

    def do_DELETE(self):
        self.handle_request("DELETE")


def main():
    global PROJECTS_FILE
    parser = argparse.ArgumentParser(description="Stand-in for the app's web services.")
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=8089)
    parser.add_argument("--projects-file", help="also append received Smart Action projects to this file")
    args = parser.parse_args()
    PROJECTS_FILE = args.projects_file
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    print("serving on http://%s:%d/ (%d users, %d agents, %d articles)"
          % (args.host, args.port, len(USERS), len(AGENTS), len(ARTICLES)), file=sys.stderr)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
