#!/usr/bin/env python3
"""Stand-in for the app's API server (not the real one), following the API contract the app's code reads.

Start:  python3 stubs/wos_server.py --port N
Binds 127.0.0.1:N (N = 0 picks a free port), prints "listening on http://127.0.0.1:<port>" and serves
until killed (SIGTERM exits cleanly). Python 3 standard library only. All state (users, selfies, comments,
tags, events, reports) lives in memory for the life of the process; uploaded pictures and the generated
solid-colour category pictures are kept in a temporary folder and served back under /files/<name>.
"""
import argparse
import email.message
import email.parser
import email.policy
import hashlib
import json
import os
import re
import secrets
import shutil
import signal
import struct
import sys
import tempfile
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

EMPTY_HASH = hashlib.sha256(b"").hexdigest()
EMAIL_RE = re.compile(r"^[^@\s]+@[^@\s]+\.[^@\s]+$")
TAG_RE = re.compile(r"#(\w+)")
CATEGORY_NAMES = ["Friends", "Travel", "Sport", "Food"]


def date(t):
    return time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(t))


def png_bytes(rgb, size=64):
    """A plain solid-colour PNG (8-bit RGB), written by hand."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\x00" + bytes(rgb) * size
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * size)) + chunk(b"IEND", b""))


def sniff_type(data):
    if data.startswith(b"\x89PNG"):
        return "image/png", ".png"
    if data.startswith(b"\xff\xd8"):
        return "image/jpeg", ".jpg"
    if data[:6] in (b"GIF87a", b"GIF89a"):
        return "image/gif", ".gif"
    if data[:4] == b"RIFF" and data[8:12] == b"WEBP":
        return "image/webp", ".webp"
    return "application/octet-stream", ".bin"


class ApiError(Exception):
    def __init__(self, status, errors):
        super().__init__(status)
        self.status, self.errors = status, errors


class Obj:
    def __init__(self, **kw):
        self.__dict__.update(kw)


class Store:
    """Everything the server knows. One lock guards it; handlers run one at a time."""

    def __init__(self, folder):
        self.folder = folder
        self.lock = threading.Lock()
        self.counters = {}
        self.files = {}        # name -> content type
        self.users = {}        # id -> Obj
        self.selfies = {}      # id -> Obj
        self.tags = {}         # id -> text
        self.events = []
        self.reports = []
        self.categories = []
        now = time.time()
        for i, name in enumerate(CATEGORY_NAMES):
            pics = [self.save_file(png_bytes(((37 * (4 * i + k) + 60) % 256, (91 * (4 * i + k) + 20) % 256,
                                              (53 * (4 * i + k) + 140) % 256)))
                    for k in range(4)]
            self.categories.append(Obj(id=str(i + 1), name=name, cover=pics[0], images=pics[1:],
                                       sort=i + 1, created=now))

    def next_id(self, kind):
        self.counters[kind] = self.counters.get(kind, 0) + 1
        return str(self.counters[kind])

    def save_file(self, data):
        ctype, ext = sniff_type(data)
        name = "%s%s" % (self.next_id("file"), ext)
        with open(os.path.join(self.folder, name), "wb") as f:
            f.write(data)
        self.files[name] = ctype
        return "/files/" + name

    # ---- JSON shapes -------------------------------------------------------------------------------
    def user_json(self, u, asker, nested=True, top=False):
        own = sorted((s for s in self.selfies.values() if s.owner == u.id), key=newest, reverse=True)
        d = {"id": u.id, "username": u.username, "displayname": u.displayname, "email": u.email,
             "avatar": u.avatar, "country": u.country, "location": u.location, "created_at": date(u.created),
             "selfies_count": len(own), "selfies": [], "followers": [], "followings": []}
        if top and asker is u:
            d["token"] = u.token
        if not nested:
            d["selfies"] = [{"selfie": self.selfie_json(s, asker)} for s in own]
            d["followers"] = [{"user": self.user_json(f, asker)} for f in self.followers(u)]
            d["followings"] = [{"user": self.user_json(self.users[i], asker)} for i in u.followings]
        return d

    def selfie_json(self, s, asker):
        users = lambda ids: [{"user": self.user_json(self.users[i], asker)} for i in ids]
        return {"id": s.id, "image": {"original": s.path, "thumb": s.path}, "likes": len(s.likers),
                "views": s.views, "real_views": len(s.viewers), "likers": users(s.likers),
                "viewers": users(s.viewers), "comments": s.description, "comments_count": len(s.feed),
                "feed": [{"comment": {"id": c.id, "text": c.text, "user": self.user_json(self.users[c.user], asker),
                                      "created_at": date(c.created)}} for c in s.feed],
                "created_at": date(s.created), "current_user_likes": asker is not None and asker.id in s.likers,
                "user": self.user_json(self.users[s.owner], asker)}

    def category_json(self, c):
        return {"category": {"id": c.id, "name": c.name, "cover": {"file": c.cover, "thumb": c.cover},
                             "images": [{"image": {"url": p}} for p in c.images], "sort": c.sort,
                             "created_at": date(c.created)}}

    def event_json(self, e, asker):
        d = {"id": e.id, "type": e.type, "counter": len(e.users),
             "users": [{"user": self.user_json(self.users[i], asker)} for i in e.users],
             "read": e.read, "created_at": date(e.created), "last_refresh": date(e.last_refresh)}
        if e.selfie is not None:
            d["selfie"] = self.selfie_json(self.selfies[e.selfie], asker)
        return d

    def me(self, u):
        return {"user": self.user_json(u, u, nested=False, top=True)}

    def login_answer(self, u):
        return dict(self.me(u), categories=[self.category_json(c) for c in self.categories])

    # ---- helpers -------------------------------------------------------------------------------------
    def followers(self, u):
        return [f for f in self.users.values() if u.id in f.followings]

    def user(self, uid):
        if uid not in self.users:
            raise ApiError(404, {"user": ["not found"]})
        return self.users[uid]

    def selfie(self, sid):
        if sid not in self.selfies:
            raise ApiError(404, {"selfie": ["not found"]})
        return self.selfies[sid]

    def note_tags(self, text):
        known = {t.lower() for t in self.tags.values()}
        for word in TAG_RE.findall(text or ""):
            if word.lower() not in known:
                known.add(word.lower())
                self.tags[self.next_id("tag")] = word

    def selfie_tags(self, s):
        return {w.lower() for text in [s.description] + [c.text for c in s.feed] for w in TAG_RE.findall(text or "")}

    def add_event(self, owner, kind, selfie_id, actor):
        now = time.time()
        ev = None
        if kind != 3:
            ev = next((e for e in self.events if e.owner == owner and e.type == kind and e.selfie == selfie_id), None)
        if ev is None:
            ev = Obj(id=self.next_id("event"), owner=owner, type=kind, selfie=selfie_id, users=[], created=now)
            self.events.append(ev)
        if actor in ev.users:
            ev.users.remove(actor)
        ev.users.insert(0, actor)
        ev.read, ev.last_refresh = False, now

    def check_user_fields(self, username, email, me=None):
        errors = {}
        others = [u for u in self.users.values() if u is not me]
        if username is not None:
            if len(username) < 3:
                errors["username"] = ["is too short (minimum is 3 characters)"]
            elif any(u.username.lower() == username.lower() for u in others):
                errors["username"] = ["has already been taken"]
        if email is not None:
            if not EMAIL_RE.match(email):
                errors["email"] = ["is invalid"]
            elif any(u.email and u.email.lower() == email.lower() for u in others):
                errors["email"] = ["has already been taken"]
        return errors


def newest(s):
    return (s.created, int(s.id))


def text(body, key):
    v = body.get(key)
    return None if v is None else str(v).strip()


def blank_none(v):
    return v if v else None


# ---- endpoints: each takes (store, asker, body, query, *path parts) and returns (status, json) ----------------
def need(asker):
    if asker is None:
        raise ApiError(401, {"token": ["a known token is needed (Authorization: Token token=\"...\")"]})
    return asker


def register(st, asker, body, q):
    username, email = text(body, "username") or "", text(body, "email") or ""
    password, social = (text(body, "password") or "").lower(), text(body, "userId") or ""
    errors = st.check_user_fields(username, email if (email or not social) else None)
    if not password and not social:
        errors["password"] = ["can't be blank"]
    if social and any(u.social_uid == social for u in st.users.values()):
        errors["userId"] = ["has already been taken"]
    if errors:
        raise ApiError(422, errors)
    u = Obj(id=st.next_id("user"), username=username, displayname=text(body, "displayName") or username,
            email=email, password=password or None, social_uid=social or None, token=secrets.token_hex(16),
            avatar=blank_none(text(body, "picture")), country=blank_none(text(body, "country")),
            location=blank_none(text(body, "town")), created=time.time(), followings=[], last_feed=0.0)
    st.users[u.id] = u
    return 200, st.login_answer(u)


def login(st, asker, body, q):
    social, email = text(body, "social_uid"), text(body, "email")
    if social:
        u = next((u for u in st.users.values() if u.social_uid == social), None)
        if u is None:
            raise ApiError(401, {"login": ["no account is linked to this social network id"]})
    else:
        password = (text(body, "password") or "").lower()
        u = next((u for u in st.users.values() if email and u.email.lower() == email.lower()), None)
        if u is None or not u.password or u.password != password:
            raise ApiError(401, {"login": ["wrong email or password"]})
    return 200, st.login_answer(u)


def get_user(st, asker, body, q, uid):
    u = st.user(uid)
    return 200, {"user": st.user_json(u, asker, nested=False, top=True)}


def patch_user(st, asker, body, q, uid):
    u = st.user(uid)
    if need(asker) is not u:
        raise ApiError(403, {"user": ["only the user itself may change its account"]})
    username, email = text(body, "username"), text(body, "email")
    errors = st.check_user_fields(username, email if email is not None and email != u.email else None, me=u)
    if errors:
        raise ApiError(422, errors)
    if username is not None:
        u.username = username
    if email is not None:
        u.email = email
    if text(body, "displayname"):
        u.displayname = text(body, "displayname")
    password = (text(body, "password") or "").lower()
    if password and password != EMPTY_HASH:
        u.password = password
    for key in ("country", "location"):
        if key in body:
            setattr(u, key, blank_none(text(body, key)))
    return 200, st.me(u)


def list_selfies(st, asker, body, q):
    found = list(st.selfies.values())
    if q.get("category_id"):
        found = [s for s in found if s.category == q["category_id"]]
    if q.get("tag"):
        word = st.tags.get(q["tag"], "").lower()
        found = [s for s in found if word in st.selfie_tags(s)]
    sort = q.get("sort") or "date_newest"
    key = {"top_likers": lambda s: (len(s.likers),) + newest(s),
           "top_views": lambda s: (s.views,) + newest(s)}.get(sort, newest)
    found.sort(key=key, reverse=True)
    page, size = int_or(q.get("page"), 1), int_or(q.get("page_size"), 20)
    page_of = found[(page - 1) * size: page * size]
    return 200, {"selfies": [{"selfie": st.selfie_json(s, asker)} for s in page_of]}


def int_or(v, default):
    try:
        return max(1, int(v))
    except (TypeError, ValueError):
        return default


def upload(st, asker, body, q):
    me = need(asker)
    if text(body, "user_id") not in (None, "", me.id):
        raise ApiError(403, {"user_id": ["is not the signed-in user"]})
    data = body.get("file")
    if not isinstance(data, bytes) or not data:
        raise ApiError(422, {"file": ["can't be blank"]})
    category = text(body, "category_id") or ""
    if category == "-1":
        me.avatar = st.save_file(data)
        return 200, st.me(me)
    if category not in {c.id for c in st.categories}:
        raise ApiError(422, {"category_id": ["is invalid"]})
    description = text(body, "comments") or ""
    s = Obj(id=st.next_id("selfie"), owner=me.id, category=category, path=st.save_file(data),
            description=description, created=time.time(), views=0, viewers=[], likers=[], feed=[])
    st.selfies[s.id] = s
    st.note_tags(description)
    return 200, {"selfie": st.selfie_json(s, me)}


def show_selfie(st, asker, body, q, sid):
    s = st.selfie(sid)
    s.views += 1
    if asker is not None and asker.id not in s.viewers:
        s.viewers.append(asker.id)
    return 200, {"selfie": st.selfie_json(s, asker)}


def delete_selfie(st, asker, body, q, sid):
    s = st.selfie(sid)
    if need(asker).id != s.owner:
        raise ApiError(403, {"selfie": ["only its owner may delete it"]})
    del st.selfies[sid]
    st.events = [e for e in st.events if e.selfie != sid]
    name = s.path.rsplit("/", 1)[-1]
    st.files.pop(name, None)
    os.remove(os.path.join(st.folder, name))
    return 200, {}


def like(st, asker, body, q, sid, on=True):
    me, s = need(asker), st.selfie(sid)
    if on and me.id not in s.likers:
        s.likers.append(me.id)
        if me.id != s.owner:
            st.add_event(s.owner, 1, s.id, me.id)
    elif not on and me.id in s.likers:
        s.likers.remove(me.id)
    return 200, {"selfie": st.selfie_json(s, me)}


def follow(st, asker, body, q, target_id, user_id, on=True):
    me, target = need(asker), st.user(target_id)
    if user_id != me.id:
        raise ApiError(403, {"user": ["is not the signed-in user"]})
    if target is me:
        raise ApiError(422, {"follow": ["you cannot follow yourself"]})
    if on and target.id not in me.followings:
        me.followings.append(target.id)
        st.add_event(target.id, 3, None, me.id)
    elif not on and target.id in me.followings:
        me.followings.remove(target.id)
    return 200, st.me(me)


def news_selfies(st, asker, body, q, count="20"):
    me = need(asker)
    found = sorted((s for s in st.selfies.values() if s.owner in me.followings), key=newest, reverse=True)
    me.last_feed = time.time()
    return 200, {"selfies": [{"selfie": st.selfie_json(s, me)} for s in found[:int_or(count, 20)]]}


def following_users(st, asker, body, q):
    me = need(asker)
    return 200, {"users": [{"user": st.user_json(st.users[i], me, nested=False)} for i in me.followings]}


def own_only(asker, uid):
    if need(asker).id != uid:
        raise ApiError(403, {"user": ["only the user itself may read this"]})
    return asker


def news_events(st, asker, body, q, uid):
    me = own_only(asker, uid)
    mine = sorted((e for e in st.events if e.owner == me.id), key=lambda e: (e.last_refresh, int(e.id)), reverse=True)
    answer = {"events": [{"event": st.event_json(e, me)} for e in mine]}
    for e in mine:
        e.read = True
    return 200, answer


def comment(st, asker, body, q):
    me = need(asker)
    s = st.selfie(text(body, "selfie") or "")
    words = text(body, "text") or ""
    if not words:
        raise ApiError(422, {"text": ["can't be blank"]})
    s.feed.append(Obj(id=st.next_id("comment"), user=me.id, text=words, created=time.time()))
    st.note_tags(words)
    if me.id != s.owner:
        st.add_event(s.owner, 2, s.id, me.id)
    return 200, {"selfie": st.selfie_json(s, me)}


def report(st, asker, body, q, sid):
    me, s = need(asker), st.selfie(sid)
    if any(r.user == me.id and r.selfie == s.id for r in st.reports):
        return 200, {"report": "You have already reported this picture. It is waiting for review."}
    st.reports.append(Obj(user=me.id, selfie=s.id, created=time.time()))
    return 200, {"report": "Thank you. This picture has been reported and will be reviewed."}


def search(st, asker, body, q, words=""):
    needle = words.strip().lstrip("#").lower()
    if not needle:
        return 200, {"tags": [], "users": []}
    tags = sorted((i, t) for i, t in st.tags.items() if needle in t.lower())
    users = [u for u in st.users.values() if needle in u.username.lower() or needle in u.displayname.lower()]
    return 200, {"tags": [{"tag": {"id": i, "text": t}} for i, t in tags],
                 "users": [{"user": st.user_json(u, asker, nested=False)} for u in users]}


def unread(st, asker, body, q, uid):
    me = own_only(asker, uid)
    fresh = [s for s in st.selfies.values() if s.owner in me.followings and s.created > me.last_feed]
    return 200, {"selfies": len(fresh), "events": sum(1 for e in st.events if e.owner == me.id and not e.read)}


ROUTES = [(m, re.compile("^/api/" + p + "/?$"), f) for m, p, f in [
    ("POST", "register", register), ("POST", "login", login),
    ("GET", r"users/([^/]+)", get_user), ("PATCH", r"users/([^/]+)", patch_user),
    ("GET", "selfies", list_selfies), ("POST", "selfies", upload),
    ("GET", r"selfies/([^/]+)", show_selfie), ("DELETE", r"selfies/([^/]+)", delete_selfie),
    ("GET", r"like/([^/]+)", like), ("GET", r"unlike/([^/]+)", lambda *a: like(*a, on=False)),
    ("GET", r"follow/([^/]+)/([^/]+)", follow),
    ("GET", r"unfollow/([^/]+)/([^/]+)", lambda *a: follow(*a, on=False)),
    ("GET", r"following(?:/([^/]+))?", lambda st, a, b, q, n: news_selfies(st, a, b, q, n or "20")),
    ("GET", "following_users", following_users), ("GET", r"news/([^/]+)", news_events),
    ("POST", "comment", comment), ("GET", r"report/([^/]+)", report),
    ("GET", r"search(?:/(.*))?", lambda st, a, b, q, w: search(st, a, b, q, w or "")),
    ("GET", r"unread/([^/]+)", unread)]]


class Handler(BaseHTTPRequestHandler):
    store = None
    protocol_version = "HTTP/1.1"

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def do_PATCH(self):
        self.dispatch("PATCH")

    def do_DELETE(self):
        self.dispatch("DELETE")

    def dispatch(self, method):
        st = self.store
        url = urlsplit(self.path)
        path = url.path
        try:
            body = self.read_body()
            if method == "GET" and path.startswith("/files/"):
                return self.serve_file(path[len("/files/"):])
            query = {k: v[-1] for k, v in parse_qs(url.query).items()}
            for m, rx, fn in ROUTES:
                hit = rx.match(path)
                if hit and m == method:
                    parts = [None if g is None else unquote(g) for g in hit.groups()]
                    with st.lock:
                        status, answer = fn(st, self.asker(), body, query, *parts)
                    return self.send_json(status, answer)
            self.send_json(404, {"errors": {"path": ["no such endpoint: %s %s" % (method, path)]}})
        except ApiError as e:
            self.send_json(e.status, {"errors": e.errors})
        except (ValueError, UnicodeDecodeError) as e:
            self.send_json(400, {"errors": {"body": ["could not be read: %s" % e]}})

    def asker(self):
        hit = re.search(r'token="?([^",\s]+)', self.headers.get("Authorization", ""))
        return next((u for u in self.store.users.values() if hit and u.token == hit.group(1)), None)

    def read_raw(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            raw = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    return raw
                raw += self.rfile.read(size)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def read_body(self):
        raw = self.read_raw()
        if not raw:
            return {}
        header = email.message.Message()
        header["Content-Type"] = self.headers.get("Content-Type", "")
        mtype, charset = header.get_content_type(), header.get_content_charset() or "utf-8"
        if mtype.startswith("multipart/"):
            if not header.get_param("boundary") and raw.startswith(b"--"):
                # A caller may send "multipart/form-data" without its boundary; take it from the body.
                header.set_param("boundary", raw.split(b"\r\n", 1)[0][2:].decode("latin-1").strip())
            msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
                b"Content-Type: " + header["Content-Type"].encode("latin-1") + b"\r\n\r\n" + raw)
            body = {}
            for part in msg.iter_parts():
                name = part.get_param("name", header="content-disposition")
                data = part.get_payload(decode=True) or b""
                body[name] = data if part.get_filename() is not None or name == "file" \
                    else data.decode(part.get_content_charset() or "utf-8")
            return body
        decoded = raw.decode(charset)
        if "json" in mtype or decoded.lstrip().startswith("{"):
            value = json.loads(decoded)
            if not isinstance(value, dict):
                raise ValueError("a JSON object is expected")
            return value
        return {k: v[-1] for k, v in parse_qs(decoded, keep_blank_values=True).items()}

    def serve_file(self, name):
        if name not in self.store.files:
            return self.send_json(404, {"errors": {"file": ["not found"]}})
        with open(os.path.join(self.store.folder, name), "rb") as f:
            data = f.read()
        self.send_bytes(200, data, self.store.files[name])

    def send_json(self, status, obj):
        self.send_bytes(status, json.dumps(obj).encode("utf-8"), "application/json; charset=utf-8")

    def send_bytes(self, status, data, ctype):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    parser = argparse.ArgumentParser(description="Stand-in API server for the app (see shared/api.md).")
    parser.add_argument("--port", type=int, default=0, help="port on 127.0.0.1 (0 picks a free one)")
    args = parser.parse_args()
    folder = tempfile.mkdtemp(prefix="wos-server-")
    Handler.store = Store(folder)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    print("listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()
        shutil.rmtree(folder, ignore_errors=True)


if __name__ == "__main__":
    main()
