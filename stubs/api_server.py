#!/usr/bin/env python3
"""Stand-in for the app's backend API and photo servers, for tests and local runs only (Python 3 standard library).

Listens on 127.0.0.1:80 (http) and 127.0.0.1:443 (https); every host name of stubs/hosts gets the same answers.
  /api/?module=M&action=A&...   the JSON API (GET, or POST with a urlencoded or multipart/form-data body)
  /scripts/get_photo.php, /scripts/photo.php, /scripts/graph.php   generated PNG placeholders and uploaded photos
  /_reset, /_state?member=ID     test aids: reload the seed / show one member's server-side state
Transport rules (from the Java callers): HTTP 200 always; errors are {"error_code":"<n>"}; success carries "code":"200";
lists are {"0":{..},..,"n-1":{..},"code":"200"} (exactly one extra key); the LAST occurrence of a repeated query
parameter wins; `criteria` is a nested query string k=v&k=v (its values URL-encoded once more); raw spaces in the
request line are accepted.
Keys: user/login and user/autologin hand out a new key and make the member's previous key stale (error 128).

Photo actions for WebServiceUploadPhoto (module=photo, all need `key`; user_id may be sent and is ignored):
  upload_photo          emplacement=<slot a..f> ("a" = public, b..f = private) and the image: multipart file part
                        `photo`, or form field `photo` / `bmp64` holding base64 JPEG/PNG  -> {"code":"200"};
                        660 = public photo refused (kept as the member's pending refused photo), 127 = bad parameters
  ask_moderation_photo  no parameter: asks manual moderation of the pending refused photo -> {"code":"200"}; 662 = none
  move_photo_private    no parameter: stores the pending refused photo in the first free private slot -> {"code":"200"};
                        661 = private slots full, 662 = no refused photo
  delete_photo          emplacement=<slot> -> {"code":"200"}; 663 = empty slot
Error codes: 102 e-mail already used, 103 malformed e-mail, 105 no such or deactivated profile, 106 unknown e-mail,
113 already flashed, 114 already a favourite, 121 access request already pending, 122 private space not granted,
127 missing or bad parameter, 128 stale or unknown key, 129 unknown module/action, 134 bad credentials,
638 empty message, 679 presence graph not bought.
Switch: app/get_start_info answers "closed" (result OK + url) while <run dir>/start_closed.json exists (optional JSON
{"titre","contenu","url"}) or the environment variable AMX_START_CLOSED is non-empty.
Environment: AMX_RUN_DIR (default target/stubs-run), AMX_ACCOUNTS (default <run dir>/accounts.json: {"id": "password"}
for the chat server, with rosters.json beside it; both rewritten after seeding, sign-up, password change and chat
acceptance), AMX_CERT / AMX_CERT_KEY (default <run dir>/server.crt / server.key).
"""
import base64, colorsys, datetime, email.parser, email.policy, hashlib, json, math, os, re, secrets, ssl, struct
import sys, threading, time, unicodedata, urllib.parse, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
SEED = os.path.join(HERE, 'data', 'seed.json')
RUN = os.environ.get('AMX_RUN_DIR', 'target/stubs-run')
ACCOUNTS = os.environ.get('AMX_ACCOUNTS', os.path.join(RUN, 'accounts.json'))
ROSTERS = os.path.join(os.path.dirname(os.path.abspath(ACCOUNTS)), 'rosters.json')
CERT = os.environ.get('AMX_CERT', os.path.join(RUN, 'server.crt'))
CERT_KEY = os.environ.get('AMX_CERT_KEY', os.path.join(RUN, 'server.key'))
SALT_PHOTO = 'SALT_PLACEHOLDER'            # Photo.getUrl (img.sample-host.example)
SALT_PHOTO2 = 'PHOTO_KEY_SALT_PLACEHOLDER'  # WebServicePhoto (img.photos.example)
SALT_CHK = 'SALT_PLACEHOLDER'              # EcranWeb: chk = md5(salt + e-mail), checked by user/autologin
SLOTS = 'abcdef'
LANGS = ['FR', 'ES', 'DE', 'UK', 'PT', 'BR']  # matching lang: read as code, written as position 1..6
SITUATIONS = {1: 'Célibataire', 2: 'Divorcé(e)', 3: 'Séparé(e)', 4: 'Veuf / veuve', 5: 'Marié(e)', 6: 'En couple',
              7: 'Union libre', 8: 'Pacsé(e)', 9: 'Autre'}  # the app's R.array.situation, 1-based
ZODIAC = [(120, 'Capricorne'), (219, 'Verseau'), (321, 'Poissons'), (420, 'Bélier'), (521, 'Taureau'),
          (621, 'Gémeaux'), (723, 'Cancer'), (823, 'Lion'), (923, 'Vierge'), (1023, 'Balance'),
          (1122, 'Scorpion'), (1222, 'Sagittaire'), (1232, 'Capricorne')]
ALERT_TYPES = 'CMNODPIVFR'
EMAIL_RE = re.compile(r'^[^@\s&=]+@[^@\s&=]+\.[A-Za-z]{2,}$')
LOCK = threading.RLock()
S = {}  # the whole state, built by load()


class Err(Exception):
    pass


# ---------------------------------------------------------------- state

def load():
    seed = json.load(open(SEED, encoding='utf-8'))
    now = time.time()
    ago = lambda r: now - 60 * r.get('ago_min', 0)
    S.clear()
    S.update(towns=seed['towns'], countries=seed['countries'], states=seed['states'], members={}, keys={},
             visits=[], favorites=[], flashes=[], votes={}, access={}, chats={}, messages=[], alerts=[],
             purchases=set(), reports=[], tokens={}, notifs={}, mails=[], refused={}, moderation={})
    for r in seed['members']:
        m = dict(r)
        m['last_visit'] = now - 60 * m.pop('last_visit_min', 60)
        m['photos'] = {s: {'data': None, 'v': 1} for s in (['a'] if m.pop('public_photo', True) else [])
                       + m.pop('private_photos', [])}
        m['matching'] = dict(default_matching(m), **m.get('matching', {}))
        m['key'] = None
        S['members'][m['id']] = m
    for r in seed['visits']:
        S['visits'].append((r['from'], r['to'], ago(r)))
    for r in seed['favorites']:
        S['favorites'].append((r['from'], r['to'], ago(r)))
    for r in seed['flashes']:
        S['flashes'].append((r['from'], r['to'], ago(r)))
    for r in seed['votes']:
        S['votes'][(r['from'], r['to'])] = r['status']
    for r in seed['access']:
        S['access'][(r['from'], r['to'])] = r['status']
    for r in seed['chats']:
        S['chats'][(r['from'], r['to'])] = r['status']
    for i, r in enumerate(seed['messages']):
        S['messages'].append(dict(id=str(5001 + i), frm=r['from'], to=r['to'], text=r['text'], t=ago(r),
                                  read=r.get('read', False), hidden=set()))
    for r in seed['alerts']:
        add_alert(r['to'], r['from'], r['type'], ago(r))
    for r in seed['purchases']:
        S['purchases'].add((r['from'], r['to']))
    write_accounts()


def write_accounts():
    """The chat server's files: accounts {"id": "password"}, rosters {"id": [ids with an accepted chat, both ways]}."""
    rosters = {}
    for (a, b), st in S['chats'].items():
        if st == 'accepted':
            rosters.setdefault(a, []).append(b)
            rosters.setdefault(b, []).append(a)
    acc = {m['id']: m['password'] for m in S['members'].values() if not m.get('deactivated')}
    os.makedirs(os.path.dirname(os.path.abspath(ACCOUNTS)), exist_ok=True)
    for path, data in ((ACCOUNTS, acc), (ROSTERS, rosters)):
        tmp = path + '.tmp'
        with open(tmp, 'w', encoding='utf-8') as f:
            json.dump(data, f, indent=1)
        os.replace(tmp, path)


def default_matching(m):
    a = age(m)
    d = dict(age_min=str(max(18, a - 10)), age_max=str(min(99, a + 10)), lang='FR',
             country_code1=m.get('country_code', 'FR'), state_code1=m.get('state_code', ''))
    for i in range(1, 7):
        for k in ('country_code', 'state_code', 'state_name'):
            d.setdefault(k + str(i), '')
    return d


def add_alert(to, frm, typ, t=None):
    t = t or time.time()
    for a in S['alerts']:
        if a['to'] == to and a['frm'] == frm and a['type'] == typ and not a['seen']:
            a['t'] = t
            return
    S['alerts'].append(dict(to=to, frm=frm, type=typ, t=t, seen=False))


def mark_seen(me, types, frm=None):
    for a in S['alerts']:
        if a['to'] == me and a['type'] in types and (frm is None or a['frm'] == frm):
            a['seen'] = True


# ---------------------------------------------------------------- helpers

def age(m):
    b = m.get('birth_date', '')
    try:
        d = datetime.date(int(b[:4]), int(b[4:6]), int(b[6:8]))
    except ValueError:
        return 0
    t = datetime.date.today()
    return t.year - d.year - ((t.month, t.day) < (d.month, d.day))


def fmt(t, long=False):
    return time.strftime('%Y-%m-%d %H:%M:%S' if long else '%Y%m%d%H%M%S', time.localtime(t))


def sha1(s):
    return hashlib.sha1(s.encode('utf-8')).hexdigest()


def plain(s):
    s = unicodedata.normalize('NFD', s or '')
    return ''.join(c for c in s if not unicodedata.combining(c)).lower().replace('-', ' ').strip()


def nested(s):
    """criteria: a query string inside a parameter (already decoded once): k=v&k=v&, split on the first '=';
    its values are URL-decoded once more, as in any query string (the app encodes what the user typed twice)."""
    d = {}
    for part in (s or '').split('&'):
        if part.strip():
            k, _, v = part.partition('=')
            d[k.strip()] = urllib.parse.unquote_plus(v).strip()
    return d


def numbered(rows):
    d = {str(i): r for i, r in enumerate(rows)}
    d['code'] = '200'
    return d


def paged(items, p, default=15):
    q = p.get('quantity', '')
    if q.upper() == 'ALL':
        return items
    q = int(q) if q.isdigit() and int(q) > 0 else default
    pg = int(p['page']) if p.get('page', '').isdigit() and int(p['page']) > 0 else 1
    return items[(pg - 1) * q: pg * q]


def champs(p):
    return set(c for c in p.get('champs', '').split('&') if c)


def pick(full, want, always):
    return {k: v for k, v in full.items() if not want or k in want or k in always}


def find(x):
    """A member by id, or by e-mail (the login box accepts either, and the app then uses it as its own id)."""
    return S['members'].get(x) or next((m for m in S['members'].values() if m['email'].lower() == x.lower()), None)


def member(x):
    """An active member by id (or e-mail); 127 when missing, 105 when unknown or deactivated."""
    if not x:
        raise Err(127)
    m = find(x)
    if not m or m.get('deactivated'):
        raise Err(105)
    return m


def other(p, me):
    m = member(p.get('profil_id'))
    if m['id'] == me:
        raise Err(127)
    return m


def authorized(viewer, owner):
    return viewer == owner or S['access'].get((viewer, owner)) == 'granted'


def state_name(cc, sc):
    return next((s['text'] for s in S['states'].get(cc, []) if s['state_code'] == sc), '')


def country_name(cc):
    return next((c['text'] for c in S['countries'] if c['country_code'] == cc), '')


def valid_birth(b):
    b = (b or '').strip()
    if re.fullmatch(r'\d\d/\d\d/\d{4}', b):
        b = b[6:] + b[3:5] + b[:2]
    b = b.replace('-', '')
    try:
        datetime.date(int(b[:4]), int(b[4:6]), int(b[6:8]))
    except ValueError:
        raise Err(127)
    if len(b) != 8 or not 18 <= age({'birth_date': b}) <= 120:
        raise Err(127)
    return b


def digits(v, hi):
    """lang (1..6) and relation (1..7) of a profile: 1-based option numbers joined with '$'."""
    if not re.fullmatch(r'[1-9](\$[1-9])*', v or '') or any(int(x) > hi for x in v.split('$')):
        raise Err(127)
    return v


def find_town(city, zip_code='', lat=None, lng=None):
    ts = [t for t in S['towns'] if plain(t['city']) == plain(city) and (not zip_code or t['zip_code'] == zip_code)]
    if lat is not None and lng is not None:
        ts.sort(key=lambda t: km(lat, lng, t['latitude'], t['longitude']))
    return ts[0] if ts else None


def km(la1, lo1, la2, lo2):
    p1, p2, dl = math.radians(la1), math.radians(la2), math.radians(lo2 - lo1)
    c = math.sin(p1) * math.sin(p2) + math.cos(p1) * math.cos(p2) * math.cos(dl)
    return 6371 * math.acos(max(-1.0, min(1.0, c)))


def fnum(s):
    try:
        return float(s)
    except (TypeError, ValueError):
        return None


# ---------------------------------------------------------------- profiles and photo URLs

def pub_url(m, w):
    ph = m['photos'].get('a')
    if not ph:
        return ''
    return ('http://media.sample-host.example/scripts/get_photo.php?idann=%s&photo_id=a&format=jpg&width=%d&gender=%s&v=%d'
            % (m['id'], w, m['sex'], ph['v']))


def priv_url(m, slot, viewer):
    return ('http://img.photos.example/scripts/photo.php?profil_id=%s&photo_type=%s&demandeur=%s&cle=%s&v=%d'
            % (m['id'], slot, viewer, sha1(viewer + SALT_PHOTO2 + viewer), m['photos'][slot]['v']))


def private_slots(m):
    return [s for s in SLOTS[1:] if s in m['photos']]


def zodiac(b):
    md = int(b[4:8]) if len(b) == 8 and b.isdigit() else 0
    return next((z for lim, z in ZODIAC if md < lim), '') if md else ''


def profile(m, viewer):
    sexname = lambda s: 'Homme' if s == 'H' else 'Femme'
    sit = m.get('situation') or 1
    return dict(
        profil_id=m['id'], first_name=m['first_name'], birth_date=m['birth_date'], age=str(age(m)),
        sex=sexname(m['sex']), forsex=sexname(m['forsex']), city=m.get('city', ''), zip_code=m.get('zip_code', ''),
        state_code=m.get('state_code', ''), state_name=state_name(m.get('country_code'), m.get('state_code')),
        country_code=m.get('country_code', ''), country_name=country_name(m.get('country_code')),
        online='Oui' if m.get('online') else 'Non', visit_date=fmt(m['last_visit']),
        photo=pub_url(m, 300), photo_square_80=pub_url(m, 80), photo_square_200=pub_url(m, 200),
        photo_square_300=pub_url(m, 300),
        height='%s cm' % m['height'] if m.get('height') else '', weight='%s kg' % m['weight'] if m.get('weight') else '',
        zodiac_sign=zodiac(m['birth_date']), eyes=m.get('eyes', ''), hair=m.get('hair', ''),
        smoking=m.get('smoking', ''), alcohol=m.get('alcohol', ''), education=m.get('education', ''),
        job=m.get('job', ''), situation='%s@%s' % (sit, SITUATIONS.get(sit, '')), lang=m.get('lang', ''),
        relation=m.get('relation', ''), coquin_vetements=m.get('coquin_vetements', 'Non renseigné'),
        coquin_oreiller=m.get('coquin_oreiller', 'Non renseigné'), coquin_monde=m.get('coquin_monde', 'Non renseigné'),
        email=m['email'] if viewer == m['id'] else '', is_authorized='oui' if authorized(viewer, m['id']) else 'non',
        is_private_photo='1' if private_slots(m) else '0', like_status=S['votes'].get((viewer, m['id']), ''),
        has_graph='1' if m.get('has_graph', True) else '0', list_photo=''.join(s for s in SLOTS if s in m['photos']))


LIST_ALWAYS = {'profil_id', 'first_name', 'age', 'city', 'photo_square_80', 'online', 'visit_date'}


def list_reply(p, me, items, default=15):
    """items: [(member, {extra fields})] in order -> one page of profile rows in the numbered-list shape."""
    want = champs(p)
    rows = []
    for m, extra in paged(items, p, default):
        r = pick(profile(m, me), want, LIST_ALWAYS)
        r.update(extra)
        rows.append(r)
    return numbered(rows)


def latest(pairs):
    """[(member id, time)] -> newest first, one per member."""
    seen, out = set(), []
    for mid, t in sorted(pairs, key=lambda x: -x[1]):
        if mid not in seen and mid in S['members']:
            seen.add(mid)
            out.append((S['members'][mid], {'visit_date': fmt(t)}))
    return out


# ---------------------------------------------------------------- module user

def new_key(m):
    if m['key']:
        S['keys'][m['key']] = None  # stale: answers 128
    m['key'] = secrets.token_hex(16)
    S['keys'][m['key']] = m['id']
    m['online'], m['last_visit'] = True, time.time()
    for frm, to, _ in S['favorites']:
        if to == m['id']:
            add_alert(frm, m['id'], 'I')
    return dict(code='200', key=m['key'], user_id=m['id'], age=str(age(m)), sex=m['sex'], forsex=m['forsex'],
                zip_code=m.get('zip_code', ''), state_code=m.get('state_code', ''), user_email=m['email'])


def a_login(p, me):
    try:
        m = member(p.get('user_id', '').strip())
    except Err:
        raise Err(134)
    if p.get('password', '').lower() != sha1(m['password']):
        raise Err(134)
    return new_key(m)


def a_autologin(p, me):
    mail = p.get('email', '').strip().lower()
    m = next((m for m in S['members'].values() if m['email'].lower() == mail and not m.get('deactivated')), None)
    if not m or p.get('chk', '').lower() != hashlib.md5((SALT_CHK + m['email']).encode('utf-8')).hexdigest():
        raise Err(134)
    return dict(new_key(m), password=m['password'])


def check_mail(mail, mine=None):
    if not EMAIL_RE.match(mail or ''):
        raise Err(103)
    if any(m['email'].lower() == mail.lower() and m['id'] != mine for m in S['members'].values()):
        raise Err(102)


def sexcode(v, default):
    return {'1': 'H', '2': 'F', 'H': 'H', 'F': 'F'}.get((v or '').upper(), default)


def a_create_annonce(p, me):
    c = nested(p.get('criteria'))
    check_mail(c.get('email', ''))
    if not c.get('first_name'):
        raise Err(127)
    birth = valid_birth(c.get('birth_date'))
    sex = sexcode(c.get('sex'), None)
    if not sex:
        raise Err(127)
    lat, lng = fnum(c.get('latitude')), fnum(c.get('longitude'))
    t = find_town(c.get('city', ''), '', lat, lng) or {}
    mid = str(max(int(i) for i in S['members']) + 1)
    sit = int(c['situation']) if c.get('situation', '').isdigit() and int(c['situation']) in SITUATIONS else 1
    m = dict(id=mid, password=''.join(secrets.choice('abcdefghjkmnpqrstuvwxyz23456789') for _ in range(8)),
             email=c['email'], first_name=c['first_name'], sex=sex,
             forsex=sexcode(c.get('forsex'), 'F' if sex == 'H' else 'H'),
             birth_date=birth, city=t.get('city', c.get('city', '')), zip_code=t.get('zip_code', ''),
             state_code=t.get('state_code', ''), country_code=t.get('country_code', c.get('country_code') or 'FR'),
             latitude=lat if lat is not None else t.get('latitude', 0.0),
             longitude=lng if lng is not None else t.get('longitude', 0.0),
             online=False, last_visit=time.time(), situation=sit, lang=digits(c.get('lang') or '1', 6),
             relation=digits(c.get('relation') or '1', 7),
             desc_title='', desc_text='', has_graph=True, photos={}, key=None, signup=c)
    m['matching'] = default_matching(m)
    S['members'][mid] = m
    write_accounts()
    return dict(code='200', user_id=mid, password=m['password'])


def a_modify_annonce(p, me):
    """WSSaveAccount (profile fields) and WSModifyPassword (criteria=password=...): all checked, then applied."""
    m = S['members'][me]
    c = nested(p.get('criteria'))
    upd = {k: c[k] for k in ('city', 'zip_code', 'country_code', 'state_code', 'first_name', 'password') if k in c}
    if ('first_name' in c and not c['first_name']) or ('password' in c and not c['password']):
        raise Err(127)
    if 'email' in c:
        check_mail(c['email'], me)
        upd['email'] = c['email']
    if 'birth_date' in c:
        upd['birth_date'] = valid_birth(c['birth_date'])
    for k, hi in (('lang', 6), ('relation', 7)):
        if k in c:
            upd[k] = digits(c[k], hi)
    if 'situation' in c:
        if not (c['situation'].isdigit() and int(c['situation']) in SITUATIONS):
            raise Err(127)
        upd['situation'] = int(c['situation'])
    m.update(upd)
    if 'city' in c or 'zip_code' in c:
        t = find_town(m.get('city', ''), m.get('zip_code', ''))
        if t:
            m.update(city=t['city'], latitude=t['latitude'], longitude=t['longitude'], state_code=t['state_code'],
                     country_code=t['country_code'])
    if 'password' in c:
        write_accounts()
    return {'code': '200'}


# ---------------------------------------------------------------- module email

def a_check_email(p, me):
    check_mail(p.get('user_email', '').strip())
    return {'code': '200', 'status': 'OK'}


def a_send_pwd(p, me):
    mail = p.get('user_email', '').strip()
    if not EMAIL_RE.match(mail):
        raise Err(103)
    m = next((m for m in S['members'].values() if m['email'].lower() == mail.lower() and not m.get('deactivated')), None)
    if not m:
        raise Err(106)
    S['mails'].append(dict(to=m['email'], member=m['id'], password=m['password'], t=fmt(time.time(), True)))
    return {'code': '200'}


# ---------------------------------------------------------------- module search

def a_get_profil(p, me):
    m = member(p.get('profil_id'))
    want = champs(p)
    if m['id'] != me and 'first_name' in want:  # WebServiceFiche: a profile opened = a visit
        S['visits'].append((me, m['id'], time.time()))
        add_alert(m['id'], me, 'V')
    return numbered([pick(profile(m, me), want, {'profil_id'})])


def a_get_private_profil(p, me):
    m = member(p.get('profil_id'))
    if not authorized(me, m['id']):
        raise Err(122)
    want = champs(p)
    slots = private_slots(m)
    if want == {'all_private_photo'} and not slots:
        return {'code': '200'}  # no row: WebServicePhoto would split a missing field
    full = dict(profil_id=m['id'], first_name=m['first_name'], desc_title=m.get('desc_title', ''),
                desc_text=m.get('desc_text', ''), all_private_photo='$'.join(priv_url(m, s, me) for s in slots))
    return numbered([pick(full, want, {'profil_id'})])


def in_slots(m, c):
    slots = [(c.get('country_code%d' % i, ''), c.get('state_code%d' % i, '')) for i in range(1, 7)]
    slots = [s for s in slots if s[0]]
    return not slots or any(m.get('country_code') == cc and (not sc or m.get('state_code') == sc) for cc, sc in slots)


def a_lookfor(p, me):
    c = nested(p.get('criteria'))
    forsex = sexcode(c.get('forsex'), None)
    pool = [m for m in S['members'].values()
            if m['id'] != me and not m.get('deactivated') and (not forsex or m['sex'] == forsex)]
    lat, lng = fnum(c.get('latitude')), fnum(c.get('longitude'))
    a1, a2 = c.get('age1', ''), c.get('age2', '')
    in_age = lambda m: (not a1.isdigit() or age(m) >= int(a1)) and (not a2.isdigit() or age(m) <= int(a2))
    order = lambda m: (not m.get('online'), -m['last_visit'], m['id'])
    if lat is not None and lng is not None:  # around me (GPS): nearest first
        dist = {m['id']: km(lat, lng, m.get('latitude', 0), m.get('longitude', 0)) for m in pool}
        pool.sort(key=lambda m: (dist[m['id']], m['id']))
        return list_reply(p, me, [(m, {'distance': '%.1f' % dist[m['id']]}) for m in pool if in_age(m)])
    if c.get('state_code'):  # around me without GPS: the member's region
        pool = [m for m in pool if m.get('state_code') == c['state_code']]
        return list_reply(p, me, [(m, {}) for m in sorted(pool, key=order)])
    strict = sorted([m for m in pool if in_slots(m, c) and in_age(m)], key=order)
    if c.get('online') == '1':  # members online (no widening, so the list can be empty)
        return list_reply(p, me, [(m, {}) for m in strict if m.get('online')])
    wide = sorted([m for m in pool if m not in strict], key=order)  # wider results after the separator row
    return list_reply(p, me, [(m, {}) for m in strict] + [(m, {'criteria_opened': 'O'} if i == 0 else {})
                                                       for i, m in enumerate(wide)])


def a_help(p, me):
    return numbered([dict(c) for c in S['countries']])


def a_states(p, me):
    return numbered([dict(s) for s in S['states'].get(nested(p.get('criteria')).get('country_code', '').upper(), [])])


def town_row(t):
    return dict(t, latitude=str(t['latitude']), longitude=str(t['longitude']))


def a_city_from_zip(p, me):
    z = nested(p.get('criteria')).get('zip_code', '')
    return numbered([town_row(t) for t in S['towns'] if t['zip_code'] == z])


def a_geoinfos(p, me):
    c = nested(p.get('criteria'))
    lat, lng = fnum(c.get('latitude')), fnum(c.get('longitude'))
    if lat is None or lng is None:
        raise Err(127)
    rows = {}
    for t in sorted(S['towns'], key=lambda t: km(lat, lng, t['latitude'], t['longitude'])):
        if km(lat, lng, t['latitude'], t['longitude']) <= 30:
            rows.setdefault(t['city'], town_row(t))  # the nearest of each town name
    return numbered(list(rows.values())[:10])


# ---------------------------------------------------------------- module site: lists

def a_visit_list(p, me):
    mark_seen(me, 'V')
    return list_reply(p, me, latest([(f, t) for f, to, t in S['visits'] if to == me]))


def rel_list(rel, mine, seen=None):
    def f(p, me):
        if seen:
            mark_seen(me, seen)
        pairs = [(to, t) for frm, to, t in S[rel] if frm == me] if mine else \
                [(frm, t) for frm, to, t in S[rel] if to == me]
        return list_reply(p, me, latest(pairs))
    return f


def a_alert_list(p, me):
    days = int(p['validity']) if p.get('validity', '').isdigit() else 5
    al = sorted([a for a in S['alerts'] if a['to'] == me and a['t'] >= time.time() - days * 86400
                 and a['frm'] in S['members']], key=lambda a: -a['t'])
    items = [(S['members'][a['frm']], dict(alert_type=a['type'], visit_date=fmt(a['t']), action_date=fmt(a['t'], True)))
             for a in al]
    reply = list_reply(p, me, items)
    mark_seen(me, ALERT_TYPES)
    return reply


def a_autorisation_list(p, me):
    mark_seen(me, 'D')
    return list_reply(p, me, [(S['members'][f], {}) for (f, to), st in S['access'].items()
                              if to == me and st == 'pending' and f in S['members']])


def a_shortlist(p, me):
    st = p.get('status', '3')
    if st == '3':  # who likes me
        ids = [f for (f, to), s in S['votes'].items() if to == me and s == '1']
    else:  # the members I voted st on
        ids = [to for (f, to), s in S['votes'].items() if f == me and s == st]
    return list_reply(p, me, [(S['members'][i], {}) for i in ids if i in S['members']])


def like_candidates(me):
    m = S['members'][me]
    return [o for o in sorted(S['members'].values(), key=lambda o: o['id']) if o['id'] != me and not o.get('deactivated')
            and o['sex'] == m['forsex'] and (me, o['id']) not in S['votes']]


def a_like_list(p, me):
    return list_reply(p, me, [(o, {}) for o in like_candidates(me)])


def a_like_time(p, me):
    return {'code': '200', 'time': '0', 'restant': str(len(like_candidates(me)))}


# ---------------------------------------------------------------- module site: actions

def a_add_favoris(p, me):
    m = other(p, me)
    if any(f == me and to == m['id'] for f, to, _ in S['favorites']):
        raise Err(114)
    S['favorites'].append((me, m['id'], time.time()))
    return {'code': '200'}


def a_flash(p, me):
    m = other(p, me)
    if any(f == me and to == m['id'] for f, to, _ in S['flashes']):
        raise Err(113)
    S['flashes'].append((me, m['id'], time.time()))
    add_alert(m['id'], me, 'F')
    return {'code': '200'}


def a_report(p, me):
    m = other(p, me)
    S['reports'].append((me, m['id'], fmt(time.time(), True)))
    return {'code': '200'}


def a_ask_autorisation(p, me):
    m = other(p, me)
    st = S['access'].get((me, m['id']))
    if st == 'pending':
        raise Err(121)
    if st != 'granted':
        S['access'][(me, m['id'])] = 'pending'
        add_alert(m['id'], me, 'D')
    return {'code': '200'}


def a_change_autorisation(p, me):
    """list_profil=<id>=<1 grant|9 refuse>, several pairs may be joined with ',' or '&'."""
    pairs = [x.partition('=') for x in re.split('[,&]', p.get('list_profil', '')) if x]
    if not pairs:
        raise Err(127)
    for pid, _, v in pairs:
        m = member(pid.strip())
        if v.strip() == '1':
            S['access'][(m['id'], me)] = 'granted'
            add_alert(m['id'], me, 'P')
        elif v.strip() == '9':
            S['access'].pop((m['id'], me), None)
        else:
            raise Err(127)
    return {'code': '200'}


def a_send_alert(p, me):
    m = other(p, me)
    typ = p.get('type_alerte', '').upper()
    if typ not in ('C', 'M'):  # C chat invitation (WebServiceDemandeChat), M chat message (WebServiceChatMessage)
        raise Err(127)
    if typ == 'C' and 'accepted' not in (S['chats'].get((me, m['id'])), S['chats'].get((m['id'], me))):
        S['chats'][(me, m['id'])] = 'pending'
    add_alert(m['id'], me, typ)
    return {'code': '200'}


def a_acceptation_chat(p, me):
    m = other(p, me)  # the member who invited me
    S['chats'][(m['id'], me)] = 'accepted'
    write_accounts()  # the chat server's rosters
    add_alert(m['id'], me, 'O')
    return {'code': '200'}


def a_set_shortlist(p, me):
    m = other(p, me)
    if p.get('status') not in ('1', '5', '9'):
        raise Err(127)
    S['votes'][(me, m['id'])] = p['status']
    return {'code': '200'}


# ---------------------------------------------------------------- module site: messages and counters

def conv(me, mid):
    return sorted([x for x in S['messages'] if me not in x['hidden'] and {x['frm'], x['to']} == {me, mid}],
                  key=lambda x: (-x['t'], -int(x['id'])))


def a_response_list(p, me):
    rows = {}
    for x in S['messages']:  # one row per member who wrote to me: the latest message they sent
        if x['to'] == me and me not in x['hidden'] and x['frm'] in S['members']:
            r = rows.get(x['frm'])
            unread = (not x['read']) or (r is not None and r['read'] == '0')
            if r is None or x['t'] > r['_t']:
                m = S['members'][x['frm']]
                r = dict(profil_id=m['id'], first_name=m['first_name'], photo_square_80=pub_url(m, 80),
                         message=x['text'], action_date=fmt(x['t'], True), response_id=x['id'], _t=x['t'])
                rows[x['frm']] = r
            r['read'] = '0' if unread else '1'
    rows = sorted(rows.values(), key=lambda r: (r['read'], -r['_t']))
    for r in rows:
        del r['_t']
    return numbered(paged(rows, p, 20))


def a_response_history(p, me):
    mid = p.get('profil_id', '')
    m = S['members'].get(mid)
    if not m or mid == me:
        raise Err(105)
    msgs = conv(me, mid)
    for x in msgs:
        if x['to'] == me:
            x['read'] = True
    mark_seen(me, 'R', mid)
    head = dict(profil_id=mid, first_name=m['first_name'], photo_square_80=pub_url(m, 80))
    return numbered([head] + [dict(message=x['text'], sender_id=x['frm'], action_date=fmt(x['t'], True),
                                   read='1' if x['read'] else '0') for x in paged(msgs, p, 50)])


def a_send_response(p, me):
    m = other(p, me)
    text = urllib.parse.unquote(p.get('message', ''))  # the app URL-encodes the text twice
    if not text.strip():
        raise Err(638)
    S['messages'].append(dict(id=str(5001 + len(S['messages'])), frm=me, to=m['id'], text=text, t=time.time(),
                              read=False, hidden=set()))
    add_alert(m['id'], me, 'R')
    return {'code': '200'}


def a_delete_response(p, me):
    x = next((x for x in S['messages'] if x['id'] == p.get('response_id') and me in (x['frm'], x['to'])), None)
    if not x:
        raise Err(127)
    mid = x['to'] if x['frm'] == me else x['frm']
    for y in conv(me, mid):  # the inbox row goes: that message and the older ones of the conversation
        if y['t'] <= x['t']:
            y['hidden'].add(me)
    return {'code': '200'}


def a_count(p, me):
    n = lambda rel: len(set(f for f, to, _ in S[rel] if to == me))
    inbox = a_response_list({'quantity': 'ALL'}, me)
    rows = [v for k, v in inbox.items() if k != 'code']
    return {'code': '200', 'visit': str(n('visits')), 'favoris': str(n('favorites')), 'flash': str(n('flashes')),
            'message': str(sum(r['read'] == '0' for r in rows)), 'all_message': str(len(rows))}


def a_count_online(p, me):
    return {'code': '200', 'nb_users_online': str(sum(1 for m in S['members'].values() if m.get('online')
                                                      and m['id'] != me and not m.get('deactivated')))}


def a_count_alert(p, me):
    d = {t: str(sum(1 for a in S['alerts'] if a['to'] == me and a['type'] == t and not a['seen'])) for t in ALERT_TYPES}
    return dict(d, code='200')


def a_deconnect(p, me):
    m = S['members'][me]
    S['keys'].pop(m['key'], None)
    m['key'], m['online'] = None, False
    return {'code': '200'}


# ---------------------------------------------------------------- module matching

def a_get_matching(p, me):
    m = S['members'][me]
    mt = m['matching']
    d = dict(code='200', sex=m['sex'], forsex=m['forsex'], age_min=mt['age_min'], age_max=mt['age_max'], lang=mt['lang'])
    for i in range(1, 7):
        cc, sc = mt['country_code%d' % i], mt['state_code%d' % i]
        d.update({'country%d' % i: country_name(cc), 'country_code%d' % i: cc, 'state_code%d' % i: sc,
                  'state_name%d' % i: state_name(cc, sc) or mt['state_name%d' % i]})
    return d


def a_modify_matching(p, me):
    c = nested(p.get('criteria'))
    mt = dict(S['members'][me]['matching'])
    if 'lang' in c:
        if not (c['lang'].isdigit() and 1 <= int(c['lang']) <= 6):
            raise Err(127)
        mt['lang'] = LANGS[int(c['lang']) - 1]
    for k in ('age_min', 'age_max'):
        if k in c:
            if not c[k].isdigit():
                raise Err(127)
            mt[k] = c[k]
    if int(mt['age_min']) > int(mt['age_max']):
        raise Err(127)
    for i in range(1, 7):
        if 'country_code%d' % i in c:
            for k in ('country_code', 'state_code', 'state_name'):
                mt['%s%d' % (k, i)] = c.get('%s%d' % (k, i), '')
    S['members'][me]['matching'] = mt
    return {'code': '200'}


# ---------------------------------------------------------------- module app

def a_start_info(p, me):
    path = os.path.join(RUN, 'start_closed.json')
    env = os.environ.get('AMX_START_CLOSED', '')
    if not os.path.exists(path) and not env:
        return {'code': '200', 'result': 'KO', 'titre': '', 'contenu': '', 'url': ''}
    try:
        cfg = json.load(open(path, encoding='utf-8')) if os.path.exists(path) else json.loads(env)
    except ValueError:
        cfg = {}
    cfg = cfg if isinstance(cfg, dict) else {}
    return {'code': '200', 'result': 'OK', 'titre': cfg.get('titre', 'Application fermée'),
            'contenu': cfg.get('contenu', "L'application est fermée pour maintenance."),
            'url': cfg.get('url', 'http://api.service.example/fermeture')}


def a_interstitiel(p, me):
    return {'code': '200', 'fiche': ['3', '1', '']}


def a_graph(p, me):
    m = other(p, me)
    if (me, m['id']) not in S['purchases']:
        raise Err(679)
    return {'code': '200', 'url': 'http://img.photos.example/scripts/graph.php?profil_id=%s&demandeur=%s' % (m['id'], me)}


def a_has_achat(p, me):
    m = other(p, me)
    if (me, m['id']) not in S['purchases']:
        raise Err(679)
    return {'code': '200'}


def a_set_achat(p, me):
    m = other(p, me)
    if not p.get('id_transaction'):
        raise Err(127)
    S['purchases'].add((me, m['id']))
    return {'code': '200'}


def a_get_achat(p, me):
    return {'code': '200', 'profils': '$'.join(sorted(to for f, to in S['purchases'] if f == me))}


def a_register_token(p, me):
    if not p.get('token'):
        raise Err(127)
    S['tokens'][me] = dict(token=p['token'], os=p.get('os', ''), sex=p.get('sex', ''))
    return {'code': '200'}


def a_params_notifs(p, me):
    try:
        S['notifs'][me] = json.loads(p.get('json_notif', ''))
    except ValueError:
        raise Err(127)
    return {'code': '200'}


# ---------------------------------------------------------------- module photo (WebServiceUploadPhoto)

def image_bytes(p):
    """The uploaded image: a multipart file part (`photo` or any), else base64 text in `photo` / `bmp64`."""
    files = [v for k, v in p.items() if k.startswith('_file_')]
    data = p.get('_file_photo') or (files[0] if files else None) or p.get('photo') or p.get('bmp64')
    if isinstance(data, str):
        data = data.encode('ascii', 'ignore')
    if data and data[:2] != b'\xff\xd8' and data[:4] != b'\x89PNG':
        try:
            data = base64.b64decode(data)
        except ValueError:
            return None
    return data or None


def a_upload_photo(p, me):
    m = S['members'][me]
    slot = p.get('emplacement', '')
    data = image_bytes(p)
    if len(slot) != 1 or slot not in SLOTS or not data:
        raise Err(127)
    if slot == 'a' and m.get('refuse_public_photo'):
        S['refused'][me] = data
        raise Err(660)
    m['photos'][slot] = {'data': data, 'v': m['photos'].get(slot, {}).get('v', 0) + 1}
    return {'code': '200'}


def a_moderation_photo(p, me):
    if me not in S['refused']:
        raise Err(662)
    S['moderation'].setdefault(me, []).append(S['refused'].pop(me))
    return {'code': '200'}


def a_photo_private(p, me):
    if me not in S['refused']:
        raise Err(662)
    m = S['members'][me]
    free = [s for s in SLOTS[1:] if s not in m['photos']]
    if not free:
        raise Err(661)
    m['photos'][free[0]] = {'data': S['refused'].pop(me), 'v': 1}
    return {'code': '200'}


def a_delete_photo(p, me):
    m = S['members'][me]
    if p.get('emplacement', '') not in m['photos']:
        raise Err(663)
    del m['photos'][p['emplacement']]
    return {'code': '200'}


ACTIONS = {
    ('user', 'login'): a_login, ('user', 'autologin'): a_autologin, ('user', 'create_annonce'): a_create_annonce,
    ('user', 'modify_annonce'): a_modify_annonce,
    ('email', 'check_email'): a_check_email, ('email', 'send_pwd'): a_send_pwd,
    ('search', 'get_profil'): a_get_profil, ('search', 'get_private_profil'): a_get_private_profil,
    ('search', 'lookfor'): a_lookfor, ('search', 'help'): a_help, ('search', 'get_state_from_country_code'): a_states,
    ('search', 'get_city_from_zipcode'): a_city_from_zip, ('search', 'get_geoinfos_from_geoloc'): a_geoinfos,
    ('site', 'get_visit_list'): a_visit_list,
    ('site', 'get_favoris_list'): rel_list('favorites', True), ('site', 'get_favoris_list_added'): rel_list('favorites', False),
    ('site', 'get_flash_list'): rel_list('flashes', False, 'F'), ('site', 'get_flash_list_sended'): rel_list('flashes', True),
    ('site', 'get_alert'): a_alert_list, ('site', 'get_autorisation_list_added'): a_autorisation_list,
    ('site', 'get_shortlist'): a_shortlist, ('site', 'set_shortlist'): a_set_shortlist,
    ('site', 'get_like_list'): a_like_list, ('site', 'get_like_time'): a_like_time,
    ('site', 'add_favoris'): a_add_favoris, ('site', 'generate_flash'): a_flash, ('site', 'send_report'): a_report,
    ('site', 'ask_autorisation'): a_ask_autorisation, ('site', 'change_autorisation'): a_change_autorisation,
    ('site', 'send_alert'): a_send_alert,
    ('site', 'get_response_list'): a_response_list, ('site', 'get_response_history'): a_response_history,
    ('site', 'send_response'): a_send_response, ('site', 'delete_response'): a_delete_response,
    ('site', 'get_count'): a_count, ('site', 'get_count_online_people'): a_count_online,
    ('site', 'get_count_alert'): a_count_alert, ('site', 'deconnect_user'): a_deconnect,
    ('chat', 'acceptation_chat'): a_acceptation_chat,
    ('matching', 'get_matching_info'): a_get_matching, ('matching', 'modify_matching'): a_modify_matching,
    ('app', 'get_start_info'): a_start_info, ('app', 'get_interstitiel_info'): a_interstitiel,
    ('app', 'get_graph_presence'): a_graph, ('app', 'has_achat_graph'): a_has_achat, ('app', 'set_achat_graph'): a_set_achat,
    ('app', 'get_achat_graph'): a_get_achat, ('app', 'register_token'): a_register_token,
    ('app', 'register_params_notifs'): a_params_notifs,
    ('photo', 'upload_photo'): a_upload_photo, ('photo', 'ask_moderation_photo'): a_moderation_photo,
    ('photo', 'move_photo_private'): a_photo_private, ('photo', 'delete_photo'): a_delete_photo,
}
PUBLIC = {a_login, a_autologin, a_create_annonce, a_check_email, a_send_pwd, a_help, a_states, a_city_from_zip,
          a_geoinfos, a_start_info, a_interstitiel}


def api(p):
    fn = ACTIONS.get((p.get('module', ''), p.get('action', '')))
    if not fn:
        return {'error_code': '129'}
    with LOCK:
        me = None
        if fn not in PUBLIC:
            me = S['keys'].get(p.get('key', ''))
            if me is None:
                return {'error_code': '128'}
            S['members'][me]['last_visit'] = time.time()
        try:
            return fn(p, me)
        except Err as e:
            return {'error_code': str(e.args[0])}


# ---------------------------------------------------------------- images

PNG_CACHE = {}


def png(w, h, raw):
    """raw: the scanlines, each a filter byte 0 and w RGB triples."""
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def solid(rgb, w):
    if (rgb, w) not in PNG_CACHE:
        PNG_CACHE[(rgb, w)] = png(w, w, (b'\0' + bytes(rgb) * w) * w)
    return PNG_CACHE[(rgb, w)]


def colour(mid, slot='a'):
    """One hue per member; private slots are darker shades of it; unknown ids are grey."""
    if not mid.isdigit():
        return (160, 160, 160)
    h = (int(mid) * 0.618033988749895) % 1.0
    v = 0.9 - 0.1 * SLOTS.index(slot) if slot in SLOTS else 0.9
    return tuple(int(255 * c) for c in colorsys.hsv_to_rgb(h, 0.6, v))


def graph(mid):
    """The presence graph: 7 bars in the member's colour on white, 280x120."""
    if ('graph', mid) not in PNG_CACHE:
        bars = [int(sha1(mid + str(d))[:2], 16) % 90 + 10 for d in range(7)]
        rgb, white = bytes(colour(mid)), b'\xff\xff\xff'
        PNG_CACHE[('graph', mid)] = png(280, 120, b''.join(
            b'\0' + b''.join(rgb if x % 40 >= 8 and 120 - y <= bars[x // 40] else white for x in range(280))
            for y in range(120)))
    return PNG_CACHE[('graph', mid)]


def image(path, p):
    """-> (status, content type, body)"""
    name = path.rsplit('/', 1)[-1]
    with LOCK:
        if name == 'graph.php':
            return 200, 'image/png', graph(p.get('profil_id', ''))
        if name == 'get_photo.php':
            owner, slot, viewer = p.get('idann', ''), 'a', None
        elif name == 'photo.php':
            owner, slot, viewer = p.get('profil_id', ''), p.get('photo_type', 'a'), p.get('demandeur', '')
            if p.get('cle', '').lower() not in (sha1(viewer + SALT_PHOTO + viewer), sha1(viewer + SALT_PHOTO2 + viewer)):
                return 403, 'text/plain', b'bad cle'
        else:
            return 404, 'text/plain', b'not found'
        w = int(p['width']) if p.get('width', '').isdigit() and 0 < int(p['width']) <= 600 else 300
        m = find(owner)
        if not m:
            return 200, 'image/png', solid(colour(''), w)  # the app's fixed fallback pictures
        owner, viewer = m['id'], (find(viewer or '') or {}).get('id', viewer)
        if slot != 'a' and not authorized(viewer, owner):
            return 403, 'text/plain', b'private'
        ph = m['photos'].get(slot)
        if not ph:
            return 404, 'text/plain', b'no photo'
        if ph['data']:
            d = ph['data']
            return 200, 'image/jpeg' if d[:2] == b'\xff\xd8' else 'image/png' if d[:4] == b'\x89PNG' else \
                'application/octet-stream', d
        return 200, 'image/png', solid(colour(owner, slot), w)


# ---------------------------------------------------------------- HTTP

def form(body, ctype):
    """A POST body -> params; a multipart file part `x` lands as bytes under `_file_x`."""
    out = {}
    if ctype.startswith('multipart/form-data'):
        msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
            b'Content-Type: ' + ctype.encode('latin-1') + b'\r\n\r\n' + body)
        for part in msg.iter_parts():
            name = part.get_param('name', header='content-disposition')
            data = part.get_payload(decode=True) or b''
            if part.get_filename() or part.get_content_maintype() != 'text':
                out['_file_' + name] = data
            else:
                out[name] = data.decode('utf-8', 'replace')
    else:
        out.update(urllib.parse.parse_qsl(body.decode('utf-8', 'replace'), keep_blank_values=True))
    return out


class Handler(BaseHTTPRequestHandler):
    server_version = 'amx-stub/1'

    def parse_request(self):
        # Java's HttpURLConnection sends a URL's raw spaces as they are: rejoin them.
        parts = self.raw_requestline.rstrip(b'\r\n').split(b' ')
        if len(parts) > 3 and parts[-1].startswith(b'HTTP/'):
            self.raw_requestline = b' '.join([parts[0], b'%20'.join(parts[1:-1]), parts[-1]]) + b'\r\n'
        return super().parse_request()

    def do_GET(self):
        self.route(b'')

    def do_POST(self):
        n = int(self.headers.get('Content-Length') or 0)
        self.route(self.rfile.read(n) if n else b'')

    def route(self, body):
        path, _, q = self.path.partition('?')
        q = q.encode('latin-1').decode('utf-8', 'replace')
        p = dict(urllib.parse.parse_qsl(q, keep_blank_values=True))  # the last occurrence wins
        if body:
            p.update(form(body, self.headers.get('Content-Type', '')))
        try:
            if path.startswith('/api'):
                self.reply(200, 'application/json; charset=utf-8', json.dumps(api(p)).encode('ascii'))
            elif path.startswith('/scripts/'):
                self.reply(*image(path, p))
            elif path == '/_reset':
                with LOCK:
                    load()
                self.reply(200, 'application/json', b'{"code":"200"}')
            elif path == '/_state':
                self.reply(200, 'application/json', json.dumps(state_of(p.get('member', ''))).encode('ascii'))
            else:
                self.reply(404, 'text/plain', b'not found')
        except Exception as e:  # never a 5xx the app would read as "no connection" without a trace
            self.log_error('error %r', e)
            import traceback
            traceback.print_exc()
            self.reply(200, 'application/json', json.dumps({'error_code': '500', 'detail': repr(e)}).encode('ascii'))

    def reply(self, status, ctype, data):
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        self.send_header('Cache-Control', 'no-cache')
        self.end_headers()
        self.wfile.write(data)


def state_of(mid):
    """Test aid: what the server holds for one member (no photo bytes)."""
    with LOCK:
        m = S['members'].get(mid)
        if not m:
            return {'error_code': '105'}
        rec = {k: v for k, v in m.items() if k not in ('photos',)}
        rec['photos'] = {s: {'uploaded': len(v['data']) if v['data'] else 0, 'v': v['v']} for s, v in m['photos'].items()}
        mine = lambda rel: [[f, to] for f, to, _ in S[rel] if mid in (f, to)]
        return dict(member=rec, token=S['tokens'].get(mid), notifs=S['notifs'].get(mid), favorites=mine('favorites'),
                    flashes=mine('flashes'), visits=mine('visits'),
                    votes=[[f, to, s] for (f, to), s in S['votes'].items() if mid in (f, to)],
                    access=[[f, to, s] for (f, to), s in S['access'].items() if mid in (f, to)],
                    chats=[[f, to, s] for (f, to), s in S['chats'].items() if mid in (f, to)],
                    purchases=[list(x) for x in S['purchases'] if x[0] == mid],
                    reports=[list(x) for x in S['reports'] if mid in x[:2]],
                    mails=[x for x in S['mails'] if x['member'] == mid], refused=mid in S['refused'],
                    moderation=len(S['moderation'].get(mid, [])),
                    alerts=[dict(a, t=fmt(a['t'], True)) for a in S['alerts'] if a['to'] == mid],
                    messages=[dict(x, t=fmt(x['t'], True), hidden=sorted(x['hidden'])) for x in S['messages']
                              if mid in (x['frm'], x['to'])])


def serve(port, ctx=None):
    srv = ThreadingHTTPServer((os.environ.get('AMX_IP', '127.0.0.1'), port), Handler)
    srv.daemon_threads = True
    if ctx:
        srv.socket = ctx.wrap_socket(srv.socket, server_side=True, do_handshake_on_connect=False)
    t = threading.Thread(target=srv.serve_forever, daemon=True)
    t.start()
    return t


def main():
    load()
    threads = [serve(80)]
    if os.path.exists(CERT) and os.path.exists(CERT_KEY):
        ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        ctx.load_cert_chain(CERT, CERT_KEY)
        threads.append(serve(443, ctx))
    else:
        print('no certificate at %s: https disabled' % CERT, file=sys.stderr)
    print('api stand-in ready: %d members, accounts in %s' % (len(S['members']), ACCOUNTS), file=sys.stderr, flush=True)
    for t in threads:
        t.join()


if __name__ == '__main__':
    main()
