#!/usr/bin/env python3
"""Stand-in for the app's backend (stubs/backend.py).

A small working replacement for the server that the app calls, which can't be had here. It serves
every endpoint of the app's clients (net/NareaApi, family/net/FamilyApi, companion/
CloudCompanionEngine, voice/CloudSpeechManager and CloudTtsManager, voice/EnrollmentMemory,
host/HostModelSyncService, memory/MemoryExtractSync, support/SupportApi and the shield's rules,
url-check and shared-pack reads) under one base, http://localhost:PORT/api, the value of
net/ApiConfig.BASE_URL. Python 3 standard library only; all state lives in memory and is lost when
it stops.

    python3 stubs/backend.py --port 8787 [--blocklist FILE] [--shield-rules DIR] [--shared-pack DIR]

It does the real work on what it is sent: households, members and devices with their tokens
(X-Device-Token), the pairing, caregiver, care-pairing and host-invite codes, requests and SOS with
their location, medications and doses, groceries, wellness, steps, journal, profile, memory sync
and the family's memory edits, voice messages, support tickets and so on; one device's writes reach
the other's reads. What can't be had is a plain stand-in that computes its answer from the request:
the companion's language model (a reply built from the user's words), memory extraction, journal
analysis and reclassification (simple rules over the sent text), speech-to-text (a note of how much
speech the audio holds), text-to-speech (a WAV of silence whose length follows the text), push
delivery (messages are kept in an outbox per member and logged, never sent) and store billing
(always unpaid). It holds no signing key: the shield rules and the shared pack are served only as
published in --shield-rules / --shared-pack (404 / 204 when none), so the app keeps refusing what it
can't verify. The url-check matches the hosts listed in --blocklist (one host a line), as lowercase
hex SHA-256 of the host name.
"""

import argparse
import base64
import email.parser
import email.policy
import hashlib
import json
import math
import os
import re
import secrets
import struct
import sys
import threading
import time
from datetime import date, datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit
from zoneinfo import ZoneInfo

BASE = "/api"
CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
CODE_HOURS = 48
MAX_HOSTS = 4
DOMAINS = ("WELLBEING_SUMMARY", "MEDICATION_ADHERENCE", "SAFETY_ALERTS")
REQUEST_EXPIRY_MS = 24 * 3600 * 1000
LOCATION_WINDOW_MS = 30 * 60 * 1000
DOSE_GRACE_MS = 2 * 3600 * 1000
PRESETS = {"MORNING": (8, 0), "NOON": (12, 0), "EVENING": (18, 0)}

LOCK = threading.RLock()
STATE = {
    "households": {},   # id -> household
    "circles": {},      # id -> {id, scopes, former, memberIds}
    "members": {},      # id -> member
    "tokens": {},       # device token -> member id
    "codes": {},        # code -> {kind, householdId, scopeIds, expiresAt, used}
    "requests": {},     # request id -> household id
    "next_med_id": 1,
    "vectors": [],
    "immunizations": [],
    "shadow_reports": [],
    "pack_shadow": [],
    "preferences": {},
    "feedback": [],
    "dashboard_web": {},
    "outbox": {},       # member id -> [push messages]
}
CONFIG = {"blocklist": set(), "rules_dir": None, "pack_dir": None}


class HttpError(Exception):
    def __init__(self, status, body):
        super().__init__(status)
        self.status = status
        self.body = body


def fail(status, error, **extra):
    body = {"error": error}
    body.update(extra)
    raise HttpError(status, body)


# ---------------------------------------------------------------- helpers

def now_ms():
    return int(time.time() * 1000)


def iso(ms):
    dt = datetime.fromtimestamp(ms / 1000, tz=timezone.utc)
    return dt.strftime("%Y-%m-%dT%H:%M:%S.") + "%03dZ" % (ms % 1000)


def new_id(prefix):
    return prefix + "_" + secrets.token_hex(6)


def new_code(length=6):
    while True:
        code = "".join(secrets.choice(CODE_ALPHABET) for _ in range(length))
        taken = code in STATE["codes"] or any(
            h["pairingCode"] == code for h in STATE["households"].values())
        if not taken:
            return code


def zone_of(hh):
    try:
        return ZoneInfo(hh.get("tz") or "UTC")
    except Exception:
        return ZoneInfo("UTC")


def local_date(hh, ms):
    return datetime.fromtimestamp(ms / 1000, tz=zone_of(hh)).date()


def today(hh):
    return local_date(hh, now_ms())


def day_start_ms(hh, d):
    return int(datetime(d.year, d.month, d.day, tzinfo=zone_of(hh)).timestamp() * 1000)


def at_ms(hh, d, hour, minute):
    return int(datetime(d.year, d.month, d.day, hour, minute, tzinfo=zone_of(hh)).timestamp() * 1000)


def parse_date(text, field):
    try:
        return date.fromisoformat(text)
    except (TypeError, ValueError):
        fail(400, "bad_request", field=field)


def need(body, field, kind=str, allow_blank=False):
    value = body.get(field)
    if kind is float and isinstance(value, int) and not isinstance(value, bool):
        value = float(value)
    if not isinstance(value, kind) or (kind is int and isinstance(value, bool)):
        fail(400, "bad_request", field=field)
    if kind is str and not allow_blank and not value.strip():
        fail(400, "bad_request", field=field)
    return value


def opt(body, field, kind, default=None):
    value = body.get(field, default)
    if value is None:
        return default
    if kind is float and isinstance(value, int) and not isinstance(value, bool):
        value = float(value)
    if not isinstance(value, kind) or (kind is int and isinstance(value, bool)):
        fail(400, "bad_request", field=field)
    return value


def words(text):
    return re.findall(r"[\w'’-]+", text or "", re.UNICODE)


def is_english(language):
    return (language or "").lower().startswith("en")


# ---------------------------------------------------------------- model

def new_household(parent_name, circle_id):
    hh = {
        "id": new_id("hh"), "parentName": parent_name, "pairingCode": new_code(),
        "hostMemberId": None, "circleId": circle_id, "createdAt": now_ms(), "tz": None,
        "disconnected": False, "retired": False, "sponsorId": None,
        "shield": {"active": False, "channels": [], "updatedAt": 0, "lastSeenAt": None},
        "protections": {}, "offSince": {}, "offCause": {}, "protectionsAt": 0,
        "features": {"wellnessCheck": True, "groceryEnabled": True, "panicSignal": True},
        "plan": {"planTier": "base", "extraShieldSeats": 0, "selfShieldSeatsUsed": 0},
        "healthConsent": {"status": "unknown", "granted": None, "version": None},
        "locationConsent": None, "requests": [], "medications": [], "taken": [], "missed": [],
        "groceryLists": [], "wellness": [], "steps": {}, "activity": [], "reminderStats": [],
        "journal": [], "outcomeKeys": set(), "profile": {}, "memories": {}, "edits": [],
        "voiceMessages": [], "voiceStatus": None, "photo": None, "hostModel": None,
        "tickets": [], "conversationLog": [], "checkResults": [], "adviceResults": [],
        "crisis": {}, "grants": [], "accessLog": [],
    }
    STATE["households"][hh["id"]] = hh
    return hh


def new_member(hh, role, name, relationship=None, circle_id=None):
    member = {
        "id": new_id("m"), "householdId": hh["id"], "role": role, "name": name,
        "relationship": relationship, "sosEnabled": True, "careScopes": None,
        "circleId": circle_id or hh["circleId"], "pushTokens": [], "removed": None,
        "createdAt": now_ms(),
    }
    STATE["members"][member["id"]] = member
    token = secrets.token_urlsafe(24)
    STATE["tokens"][token] = member["id"]
    return member, token


def circle_of(member_or_hh):
    return STATE["circles"].get(member_or_hh["circleId"])


def circle_members(circle):
    out = []
    for scope in circle["scopes"]:
        hh = STATE["households"].get(scope)
        if hh and hh["hostMemberId"]:
            out.append(STATE["members"][hh["hostMemberId"]])
    for mid in circle["memberIds"]:
        m = STATE["members"].get(mid)
        if m and not m["removed"]:
            out.append(m)
    return out


def payer_id(circle):
    family = [STATE["members"][mid] for mid in circle["memberIds"]
              if mid in STATE["members"] and STATE["members"][mid]["role"] == "child"
              and not STATE["members"][mid]["removed"]]
    return min(family, key=lambda m: m["createdAt"])["id"] if family else None


def member_dto(m):
    circle = circle_of(m)
    return {
        "id": m["id"], "householdId": m["householdId"], "role": m["role"], "name": m["name"],
        "relationship": m["relationship"], "isPayer": circle is not None and payer_id(circle) == m["id"],
        "sosEnabled": m["sosEnabled"], "careScopes": m["careScopes"],
    }


def household_dto(hh):
    return {"id": hh["id"], "parentName": hh["parentName"], "pairingCode": hh["pairingCode"]}


def shield_dto(hh):
    return dict(hh["shield"])


def scopes_of(member):
    if member["role"] == "parent":
        return [member["householdId"]]
    circle = circle_of(member)
    scopes = list(circle["scopes"]) if circle else []
    if member["role"] == "caregiver" and member["careScopes"] is not None:
        scopes = [s for s in scopes if s in member["careScopes"]]
    return scopes


def grant_status(hh, member_id, domain):
    for g in hh["grants"]:
        if g["granteeMemberId"] == member_id and g["domain"] == domain:
            return g["status"]
    return None


def granted_domains(hh, member):
    if member["role"] != "caregiver":
        return None
    if hh["id"] not in scopes_of(member):
        return []
    return [d for d in DOMAINS if grant_status(hh, member["id"], d) in (None, "active")]


def open_grants(hh, member):
    for domain in DOMAINS:
        if grant_status(hh, member["id"], domain) is None:
            hh["grants"].append({"granteeMemberId": member["id"], "domain": domain, "status": "active"})


# ---------------------------------------------------------------- push (stand-in)

def push(member_ids, kind, data=None):
    """Push delivery can't be had: each message is kept in the member's outbox and logged."""
    for mid in dict.fromkeys(member_ids):
        m = STATE["members"].get(mid)
        if not m or m["removed"]:
            continue
        # FCM data carries strings only, and that is what the app's service reads.
        fields = {k: v if isinstance(v, str) else json.dumps(v) for k, v in (data or {}).items() if v is not None}
        message = {"kind": kind, "data": fields, "at": now_ms()}
        STATE["outbox"].setdefault(mid, []).append(message)
        targets = len(m["pushTokens"])
        sys.stderr.write("push %s -> %s (%s, %d token%s)\n"
                         % (kind, m["name"], mid, targets, "" if targets == 1 else "s"))


def push_family(hh, kind, data=None, domain=None, sos=False):
    circle = circle_of(hh)
    if not circle:
        return
    ids = []
    for m in circle_members(circle):
        if m["role"] == "parent" or hh["id"] not in scopes_of(m):
            continue
        if domain and m["role"] == "caregiver" and grant_status(hh, m["id"], domain) not in (None, "active"):
            continue
        if sos and m["sosEnabled"] is False:
            continue
        ids.append(m["id"])
    push(ids, kind, dict(data or {}, householdId=hh["id"]))


def push_host(hh, kind, data=None):
    if hh["hostMemberId"]:
        push([hh["hostMemberId"]], kind, dict(data or {}, householdId=hh["id"]))


# ---------------------------------------------------------------- access

def caller(ctx, required=True):
    token = ctx.headers.get("X-Device-Token")
    if not token:
        if required:
            fail(401, "unauthorized")
        return None
    mid = STATE["tokens"].get(token)
    member = STATE["members"].get(mid) if mid else None
    if member is None:
        if required:
            fail(401, "unauthorized")
        return None
    if member["removed"] == "host_removed":
        fail(401, "host_removed")
    if member["removed"]:
        fail(401, "unauthorized")
    return member


def household_for(ctx, hh_id):
    member = caller(ctx)
    hh = STATE["households"].get(hh_id)
    if hh is None:
        fail(404, "not_found")
    if hh["disconnected"]:
        fail(410, "disconnected")
    if hh["id"] not in scopes_of(member):
        fail(403, "forbidden")
    return member, hh


def family_read(member, hh, domain=None, health=False):
    """Reads by a family member or caregiver: the host's health sharing and the caregiver's grants
    decide; each read of a domain is written to the care circle's access log."""
    if member["role"] == "parent":
        return
    if health and hh["healthConsent"]["status"] == "denied":
        fail(403, "health_not_shared")
    if domain:
        if member["role"] == "caregiver" and grant_status(hh, member["id"], domain) not in (None, "active"):
            fail(403, "domain_access_revoked", domain=domain)
        hh["accessLog"].append({"actorMemberId": member["id"], "domain": domain, "accessedAt": now_ms()})
        del hh["accessLog"][:-500]


def host_health_upload(member, hh):
    if member["role"] == "parent" and hh["healthConsent"]["status"] == "denied":
        fail(403, "health_consent_required")


def not_caregiver(member):
    if member["role"] == "caregiver":
        fail(403, "not_allowed")


def find_request(ctx, request_id):
    hh_id = STATE["requests"].get(request_id)
    if hh_id is None:
        fail(404, "not_found")
    member, hh = household_for(ctx, hh_id)
    for r in hh["requests"]:
        if r["id"] == request_id:
            return member, hh, r
    fail(404, "not_found")


# ---------------------------------------------------------------- routing

ROUTES = []


def route(method, pattern):
    regex = re.compile("^" + re.sub(r"\{(\w+)\}", r"(?P<\1>[^/]+)", pattern) + "$")

    def wrap(fn):
        ROUTES.append((method, regex, fn))
        return fn
    return wrap


# ---------------------------------------------------------------- households and pairing

@route("POST", "/households")
def create_household(ctx):
    body = ctx.json()
    name = need(body, "parentName").strip()
    sponsor_id = opt(body, "sponsorHouseholdId", str)
    sponsor = None
    if sponsor_id:
        sponsor = STATE["households"].get(sponsor_id)
        if sponsor is None or sponsor["disconnected"]:
            fail(404, "not_found")
        plan = sponsor["plan"]
        # Self-shield seats come from the sponsor's paid plan; billing here is always unpaid.
        if plan["extraShieldSeats"] - plan["selfShieldSeatsUsed"] <= 0:
            fail(402, "no_seats_available")
        plan["selfShieldSeatsUsed"] += 1
    circle = {"id": new_id("c"), "scopes": [], "former": [], "memberIds": []}
    STATE["circles"][circle["id"]] = circle
    hh = new_household(name, circle["id"])
    hh["sponsorId"] = sponsor_id
    parent, token = new_member(hh, "parent", name)
    hh["hostMemberId"] = parent["id"]
    circle["scopes"].append(hh["id"])
    return 200, {"household": household_dto(hh), "parent": {"id": parent["id"]}, "deviceToken": token}


def redeem_response(hh, member, token):
    return {"household": household_dto(hh), "member": member_dto(member),
            "members": [member_dto(m) for m in circle_members(circle_of(hh))], "deviceToken": token}


def live_code(code, kinds):
    entry = STATE["codes"].get((code or "").strip().upper())
    if not entry or entry["kind"] not in kinds or entry["used"] or entry["expiresAt"] < now_ms():
        return None
    hh = STATE["households"].get(entry["householdId"])
    if hh is None or hh["disconnected"] or hh["retired"]:
        return None
    return entry


@route("POST", "/pairing/redeem")
def redeem(ctx):
    body = ctx.json()
    code = need(body, "code").strip().upper()
    name = need(body, "name").strip()
    hh = next((h for h in STATE["households"].values()
               if h["pairingCode"] == code and not h["disconnected"] and not h["retired"]), None)
    if hh is None:
        fail(404, "invalid_code")
    member, token = new_member(hh, "child", name, opt(body, "relationship", str))
    circle_of(hh)["memberIds"].append(member["id"])
    push_host(hh, "circle_updated", {"memberId": member["id"]})
    return 200, redeem_response(hh, member, token)


@route("POST", "/pairing/redeem-caregiver")
def redeem_caregiver(ctx):
    body = ctx.json()
    name = need(body, "name").strip()
    entry = live_code(need(body, "code"), ("caregiver", "care_pairing"))
    if entry is None:
        fail(404, "invalid_code")
    entry["used"] = True
    hh = STATE["households"][entry["householdId"]]
    member, token = new_member(hh, "caregiver", name)
    member["careScopes"] = entry["scopeIds"] or None
    circle_of(hh)["memberIds"].append(member["id"])
    for scope in scopes_of(member):
        open_grants(STATE["households"][scope], member)
    push_host(hh, "circle_updated", {"memberId": member["id"]})
    return 200, redeem_response(hh, member, token)


@route("POST", "/pairing/redeem-host")
def redeem_host(ctx):
    body = ctx.json()
    name = need(body, "name").strip()
    entry = live_code(need(body, "code"), ("host_invite",))
    if entry is None:
        fail(404, "invalid_code")
    inviting = STATE["households"][entry["householdId"]]
    circle = circle_of(inviting)
    if len(circle["scopes"]) >= MAX_HOSTS:
        fail(409, "host_limit_reached")
    entry["used"] = True
    hh = new_household(name, circle["id"])
    host, token = new_member(hh, "parent", name, opt(body, "relationship", str))
    hh["hostMemberId"] = host["id"]
    circle["scopes"].append(hh["id"])
    for m in circle_members(circle):
        if m["role"] == "caregiver" and hh["id"] in scopes_of(m):
            open_grants(hh, m)
    push_family(hh, "host_added", {"memberId": host["id"], "scopeId": hh["id"], "hostName": host["name"]})
    return 200, {"household": household_dto(hh), "member": {"id": host["id"]}, "scopeId": hh["id"],
                 "householdId": hh["id"], "deviceToken": token}


def make_code(kind, hh, scope_ids=None):
    code = new_code()
    expires = now_ms() + CODE_HOURS * 3600 * 1000
    STATE["codes"][code] = {"kind": kind, "householdId": hh["id"], "scopeIds": scope_ids,
                            "expiresAt": expires, "used": False}
    return code, expires


@route("POST", "/households/{hh}/host-invite")
def host_invite(ctx, hh):
    member, hh = household_for(ctx, hh)
    not_caregiver(member)
    if len(circle_of(hh)["scopes"]) >= MAX_HOSTS:
        fail(409, "host_limit_reached")
    code, _ = make_code("host_invite", hh)
    return 200, {"code": code, "expiresInHours": CODE_HOURS}


@route("POST", "/households/{hh}/caregiver-code")
def caregiver_code(ctx, hh):
    member, hh = household_for(ctx, hh)
    not_caregiver(member)
    scope_ids = opt(ctx.json(), "scopeIds", list)
    if scope_ids is not None:
        circle = circle_of(hh)
        if not scope_ids or any(s not in circle["scopes"] for s in scope_ids):
            fail(400, "bad_request", field="scopeIds")
    code, _ = make_code("caregiver", hh, scope_ids)
    return 200, {"caregiverCode": code, "expiresInHours": CODE_HOURS, "scopeIds": scope_ids or []}


@route("POST", "/households/{hh}/care-pairing-code")
def care_pairing_code(ctx, hh):
    member, hh = household_for(ctx, hh)
    not_caregiver(member)
    code, expires = make_code("care_pairing", hh)
    return 200, {"carePairingCode": code, "expiresAt": iso(expires), "expiresInHours": CODE_HOURS}


@route("POST", "/households/{hh}/hosts/{member_id}/remove")
def remove_host(ctx, hh, member_id):
    member, hh = household_for(ctx, hh)
    if member["role"] != "child":
        fail(403, "not_allowed")
    circle = circle_of(hh)
    target = STATE["members"].get(member_id)
    if (target is None or target["role"] != "parent" or target["removed"]
            or target["householdId"] not in circle["scopes"]):
        fail(404, "not_found")
    if len(circle["scopes"]) < 2:
        fail(403, "last_host")
    scope = STATE["households"][target["householdId"]]
    target["removed"] = "host_removed"
    scope["retired"] = True
    circle["scopes"].remove(scope["id"])
    circle["former"].append({"scopeId": scope["id"], "name": scope["parentName"],
                             "retiredAt": now_ms(), "purged": False})
    push([m["id"] for m in circle_members(circle) if m["role"] != "parent"], "host_removed",
         {"scopeId": scope["id"]})
    return 200, {}


@route("POST", "/households/{hh}/former-hosts/{scope_id}/purge")
def purge_former_host(ctx, hh, scope_id):
    member, hh = household_for(ctx, hh)
    not_caregiver(member)
    former = next((f for f in circle_of(hh)["former"] if f["scopeId"] == scope_id), None)
    if former is None:
        fail(404, "not_found")
    if former["purged"]:
        return 200, {"ok": True, "alreadyPurged": True}
    gone = STATE["households"].pop(scope_id, None)
    if gone:
        for r in gone["requests"]:
            STATE["requests"].pop(r["id"], None)
    former["purged"] = True
    return 200, {"ok": True, "alreadyPurged": False}


@route("POST", "/households/{hh}/members/{member_id}/remove")
def remove_member(ctx, hh, member_id):
    member, hh = household_for(ctx, hh)
    if member["id"] != member_id and not (member["role"] == "parent" and member["householdId"] == hh["id"]):
        fail(403, "not_allowed")
    target = STATE["members"].get(member_id)
    circle = circle_of(hh)
    if target is None or target["role"] == "parent" or target["id"] not in circle["memberIds"]:
        fail(404, "not_found")
    target["removed"] = "removed"
    circle["memberIds"].remove(target["id"])
    push_host(hh, "circle_updated", {"memberId": target["id"]})
    return 200, {}


@route("POST", "/households/{hh}/disconnect")
def disconnect(ctx, hh):
    member, hh = household_for(ctx, hh)
    if member["role"] != "parent":
        fail(403, "not_allowed")
    push_family(hh, "circle_updated", {"disconnected": True})
    hh["disconnected"] = True
    circle = circle_of(hh)
    if hh["id"] in circle["scopes"]:
        circle["scopes"].remove(hh["id"])
    return 200, {}


@route("POST", "/households/{hh}/members/{member_id}/update")
def update_member(ctx, hh, member_id):
    member, hh = household_for(ctx, hh)
    target = STATE["members"].get(member_id)
    if target is None or target["removed"] or target not in circle_members(circle_of(hh)):
        fail(404, "not_found")
    if member["id"] != target["id"] and member["role"] != "parent":
        fail(403, "not_allowed")
    body = ctx.json()
    name = opt(body, "name", str)
    if name is not None:
        if not name.strip():
            fail(400, "bad_request", field="name")
        target["name"] = name.strip()
        if target["role"] == "parent":
            STATE["households"][target["householdId"]]["parentName"] = target["name"]
    if "relationship" in body:
        rel = opt(body, "relationship", str)
        target["relationship"] = rel.strip() if rel and rel.strip() else None
    return 200, {"member": member_dto(target)}


@route("POST", "/households/{hh}/members/{member_id}/sos-enabled")
def sos_enabled(ctx, hh, member_id):
    member, hh = household_for(ctx, hh)
    target = STATE["members"].get(member_id)
    if target is None or target["removed"] or target not in circle_members(circle_of(hh)):
        fail(404, "not_found")
    if member["id"] != target["id"]:
        not_caregiver(member)
    target["sosEnabled"] = need(ctx.json(), "enabled", bool)
    return 200, {}


@route("POST", "/households/{hh}/members/{member_id}/care-scopes")
def care_scopes(ctx, hh, member_id):
    member, hh = household_for(ctx, hh)
    not_caregiver(member)
    circle = circle_of(hh)
    target = STATE["members"].get(member_id)
    if target is None or target["removed"] or target["role"] != "caregiver" or target["id"] not in circle["memberIds"]:
        fail(404, "not_found")
    scope_ids = need(ctx.json(), "scopeIds", list)
    if any(s not in circle["scopes"] for s in scope_ids):
        fail(400, "bad_request", field="scopeIds")
    target["careScopes"] = list(dict.fromkeys(scope_ids))
    for scope in target["careScopes"]:
        open_grants(STATE["households"][scope], target)
    push([target["id"]], "circle_updated", {"scopeIds": target["careScopes"]})
    return 200, {"ok": True, "memberId": target["id"], "scopeIds": target["careScopes"]}


@route("GET", "/households/{hh}/circle")
def circle(ctx, hh):
    member, hh = household_for(ctx, hh)
    circle = circle_of(hh)
    hosts, protections = [], []
    for scope_id in circle["scopes"]:
        scope = STATE["households"][scope_id]
        host = STATE["members"][scope["hostMemberId"]]
        vs = scope["voiceStatus"]
        hosts.append({
            "memberId": host["id"], "scopeId": scope_id, "name": host["name"],
            "relationship": host["relationship"], "shieldStatus": shield_dto(scope),
            "lastSeenAt": scope["shield"]["lastSeenAt"], "myGrants": granted_domains(scope, member),
            "voiceprint": None if vs is None else ("present" if vs["hasVoiceprint"] else "missing"),
        })
        if scope["protectionsAt"]:
            off = [{"key": k, "since": scope["offSince"].get(k, scope["protectionsAt"]),
                    "cause": scope["offCause"].get(k, "unknown")}
                   for k, v in sorted(scope["protections"].items()) if v == "off"]
            protections.append({"memberId": host["id"], "hostName": host["name"],
                                "reportedAt": scope["protectionsAt"], "off": off})
    return 200, {
        "household": household_dto(hh), "members": [member_dto(m) for m in circle_members(circle)],
        "shieldStatus": shield_dto(hh), "hosts": hosts, "hostProtections": protections,
        "formerHosts": [dict(f) for f in circle["former"]],
    }


@route("GET", "/households/{hh}/care-circle/grants")
def get_grants(ctx, hh):
    member, hh = household_for(ctx, hh)
    return 200, {"grants": [dict(g) for g in hh["grants"]]}


@route("POST", "/households/{hh}/care-circle/grants")
def set_grant(ctx, hh):
    member, hh = household_for(ctx, hh)
    not_caregiver(member)
    body = ctx.json()
    grantee = need(body, "granteeMemberId")
    domain = need(body, "domain")
    active = need(body, "active", bool)
    target = STATE["members"].get(grantee)
    if target is None or target["removed"] or target["id"] not in circle_of(hh)["memberIds"]:
        fail(404, "not_found")
    status = "active" if active else "revoked"
    for g in hh["grants"]:
        if g["granteeMemberId"] == grantee and g["domain"] == domain:
            g["status"] = status
            break
    else:
        hh["grants"].append({"granteeMemberId": grantee, "domain": domain, "status": status})
    push([grantee], "circle_updated", {"domain": domain, "status": status})
    return 200, {}


@route("GET", "/households/{hh}/care-circle/access-log")
def access_log(ctx, hh):
    member, hh = household_for(ctx, hh)
    return 200, {"entries": [dict(e) for e in reversed(hh["accessLog"])]}


@route("POST", "/households/{hh}/confirm-home")
def confirm_home(ctx, hh):
    member, hh = household_for(ctx, hh)
    push_host(hh, "confirm_home", {"from": member["name"]})
    return 200, {}


@route("POST", "/households/{hh}/voice-reenroll-request")
def voice_reenroll(ctx, hh):
    member, hh = household_for(ctx, hh)
    push_host(hh, "voice_reenroll", {"from": member["name"]})
    return 200, {"status": "requested"}


@route("POST", "/caregiver-web/enroll")
def enroll_dashboard(ctx):
    member = caller(ctx)
    body = ctx.json()
    mail = need(body, "email").strip().lower()
    password = need(body, "password", allow_blank=True)
    if not re.match(r"^[^@\s]+@[^@\s]+\.[^@\s]+$", mail):
        fail(400, "bad_request", field="email")
    if len(password) < 8:
        fail(400, "password_too_short")
    salt = secrets.token_bytes(16)
    secret = base64.b32encode(secrets.token_bytes(20)).decode("ascii").rstrip("=")
    STATE["dashboard_web"][member["id"]] = {
        "email": mail, "salt": salt.hex(),
        "hash": hashlib.pbkdf2_hmac("sha256", password.encode("utf-8"), salt, 100000).hex(),
        "totpSecret": secret,
    }
    return 200, {"totpSecret": secret, "pinDigits": 4, "pinStepSeconds": 60}


@route("POST", "/households/{hh}/push-tokens")
def push_tokens(ctx, hh):
    member, hh = household_for(ctx, hh)
    body = ctx.json()
    member_id = need(body, "memberId")
    token = body.get("fcmToken", body.get("token"))
    if not isinstance(token, str) or not token.strip():
        fail(400, "bad_request", field="fcmToken")
    if member_id != member["id"]:
        fail(403, "not_allowed")
    if token not in member["pushTokens"]:
        member["pushTokens"].append(token)
        del member["pushTokens"][:-5]
    return 200, {}


@route("POST", "/households/{hh}/test-push")
def test_push(ctx, hh):
    member, hh = household_for(ctx, hh)
    r = add_request(hh, "test", hostMessage=hh["parentName"])
    push_family(hh, "test_message", {"requestId": r["id"]})
    return 200, {}


# ---------------------------------------------------------------- requests and SOS

def add_request(hh, kind, **fields):
    r = {"id": new_id("r"), "householdId": hh["id"], "kind": kind, "category": None,
         "channel": None, "sosMessage": None, "sosLocation": None, "hostMessage": None,
         "medicationId": None, "senderName": None, "senderPhone": None, "senderKnown": None,
         "severity": None, "at": now_ms(), "responses": [], "resolution": "pending",
         "seenBy": [], "calledBy": []}
    r.update(fields)
    hh["requests"].append(r)
    STATE["requests"][r["id"]] = hh["id"]
    return r


def expire_requests(hh):
    cutoff = now_ms() - REQUEST_EXPIRY_MS
    for r in hh["requests"]:
        if r["resolution"] == "pending" and r["at"] < cutoff:
            r["resolution"] = "expired"


def request_dto(r):
    return json.loads(json.dumps(r))


@route("GET", "/households/{hh}/requests")
def list_requests(ctx, hh):
    member, hh = household_for(ctx, hh)
    family_read(member, hh, "SAFETY_ALERTS")
    expire_requests(hh)
    return 200, {"requests": [request_dto(r) for r in sorted(hh["requests"], key=lambda r: -r["at"])]}


@route("POST", "/households/{hh}/requests")
def create_request(ctx, hh):
    member, hh = household_for(ctx, hh)
    body = ctx.json()
    r = add_request(hh, "scam", category=need(body, "category"), channel=need(body, "channel"),
                    senderName=opt(body, "senderName", str), senderPhone=opt(body, "senderPhone", str),
                    severity=opt(body, "severity", str), senderKnown=opt(body, "senderKnown", bool, False))
    push_family(hh, "scam", {"requestId": r["id"]}, domain="SAFETY_ALERTS")
    return 200, {"request": request_dto(r)}


@route("POST", "/households/{hh}/sos")
def sos(ctx, hh):
    member, hh = household_for(ctx, hh)
    message = opt(ctx.json(), "message", str)
    r = add_request(hh, "sos", sosMessage=message)
    push_family(hh, "sos", {"requestId": r["id"], "message": message}, domain="SAFETY_ALERTS", sos=True)
    return 200, {"request": request_dto(r)}


@route("POST", "/households/{hh}/message")
def host_message(ctx, hh):
    member, hh = household_for(ctx, hh)
    body = ctx.json()
    r = add_request(hh, "message", hostMessage=need(body, "message"),
                    medicationId=opt(body, "medicationId", int))
    push_family(hh, "message", {"requestId": r["id"]})
    return 200, {"request": request_dto(r)}


@route("POST", "/households/{hh}/wellness-alert")
def wellness_alert(ctx, hh):
    member, hh = household_for(ctx, hh)
    body = ctx.json()
    r = add_request(hh, "wellness_alert", senderName=need(body, "seniorName", allow_blank=True),
                    severity=need(body, "anomalyLevel").lower(), hostMessage=opt(body, "reason", str))
    push_family(hh, "wellness_alert", {"requestId": r["id"]}, domain="WELLBEING_SUMMARY")
    return 200, {"request": request_dto(r)}


@route("POST", "/requests/{request_id}/respond")
def respond(ctx, request_id):
    member, hh, r = find_request(ctx, request_id)
    if member["role"] == "parent":
        fail(403, "not_allowed")
    body = ctx.json()
    if need(body, "memberId") != member["id"]:
        fail(403, "not_allowed")
    decision = need(body, "decision").strip()
    r["responses"].append({"memberId": member["id"], "memberName": member["name"],
                           "decision": decision, "at": now_ms()})
    r["resolution"] = decision
    push_host(hh, "general", {"requestId": r["id"], "decision": decision})
    return 200, {"request": request_dto(r)}


def mark_by(ctx, request_id, field):
    member, hh, r = find_request(ctx, request_id)
    if need(ctx.json(), "memberId") != member["id"]:
        fail(403, "not_allowed")
    if not any(s["memberId"] == member["id"] for s in r[field]):
        r[field].append({"memberId": member["id"], "memberName": member["name"],
                         "relationship": member["relationship"], "at": now_ms()})
    return member, hh, r


@route("POST", "/requests/{request_id}/seen")
def seen(ctx, request_id):
    member, hh, r = mark_by(ctx, request_id, "seenBy")
    if r["kind"] == "sos":
        push_host(hh, "sos_seen", {"requestId": r["id"], "viewerName": member["name"],
                                   "viewerRelationship": member["relationship"]})
    return 200, {}


@route("POST", "/requests/{request_id}/called")
def called(ctx, request_id):
    member, hh, r = mark_by(ctx, request_id, "calledBy")
    push_host(hh, "sos_called", {"requestId": r["id"], "viewerName": member["name"],
                                 "viewerRelationship": member["relationship"]})
    return 200, {"request": request_dto(r)}


def hh_request(hh, request_id):
    for r in hh["requests"]:
        if r["id"] == request_id:
            return r
    fail(404, "not_found")


@route("POST", "/households/{hh}/requests/{request_id}/location")
def post_location(ctx, hh, request_id):
    member, hh = household_for(ctx, hh)
    r = hh_request(hh, request_id)
    body = ctx.json()
    location = {"status": need(body, "status"), "lat": opt(body, "lat", float),
                "lon": opt(body, "lon", float), "accuracyM": opt(body, "accuracyM", float),
                "at": opt(body, "at", int), "updatedAt": now_ms(), "reason": opt(body, "reason", str)}
    r["sosLocation"] = location
    stop = (r["resolution"] != "pending" or bool(r["calledBy"])
            or now_ms() - r["at"] > LOCATION_WINDOW_MS)
    return 200, {"ok": True, "stop": stop}


@route("GET", "/households/{hh}/requests/{request_id}/location")
def get_location(ctx, hh, request_id):
    member, hh = household_for(ctx, hh)
    family_read(member, hh, "SAFETY_ALERTS")
    r = hh_request(hh, request_id)
    if r["sosLocation"] is None:
        fail(404, "no_location")
    return 200, {"location": dict(r["sosLocation"])}


# ---------------------------------------------------------------- medications

def parse_slot(text):
    t = text.strip().upper()
    if t in PRESETS:
        return PRESETS[t]
    m = re.match(r"^(\d{1,2}):(\d{2})(?::\d{2})?$", t)
    if m and int(m.group(1)) < 24 and int(m.group(2)) < 60:
        return int(m.group(1)), int(m.group(2))
    return PRESETS["MORNING"]


def preset_for(hour):
    if 5 <= hour <= 11:
        return "MORNING"
    if 12 <= hour <= 16:
        return "NOON"
    if hour >= 17:
        return "EVENING"
    return None


def slots_for(time_of_day):
    """The slots of a medication: named presets or HH:mm, a concrete time replacing the preset
    whose window it falls in (as medication/MedicationSchedule schedules them)."""
    raw = [s.strip() for s in (time_of_day or "").split(",") if s.strip()]
    replaced = set()
    for s in raw:
        if s.upper() in PRESETS:
            continue
        m = re.match(r"^(\d{1,2}):(\d{2})", s)
        if m:
            hm = (int(m.group(1)), int(m.group(2)))
            preset = preset_for(hm[0])
            if preset and PRESETS[preset] != hm:
                replaced.add(preset)
    kept = [s for s in raw if s.upper() not in replaced]
    return sorted(set(parse_slot(s) for s in kept)) or [PRESETS["MORNING"]]


def slot_text(hm):
    return "%02d:%02d" % hm


def active_on(hh, med, d):
    start = day_start_ms(hh, d)
    end = day_start_ms(hh, d + timedelta(days=1))
    return med["active"] and med["startDate"] < end and (med["endDate"] is None or med["endDate"] >= start)


def taken_for_slot(hh, med, d, hm, used):
    """The intake log that covers one slot: one tagged with the slot, else an untagged one taken
    that day nearest to it."""
    day = d.isoformat()
    for log in hh["taken"]:
        if id(log) not in used and log["medicationId"] == med["id"] and log["slotDay"] == day \
                and log["slotTime"] == slot_text(hm):
            used.add(id(log))
            return log
    target = at_ms(hh, d, *hm)
    best = None
    for log in hh["taken"]:
        if id(log) in used or log["medicationId"] != med["id"] or log["slotDay"]:
            continue
        if local_date(hh, log["takenAt"]) != d:
            continue
        if best is None or abs(log["takenAt"] - target) < abs(best["takenAt"] - target):
            best = log
    if best is not None:
        used.add(id(best))
    return best


def doses_on(hh, d):
    out, used, now = [], set(), now_ms()
    for med in sorted(hh["medications"], key=lambda m: m["id"]):
        if not active_on(hh, med, d):
            continue
        for hm in slots_for(med["timeOfDay"]):
            log = taken_for_slot(hh, med, d, hm, used)
            due = at_ms(hh, d, *hm)
            reported = any(x["medicationId"] == med["id"] and x["slotDay"] == d.isoformat()
                           and x["slotTime"] == slot_text(hm) for x in hh["missed"])
            if log is not None:
                status = "taken"
            elif reported or now > due + DOSE_GRACE_MS:
                status = "missed"
            elif now >= due:
                status = "open"
            else:
                status = "upcoming"
            out.append({"medicationId": med["id"], "name": med["name"], "slotTime": slot_text(hm),
                        "status": status, "takenAt": log["takenAt"] if log else None,
                        "withSupport": bool(log and log["withSupport"])})
    return out


def med_from_body(body, hh, med_id):
    return {
        "id": med_id, "householdId": hh["id"], "name": need(body, "name").strip(),
        "dosage": opt(body, "dosage", str, ""), "timeOfDay": opt(body, "timeOfDay", str, "MORNING"),
        "frequency": opt(body, "frequency", str, ""), "instructions": opt(body, "instructions", str, ""),
        "color": opt(body, "color", str, ""), "startDate": opt(body, "startDate", int, now_ms()),
        "endDate": opt(body, "endDate", int), "active": True,
    }


def find_med(hh, med_id):
    for med in hh["medications"]:
        if str(med["id"]) == str(med_id):
            return med
    fail(404, "unknown_medication")


@route("GET", "/households/{hh}/medications")
def medications(ctx, hh):
    member, hh = household_for(ctx, hh)
    family_read(member, hh, "MEDICATION_ADHERENCE", health=True)
    return 200, {"medications": [dict(m) for m in sorted(hh["medications"], key=lambda m: m["id"])]}


@route("POST", "/households/{hh}/medications")
def add_medication(ctx, hh):
    member, hh = household_for(ctx, hh)
    med = med_from_body(ctx.json(), hh, STATE["next_med_id"])
    STATE["next_med_id"] += 1
    hh["medications"].append(med)
    push_host(hh, "medication_added", {"medicationId": med["id"]})
    return 200, {"medication": dict(med)}


@route("POST", "/households/{hh}/medications/{med_id}/update")
def update_medication(ctx, hh, med_id):
    member, hh = household_for(ctx, hh)
    med = find_med(hh, med_id)
    med.update(med_from_body(ctx.json(), hh, med["id"]))
    push_host(hh, "medication_added", {"medicationId": med["id"]})
    return 200, {"medication": dict(med)}


@route("POST", "/households/{hh}/medications/{med_id}/delete")
def delete_medication(ctx, hh, med_id):
    member, hh = household_for(ctx, hh)
    hh["medications"].remove(find_med(hh, med_id))
    push_host(hh, "medication_added", {"medicationId": int(med_id)})
    return 200, {}


@route("POST", "/households/{hh}/medication-taken")
def medication_taken(ctx, hh):
    member, hh = household_for(ctx, hh)
    host_health_upload(member, hh)
    body = ctx.json()
    med = find_med(hh, need(body, "medicationId", int))
    taken_at = body.get("timestamp", body.get("takenAt"))
    if taken_at is None:
        taken_at = now_ms()
    if not isinstance(taken_at, int) or isinstance(taken_at, bool):
        fail(400, "bad_request", field="timestamp")
    slot_day, slot_time = opt(body, "slotDay", str), opt(body, "slotTime", str)
    if slot_time:
        slot_time = slot_text(parse_slot(slot_time))
    support = bool(body.get("withSupport", body.get("supportEnabled", False)))
    stored = False
    if slot_day and slot_time:
        parse_date(slot_day, "slotDay")
        duplicate = any(x["medicationId"] == med["id"] and x["slotDay"] == slot_day
                        and x["slotTime"] == slot_time for x in hh["taken"])
        stored = True
        if duplicate:
            return 200, {"ok": True, "slotStored": stored}
    hh["taken"].append({"medicationId": med["id"], "takenAt": taken_at, "slotDay": slot_day if stored else None,
                        "slotTime": slot_time if stored else None, "withSupport": support,
                        "byMemberId": member["id"]})
    if member["role"] == "parent":
        push_family(hh, "medication_taken", {"medicationId": med["id"], "title": "Medication taken",
                                             "body": "%s took %s." % (hh["parentName"], med["name"])},
                    domain="MEDICATION_ADHERENCE")
    else:
        push_host(hh, "medication_taken_elsewhere", {"medicationId": med["id"], "slotDay": slot_day,
                                                     "slotTime": slot_time, "slotStored": "1" if stored else "0",
                                                     "takenAt": taken_at})
    return 200, {"ok": True, "slotStored": stored}


@route("POST", "/households/{hh}/medication-missed")
def medication_missed(ctx, hh):
    member, hh = household_for(ctx, hh)
    body = ctx.json()
    med = find_med(hh, need(body, "medicationId", int))
    slot_day = need(body, "slotDay")
    parse_date(slot_day, "slotDay")
    slot_time = slot_text(parse_slot(need(body, "slotTime")))
    if not any(x["medicationId"] == med["id"] and x["slotDay"] == slot_day and x["slotTime"] == slot_time
               for x in hh["missed"]):
        hh["missed"].append({"medicationId": med["id"], "slotDay": slot_day, "slotTime": slot_time,
                             "at": now_ms()})
        r = add_request(hh, "medication_missed", medicationId=med["id"],
                        hostMessage="%s %s %s" % (med["name"], slot_day, slot_time))
        push_family(hh, "medication_missed", {"requestId": r["id"], "medicationId": med["id"]},
                    domain="MEDICATION_ADHERENCE")
    return 200, {"ok": True}


@route("GET", "/households/{hh}/medications/taken-today")
def taken_today(ctx, hh):
    member, hh = household_for(ctx, hh)
    family_read(member, hh, "MEDICATION_ADHERENCE", health=True)
    d = today(hh)
    names = {m["id"]: m["name"] for m in hh["medications"]}
    out = []
    for log in hh["taken"]:
        if (log["slotDay"] or local_date(hh, log["takenAt"]).isoformat()) != d.isoformat():
            continue
        out.append({"medicationId": log["medicationId"], "name": names.get(log["medicationId"], ""),
                    "takenAt": log["takenAt"], "slotDay": log["slotDay"], "slotTime": log["slotTime"],
                    "slotStored": log["slotDay"] is not None})
    return 200, {"taken": out}


@route("GET", "/households/{hh}/medications/history")
def medication_history(ctx, hh):
    member, hh = household_for(ctx, hh)
    family_read(member, hh, "MEDICATION_ADHERENCE", health=True)
    try:
        days = max(1, min(int(ctx.query.get("days", "28")), 366))
    except ValueError:
        fail(400, "bad_request", field="days")
    t = today(hh)
    out = []
    for i in range(days):
        d = t - timedelta(days=i)
        doses = doses_on(hh, d)
        taken = [x for x in doses if x["status"] == "taken"]
        out.append({
            "date": d.isoformat(), "scheduled": len(doses), "taken": len(taken),
            "doses": [{"medicationId": x["medicationId"], "name": x["name"], "takenAt": x["takenAt"],
                       "takenWithSupport": x["withSupport"]} for x in taken],
            "missed": sum(1 for x in doses if x["status"] == "missed"),
        })
    return 200, {"days": out}


# ---------------------------------------------------------------- groceries

@route("POST", "/households/{hh}/grocery-list")
def send_grocery_list(ctx, hh):
    member, hh = household_for(ctx, hh)
    body = ctx.json()
    to = STATE["members"].get(need(body, "memberId"))
    if to is None or to["removed"] or to not in circle_members(circle_of(hh)):
        fail(404, "not_found")
    items = [i.strip() for i in need(body, "items", list) if isinstance(i, str) and i.strip()]
    if not items:
        fail(400, "bad_request", field="items")
    lst = {"id": new_id("gl"), "householdId": hh["id"], "memberId": to["id"], "memberName": to["name"],
           "items": items, "sentAt": now_ms(), "status": "active", "archivedAt": None}
    hh["groceryLists"].append(lst)
    push([to["id"]], "grocery_list_shared", {"listId": lst["id"], "householdId": hh["id"], "title": "Grocery list",
                                             "body": "%s sent you a grocery list: %s."
                                                     % (member["name"], ", ".join(items))})
    return 200, {"listId": lst["id"], "householdId": hh["id"], "memberId": to["id"],
                 "items": items, "sentAt": lst["sentAt"]}


def find_list(hh, list_id):
    for lst in hh["groceryLists"]:
        if lst["id"] == list_id:
            return lst
    fail(404, "not_found")


@route("GET", "/households/{hh}/grocery-lists")
def grocery_lists(ctx, hh):
    member, hh = household_for(ctx, hh)
    return 200, {"lists": [dict(x) for x in sorted(hh["groceryLists"], key=lambda x: -x["sentAt"])]}


@route("POST", "/households/{hh}/grocery-lists/{list_id}/archive")
def archive_grocery_list(ctx, hh, list_id):
    member, hh = household_for(ctx, hh)
    lst = find_list(hh, list_id)
    if lst["status"] != "archived":
        lst["status"] = "archived"
        lst["archivedAt"] = now_ms()
    return 200, {"list": dict(lst)}


@route("DELETE", "/households/{hh}/grocery-lists/{list_id}")
def delete_grocery_list(ctx, hh, list_id):
    member, hh = household_for(ctx, hh)
    hh["groceryLists"].remove(find_list(hh, list_id))
    return 200, {}


# ---------------------------------------------------------------- consent, health and wellness

@route("POST", "/households/{hh}/health-consent")
def set_health_consent(ctx, hh):
    member, hh = household_for(ctx, hh)
    body = ctx.json()
    granted = need(body, "granted", bool)
    hh["healthConsent"] = {"status": "granted" if granted else "denied", "granted": granted,
                           "version": need(body, "version"), "source": opt(body, "source", str),
                           "at": now_ms()}
    return 200, {}


@route("GET", "/households/{hh}/health-consent")
def get_health_consent(ctx, hh):
    member, hh = household_for(ctx, hh)
    c = hh["healthConsent"]
    return 200, {"consent": {"status": c["status"], "granted": c["granted"], "version": c["version"]}}


@route("POST", "/households/{hh}/location-consent")
def location_consent(ctx, hh):
    member, hh = household_for(ctx, hh)
    hh["locationConsent"] = {"granted": need(ctx.json(), "granted", bool), "at": now_ms()}
    return 200, {}


def set_zone(hh, name):
    try:
        ZoneInfo(name)
    except Exception:
        return False
    hh["tz"] = name
    return True


@route("POST", "/households/{hh}/host-timezone")
def host_timezone(ctx, hh):
    member, hh = household_for(ctx, hh)
    if not set_zone(hh, need(ctx.json(), "timezone")):
        fail(400, "bad_request", field="timezone")
    return 200, {}


@route("POST", "/households/{hh}/health-sync")
def health_sync(ctx, hh):
    member, hh = household_for(ctx, hh)
    host_health_upload(member, hh)
    body = ctx.json()
    zone = opt(body, "timezone", str)
    if zone:
        set_zone(hh, zone)
    day_ms = need(body, "date", int)
    steps = need(body, "stepCount", int)
    if steps < 0:
        fail(400, "bad_request", field="stepCount")
    d = local_date(hh, day_ms)
    hh["steps"][d.isoformat()] = {"date": day_ms, "stepCount": steps,
                                  "activityMinutes": opt(body, "activityMinutes", int, 0)}
    return 200, {}


@route("POST", "/households/{hh}/activity-events")
def activity_events(ctx, hh):
    member, hh = household_for(ctx, hh)
    host_health_upload(member, hh)
    events = need(ctx.json(), "events", list)
    for e in events:
        if not isinstance(e, dict):
            fail(400, "bad_request", field="events")
        hh["activity"].append({"timestamp": need(e, "timestamp", int), "eventType": need(e, "eventType")})
    hh["activity"].sort(key=lambda e: e["timestamp"])
    del hh["activity"][:-10000]
    return 200, {"stored": len(events)}


@route("POST", "/households/{hh}/wellness")
def wellness(ctx, hh):
    member, hh = household_for(ctx, hh)
    host_health_upload(member, hh)
    body = ctx.json()
    report = {"id": new_id("w"), "householdId": hh["id"], "sleepQuality": need(body, "sleepQuality"),
              "wellbeing": opt(body, "wellbeing", str), "notes": opt(body, "notes", str), "at": now_ms()}
    hh["wellness"].append(report)
    return 200, {"wellness": dict(report)}


def morning_check(hh, d):
    day = d.isoformat()
    asked = any(local_date(hh, w["at"]) == d for w in hh["wellness"])
    reason = None
    for e in hh["journal"]:
        if e["event_date"] != day:
            continue
        if e["event_type"] in ("ochtendcheck_gesteld", "ochtendcheck_beantwoord"):
            asked = True
        elif e["event_type"] == "ochtendcheck_vervallen":
            reason = e["subject"] or e["summary"]
    return {"day": day, "asked": asked, "reason": None if asked else reason}


@route("GET", "/households/{hh}/wellness/latest")
def wellness_latest(ctx, hh):
    member, hh = household_for(ctx, hh)
    family_read(member, hh, "WELLBEING_SUMMARY", health=True)
    latest = max(hh["wellness"], key=lambda w: w["at"], default=None)
    return 200, {"wellness": dict(latest) if latest else None, "morningCheckToday": morning_check(hh, today(hh))}


@route("GET", "/households/{hh}/wellness/history")
def wellness_history(ctx, hh):
    member, hh = household_for(ctx, hh)
    family_read(member, hh, "WELLBEING_SUMMARY", health=True)
    t = today(hh)
    reports = sorted(hh["wellness"], key=lambda w: -w["at"])[:30]
    return 200, {"wellness": [dict(w) for w in reports],
                 "morningChecks": [morning_check(hh, t - timedelta(days=i)) for i in range(7)]}


def steps_days(hh, count):
    t = today(hh)
    out = []
    for i in range(count - 1, -1, -1):
        d = t - timedelta(days=i)
        entry = hh["steps"].get(d.isoformat())
        out.append((d, entry))
    return out


@route("GET", "/households/{hh}/health-summary")
def health_summary(ctx, hh):
    member, hh = household_for(ctx, hh)
    family_read(member, hh, "WELLBEING_SUMMARY", health=True)
    week = steps_days(hh, 7)
    counts = [e["stepCount"] for _, e in week if e]
    average = int(round(sum(counts) / len(counts))) if counts else 0
    recent = [e["stepCount"] for _, e in week[-3:] if e]
    earlier = [e["stepCount"] for _, e in week[:-3] if e]
    trend = "flat"
    if recent and earlier:
        a, b = sum(recent) / len(recent), sum(earlier) / len(earlier)
        if a > b * 1.1:
            trend = "up"
        elif a < b * 0.9:
            trend = "down"
    low, high = 5000, 8000
    status = "green" if average >= high else "orange" if average >= low else "red"
    doses = doses_on(hh, today(hh))
    return 200, {"health": {
        "todaySteps": week[-1][1]["stepCount"] if week[-1][1] else 0,
        "yesterdaySteps": week[-2][1]["stepCount"] if week[-2][1] else None,
        "weeklyAverage": average, "trend": trend, "benchmarkLow": low, "benchmarkHigh": high,
        "status": status, "medicationsScheduled": len(doses),
        "medicationsTaken": sum(1 for x in doses if x["status"] == "taken"),
        "medicationDoses": [{k: x[k] for k in ("medicationId", "name", "slotTime", "status", "takenAt")}
                            for x in doses],
    }}


@route("GET", "/households/{hh}/health-summary/weekly")
def weekly_steps(ctx, hh):
    member, hh = household_for(ctx, hh)
    family_read(member, hh, "WELLBEING_SUMMARY", health=True)
    return 200, {"days": [{"householdId": hh["id"], "date": e["date"] if e else day_start_ms(hh, d),
                           "stepCount": e["stepCount"] if e else 0,
                           "activityMinutes": (e["activityMinutes"] or 0) if e else 0}
                          for d, e in steps_days(hh, 7)]}


@route("POST", "/households/{hh}/reminder-stats")
def reminder_stats(ctx, hh):
    member, hh = household_for(ctx, hh)
    rows = need(ctx.json(), "rows", list)
    hh["reminderStats"] = {"rows": rows, "at": now_ms()}
    return 200, {"stored": len(rows)}


@route("POST", "/households/{hh}/voice-status")
def voice_status(ctx, hh):
    member, hh = household_for(ctx, hh)
    body = ctx.json()
    hh["voiceStatus"] = {"hasVoiceprint": need(body, "hasVoiceprint", bool),
                         "check": opt(body, "check", str), "at": now_ms()}
    return 200, {}


@route("POST", "/households/{hh}/shield-status")
def shield_status(ctx, hh):
    member, hh = household_for(ctx, hh)
    body = ctx.json()
    now = now_ms()
    hh["shield"] = {"active": need(body, "active", bool),
                    "channels": [c for c in need(body, "channels", list) if isinstance(c, str)],
                    "updatedAt": now, "lastSeenAt": opt(body, "lastSeenAt", int)}
    protections = opt(body, "protections", dict)
    if protections is not None:
        causes = opt(body, "offCause", dict, {})
        checked = opt(body, "checkedAt", int, now)
        went_off = [k for k, v in protections.items() if v == "off" and hh["protections"].get(k) != "off"]
        came_on = [k for k, v in protections.items() if v != "off" and hh["protections"].get(k) == "off"]
        for k in went_off:
            hh["offSince"][k] = checked
        for k in came_on:
            hh["offSince"].pop(k, None)
        hh["protections"] = {k: str(v) for k, v in protections.items()}
        hh["offCause"] = {k: str(v) for k, v in causes.items()}
        hh["protectionsAt"] = checked
        host = {"hostMemberId": hh["hostMemberId"], "hostName": hh["parentName"]}
        if went_off:
            push_family(hh, "shield_protection_off",
                        dict(host, protections=",".join(went_off), title="Protection off",
                             body="%s: %s switched off." % (hh["parentName"], ", ".join(went_off))),
                        domain="SAFETY_ALERTS")
        if came_on:
            push_family(hh, "shield_protection_on",
                        dict(host, protections=",".join(came_on), title="Protection on",
                             body="%s: %s back on." % (hh["parentName"], ", ".join(came_on))),
                        domain="SAFETY_ALERTS")
    return 200, {}


@route("POST", "/households/{hh}/host-model")
def host_model(ctx, hh):
    member, hh = household_for(ctx, hh)
    body = ctx.json()
    need(body, "consent", list)
    hh["hostModel"] = dict(body, at=now_ms())
    return 200, {}


@route("POST", "/households/{hh}/photo")
def photo(ctx, hh):
    member, hh = household_for(ctx, hh)
    if not ctx.raw.startswith(b"\xff\xd8") or len(ctx.raw) > 10 * 1024 * 1024:
        fail(400, "not_a_jpeg")
    hh["photo"] = {"bytes": ctx.raw, "at": now_ms()}
    return 200, {"bytes": len(ctx.raw)}


# ---------------------------------------------------------------- features, plan and billing

@route("GET", "/households/{hh}/features")
def get_features(ctx, hh):
    member, hh = household_for(ctx, hh)
    return 200, {"features": dict(hh["features"])}


@route("PUT", "/households/{hh}/features")
def put_features(ctx, hh):
    member, hh = household_for(ctx, hh)
    not_caregiver(member)
    body = ctx.json()
    for key in ("wellnessCheck", "groceryEnabled", "panicSignal"):
        value = opt(body, key, bool)
        if value is not None:
            hh["features"][key] = value
    push_host(hh, "circle_updated", {"features": dict(hh["features"])})
    return 200, {"features": dict(hh["features"])}


def plan_dto(hh):
    plan = hh["plan"]
    # Store billing can't be had: nothing is ever paid, so no paid entitlement is given.
    return {"planTier": plan["planTier"], "medicatieEntitled": False,
            "extraShieldSeats": plan["extraShieldSeats"], "selfShieldSeatsUsed": plan["selfShieldSeatsUsed"],
            "billing": "free"}


@route("GET", "/households/{hh}/plan")
def get_plan(ctx, hh):
    member, hh = household_for(ctx, hh)
    return 200, plan_dto(hh)


@route("POST", "/households/{hh}/plan")
def set_plan(ctx, hh):
    member, hh = household_for(ctx, hh)
    not_caregiver(member)
    body = ctx.json()
    tier = opt(body, "planTier", str)
    seats = opt(body, "addShieldSeats", int)
    # Any paid change needs a verified purchase, and there is none.
    if (tier is not None and tier != "base") or (seats is not None and seats > 0):
        fail(402, "payment_required")
    if tier is not None:
        hh["plan"]["planTier"] = tier
    return 200, plan_dto(hh)


@route("GET", "/households/{hh}/billing/play")
def play_billing(ctx, hh):
    member, hh = household_for(ctx, hh)
    circle = circle_of(hh)
    return 200, {"enabled": False, "enforced": False, "products": [], "accountId": None,
                 "isPayer": payer_id(circle) == member["id"], "purchases": []}


@route("POST", "/households/{hh}/billing/play/purchase")
def play_purchase(ctx, hh):
    member, hh = household_for(ctx, hh)
    body = ctx.json()
    need(body, "productId")
    need(body, "purchaseToken")
    return 200, {"ok": False, "status": "not_verified", "entitled": False}


# ---------------------------------------------------------------- profile and journal

@route("GET", "/households/{hh}/profile")
def get_profile(ctx, hh):
    member, hh = household_for(ctx, hh)
    return 200, {"sections": [{"domain": d, "data": s["data"], "updated_at": iso(s["updatedAt"])}
                              for d, s in sorted(hh["profile"].items())]}


@route("PUT", "/households/{hh}/profile/{domain}")
def put_profile(ctx, hh, domain):
    member, hh = household_for(ctx, hh)
    if not re.match(r"^[a-z][a-z0-9_]{0,63}$", domain):
        fail(400, "bad_request", field="domain")
    data = need(ctx.json(), "data", dict)
    hh["profile"][domain] = {"data": data, "updatedAt": now_ms(), "by": member["id"]}
    return 200, {"ok": True}


def journal_source(member):
    return {"parent": "host", "child": "family", "caregiver": "care_professional"}[member["role"]]


def add_journal_event(hh, member, event_type, summary, importance=None, event_date=None,
                      event_at=None, subject=None, item_key=None):
    at = event_at if event_at is not None else now_ms()
    d = event_date or local_date(hh, at).isoformat()
    e = {"id": new_id("je"), "household_id": hh["id"], "event_date": d, "event_type": event_type,
         "subject": subject, "status": "recorded", "source": journal_source(member), "summary": summary,
         "family_visibility": True, "importance": importance if importance is not None else 0.5,
         "created_at": iso(now_ms()), "event_at": iso(at),
         "author_name": member["name"] if member["role"] != "parent" else None, "itemKey": item_key}
    hh["journal"].append(e)
    return e


@route("POST", "/households/{hh}/profile/journal/events")
def journal_event(ctx, hh):
    member, hh = household_for(ctx, hh)
    body = ctx.json()
    event_date = opt(body, "eventDate", str)
    if event_date:
        parse_date(event_date, "eventDate")
    importance = opt(body, "importance", float)
    e = add_journal_event(hh, member, need(body, "eventType"), need(body, "summary", allow_blank=True),
                          importance=importance, event_date=event_date, event_at=opt(body, "eventAt", int),
                          subject=opt(body, "subject", str) or opt(body, "subjectAidantHouseId", str))
    if member["role"] == "parent" and e["event_type"] == "paniekaanval":
        push_family(hh, "panic_signal", {"journalEventId": e["id"],
                                         "body": "%s had a panic moment." % hh["parentName"]},
                    domain="WELLBEING_SUMMARY")
    return 200, {"id": e["id"]}


def outcome_batch(hh, member, items):
    results = []
    for item in items:
        if not isinstance(item, dict):
            results.append({"ok": False, "status": 400})
            continue
        key, summary, at = item.get("itemKey"), item.get("summary"), item.get("eventAt")
        if not isinstance(key, str) or not key or not isinstance(summary, str) or not isinstance(at, int):
            results.append({"ok": False, "status": 400})
            continue
        if key in hh["outcomeKeys"]:
            results.append({"ok": True, "status": 200})
            continue
        hh["outcomeKeys"].add(key)
        add_journal_event(hh, member, item.get("eventType") or "vraag_uitkomst", summary,
                          event_at=at, item_key=key)
        results.append({"ok": True, "status": 201})
    return results


@route("POST", "/households/{hh}/profile/journal/events/batch")
def journal_batch(ctx, hh):
    member, hh = household_for(ctx, hh)
    return 200, {"results": outcome_batch(hh, member, need(ctx.json(), "events", list))}


def journal_dto(e):
    return {k: v for k, v in e.items() if k != "itemKey"}


def events_on(hh, d):
    return sorted((e for e in hh["journal"] if e["event_date"] == d.isoformat()), key=lambda e: e["event_at"] or "")


@route("GET", "/households/{hh}/profile/journal/events/range")
def journal_range(ctx, hh):
    member, hh = household_for(ctx, hh)
    family_read(member, hh, health=True)
    start = parse_date(ctx.query.get("start"), "start")
    end = parse_date(ctx.query.get("end"), "end")
    if end < start or (end - start).days > 366:
        fail(400, "bad_request", field="end")
    days = []
    d = start
    while d <= end:
        evs = [journal_dto(e) for e in events_on(hh, d) if e["family_visibility"] or member["role"] == "parent"]
        if evs:
            days.append({"date": d.isoformat(), "events": evs})
        d += timedelta(days=1)
    return 200, {"days": days, "start": start.isoformat(), "end": end.isoformat()}


def local_time_text(hh, iso_text):
    try:
        dt = datetime.strptime(iso_text, "%Y-%m-%dT%H:%M:%S.%fZ").replace(tzinfo=timezone.utc)
    except (TypeError, ValueError):
        return ""
    return dt.astimezone(zone_of(hh)).strftime("%H:%M")


def daily_journal(hh, d):
    evs = events_on(hh, d)
    sections, attention, unknowns = {}, [], []
    for e in evs:
        sections.setdefault(e["event_type"], []).append(e["summary"])
        if (e["event_type"] == "paniekaanval" or e["importance"] >= 0.8) and e["event_type"] not in attention:
            attention.append(e["event_type"])
    check = morning_check(hh, d)
    if not check["asked"] and check["reason"]:
        unknowns.append("ochtendcheck")
    if not evs:
        status, reason = "insufficient_data", None
    elif attention:
        status, reason = "attention_recommended", ", ".join(attention)
    else:
        status, reason = "normal", None
    return {
        "id": "dj_%s_%s" % (hh["id"], d.isoformat()), "household_id": hh["id"], "date": d.isoformat(),
        "overall_status": status, "sections": sections, "unknowns": unknowns,
        "family_notes": [{"time": local_time_text(hh, e["event_at"]), "author": e["author_name"] or "",
                          "text": e["summary"]} for e in evs if e["source"] in ("family", "care_professional")],
        "status_reason": reason, "attention_sections": attention,
        "unknown_details": [{"topic": "ochtendcheck", "reason": check["reason"], "time": None}] if unknowns else [],
        "rest": None, "generated_at": iso(now_ms()), "version": 1,
    }


@route("GET", "/households/{hh}/profile/journal/weekly")
def journal_weekly(ctx, hh):
    member, hh = household_for(ctx, hh)
    family_read(member, hh, health=True)
    start = parse_date(ctx.query.get("startDate"), "startDate")
    return 200, {"days": [daily_journal(hh, start + timedelta(days=i)) for i in range(7)],
                 "startDate": start.isoformat()}


@route("GET", "/households/{hh}/profile/journal/week-summary")
def week_summary(ctx, hh):
    member, hh = household_for(ctx, hh)
    family_read(member, hh, health=True)
    start = parse_date(ctx.query.get("weekStart"), "weekStart")
    week = [start + timedelta(days=i) for i in range(7)]
    evs = [e for d in week for e in events_on(hh, d)]
    reports = [w for w in hh["wellness"] if start <= local_date(hh, w["at"]) <= week[-1]]
    if not evs and not reports:
        return 200, {"summary": None}
    prev = [e for i in range(1, 8) for e in events_on(hh, start - timedelta(days=i))]
    areas = []
    for kind in dict.fromkeys(e["event_type"] for e in evs):
        mine = [e for e in evs if e["event_type"] == kind]
        before = sum(1 for e in prev if e["event_type"] == kind)
        direction = "up" if len(mine) > before else "down" if len(mine) < before else "same"
        areas.append({"label": kind, "direction": direction, "note": None,
                      "observations": [{"at": e["event_at"], "summary": e["summary"]} for e in mine]})
    band = None
    if reports:
        good = sum(1 for w in reports if (w["wellbeing"] or "").lower() in ("good", "goed", "great", "fine"))
        band = "good" if good * 2 >= len(reports) else "mixed"
    situation = "%d %s, %d %s" % (len(evs), "journal events", len(reports), "morning reports")
    return 200, {"summary": {
        "weekStart": start.isoformat(), "situation": situation, "areas": areas, "wellbeingBand": band,
        "familyNotes": [{"date": e["event_date"], "time": local_time_text(hh, e["event_at"]),
                         "author": e["author_name"] or "", "text": e["summary"]}
                        for e in evs if e["source"] in ("family", "care_professional")],
        "generatedAt": iso(now_ms()),
    }}


WEEKDAYS = {"maandag": "monday", "dinsdag": "tuesday", "woensdag": "wednesday", "donderdag": "thursday",
            "vrijdag": "friday", "zaterdag": "saturday", "zondag": "sunday", "monday": "monday",
            "tuesday": "tuesday", "wednesday": "wednesday", "thursday": "thursday", "friday": "friday",
            "saturday": "saturday", "sunday": "sunday"}


@route("POST", "/journal/analyze")
def analyze_journal(ctx):
    """Stand-in for the journal analysis model: rules over the sent summary and date."""
    caller(ctx)
    body = ctx.json()
    event_type = need(body, "eventType")
    summary = need(body, "summary", allow_blank=True)
    importance = need(body, "importance", float)
    event_date = need(body, "eventDate")
    d = parse_date(event_date[:10], "eventDate")
    lowered = summary.lower()
    clock = re.search(r"\b([01]?\d|2[0-3])[:.]([0-5]\d)\b", summary)
    recurring = re.search(r"\b(elke|iedere|dagelijks|every|daily|each)\b", lowered)
    if recurring and clock:
        days = [WEEKDAYS[w] for w in re.findall(r"\b(%s)\b" % "|".join(WEEKDAYS), lowered)]
        proactive = {"kind": "recurring", "spokenMessage": summary, "visualMessage": summary,
                     "timeOfDay": "%02d:%s" % (int(clock.group(1)), clock.group(2)),
                     "daysOfWeek": ",".join(dict.fromkeys(days)) or "daily",
                     "spokenVariations": [summary], "topic": event_type}
    elif d >= date.today():
        proactive = {"kind": "one_off", "spokenMessage": summary, "visualMessage": summary,
                     "windowDays": max(1, min(7, (d - date.today()).days + 1)), "topic": summary,
                     "eventDate": d.isoformat(), "followUpKind": "event"}
    else:
        proactive = {"kind": "none"}
    memory = None
    if importance >= 0.6 and summary.strip():
        memory = {"type": "episodic", "predicate": event_type, "object": summary,
                  "stability": "likely_stable" if recurring else "temporary"}
    return 200, {"memory": memory, "proactive": proactive}


# ---------------------------------------------------------------- memory

def memory_record(m):
    return {"id": m["id"], "summary": m["summary"], "tags": m["tags"], "memory_type": m["memory_type"]}


@route("POST", "/memory/sync")
def memory_sync(ctx):
    member = caller(ctx)
    hh = STATE["households"].get(member["householdId"])
    if hh is None or hh["disconnected"]:
        fail(410, "disconnected")
    body = ctx.json()
    device_id = need(body, "device_memory_id")
    record = {
        "id": device_id, "summary": need(body, "summary", allow_blank=True),
        "tags": [t for t in need(body, "tags", list) if isinstance(t, str)],
        "memory_type": need(body, "memory_type").upper(), "status": need(body, "status").upper(),
        "sensitivity": need(body, "sensitivity").upper(), "subject": opt(body, "subject", str),
        "predicate": opt(body, "predicate", str), "objectValue": opt(body, "object_value", str),
        "section": opt(body, "section", str), "displayText": opt(body, "display_text", str),
        "savedAt": opt(body, "saved_at", int), "eventDate": opt(body, "event_date", str),
        "monthDay": opt(body, "month_day", str) or None, "updatedAt": now_ms(), "confirmedAt": None,
        "addedBy": None,
    }
    previous = hh["memories"].get(device_id)
    if previous:
        record["confirmedAt"] = previous["confirmedAt"]
        record["addedBy"] = previous["addedBy"]
    for edit in hh["edits"]:
        if edit["action"] == "add" and edit.get("resultMemoryId") == device_id:
            record["addedBy"] = edit["requestedByName"]
    hh["memories"][device_id] = record
    return 200, {"success": True, "memory": memory_record(record)}


def visible_memories(hh):
    return [m for m in hh["memories"].values() if m["status"] == "ACTIVE" and m["summary"]]


def memory_hidden(hh, m):
    return m["sensitivity"] == "SENSITIVE" or m["section"] == "HIDDEN"


def health_memory(m):
    return any(t.lower() in ("health", "gezondheid", "medical", "medisch") for t in m["tags"])


@route("GET", "/memory/search")
def memory_search(ctx):
    member = caller(ctx)
    query = [w.lower() for w in words(ctx.query.get("query", ""))]
    try:
        limit = max(1, min(int(ctx.query.get("limit", "5")), 50))
    except ValueError:
        fail(400, "bad_request", field="limit")
    scored = []
    for scope in scopes_of(member):
        hh = STATE["households"].get(scope)
        if not hh:
            continue
        for m in visible_memories(hh):
            text = " ".join([m["summary"], m["displayText"] or ""] + m["tags"]).lower()
            score = sum(1 for w in query if w in text)
            if score and not (member["role"] != "parent" and memory_hidden(hh, m)):
                scored.append((score, m["updatedAt"], m))
    scored.sort(key=lambda x: (-x[0], -x[1]))
    return 200, {"results": [memory_record(m) for _, _, m in scored[:limit]]}


@route("GET", "/memory/shared/{hh}")
def memory_shared(ctx, hh):
    member, hh = household_for(ctx, hh)
    try:
        limit = max(1, min(int(ctx.query.get("limit", "5")), 50))
    except ValueError:
        fail(400, "bad_request", field="limit")
    shown = [m for m in visible_memories(hh) if not memory_hidden(hh, m)
             and not (hh["healthConsent"]["status"] == "denied" and health_memory(m))]
    shown.sort(key=lambda m: -m["updatedAt"])
    return 200, {"shared": [memory_record(m) for m in shown[:limit]]}


@route("GET", "/memory/households/{hh}/family")
def memory_overview(ctx, hh):
    member, hh = household_for(ctx, hh)
    items, hidden, health_hidden = [], 0, 0
    for m in sorted(visible_memories(hh), key=lambda m: -m["updatedAt"]):
        if memory_hidden(hh, m):
            hidden += 1
            continue
        if hh["healthConsent"]["status"] == "denied" and health_memory(m):
            health_hidden += 1
            continue
        items.append({"id": m["id"], "type": m["memory_type"], "subject": m["subject"],
                      "predicate": m["predicate"], "objectValue": m["objectValue"], "summary": m["summary"],
                      "tags": m["tags"], "updatedAt": iso(m["updatedAt"]), "addedBy": m["addedBy"],
                      "section": m["section"], "displayText": m["displayText"], "savedAt": m["savedAt"],
                      "eventDate": m["eventDate"], "monthDay": m["monthDay"]})
    pending = [{"id": e["id"], "type": e["memoryType"], "text": e["text"], "personName": e["personName"],
                "relation": e["relation"], "monthDay": e["monthDay"], "requestedBy": e["requestedByName"]}
               for e in hh["edits"] if e["action"] == "add" and e["state"] == "pending"]
    return 200, {"items": items, "hiddenCount": hidden, "healthHidden": health_hidden, "pending": pending}


@route("POST", "/memory/households/{hh}/family/items")
def memory_add(ctx, hh):
    member, hh = household_for(ctx, hh)
    body = ctx.json()
    edit = {"id": new_id("me"), "action": "add", "memoryType": need(body, "memoryType"),
            "text": opt(body, "text", str), "personName": opt(body, "personName", str),
            "relation": opt(body, "relation", str), "monthDay": opt(body, "monthDay", str),
            "targetMemoryId": None, "requestedByName": member["name"], "state": "pending", "at": now_ms()}
    if not (edit["text"] or edit["personName"]):
        fail(400, "bad_request", field="text")
    if edit["monthDay"] and not re.match(r"^(0[1-9]|1[0-2])-(0[1-9]|[12]\d|3[01])$", edit["monthDay"]):
        fail(400, "bad_request", field="monthDay")
    hh["edits"].append(edit)
    push_host(hh, "memory_edits", {"editId": edit["id"]})
    return 200, {"id": edit["id"]}


@route("DELETE", "/memory/households/{hh}/family/items/{memory_id}")
def memory_delete(ctx, hh, memory_id):
    member, hh = household_for(ctx, hh)
    for edit in hh["edits"]:
        if edit["id"] == memory_id and edit["state"] == "pending":
            edit["state"] = "cancelled"
            return 200, {}
    if memory_id not in hh["memories"] or hh["memories"][memory_id]["status"] != "ACTIVE":
        fail(404, "not_found")
    if not any(e["action"] == "delete" and e["targetMemoryId"] == memory_id and e["state"] == "pending"
               for e in hh["edits"]):
        hh["edits"].append({"id": new_id("me"), "action": "delete", "memoryType": None, "text": None,
                            "personName": None, "relation": None, "monthDay": None,
                            "targetMemoryId": memory_id, "requestedByName": member["name"],
                            "state": "pending", "at": now_ms()})
        push_host(hh, "memory_edits", {"targetMemoryId": memory_id})
    return 200, {}


@route("GET", "/memory/households/{hh}/edits/pending")
def pending_edits(ctx, hh):
    member, hh = household_for(ctx, hh)
    return 200, {"edits": [{k: e[k] for k in ("id", "action", "memoryType", "text", "personName", "relation",
                                               "monthDay", "targetMemoryId", "requestedByName")}
                           for e in hh["edits"] if e["state"] == "pending"]}


@route("POST", "/memory/households/{hh}/edits/{edit_id}/resolve")
def resolve_edit(ctx, hh, edit_id):
    member, hh = household_for(ctx, hh)
    edit = next((e for e in hh["edits"] if e["id"] == edit_id), None)
    if edit is None:
        fail(404, "not_found")
    if edit["state"] != "pending":
        fail(409, "already_resolved")
    body = ctx.json()
    applied = need(body, "applied", bool)
    edit["state"] = "applied" if applied else "rejected"
    edit["resultMemoryId"] = opt(body, "resultMemoryId", str)
    edit["reason"] = opt(body, "reason", str)
    if applied and edit["action"] == "delete" and edit["targetMemoryId"] in hh["memories"]:
        hh["memories"][edit["targetMemoryId"]]["status"] = "DELETED"
    if applied and edit["resultMemoryId"] in hh["memories"]:
        hh["memories"][edit["resultMemoryId"]]["addedBy"] = edit["requestedByName"]
    return 200, {}


@route("POST", "/ai/memory/{memory_id}/confirm")
def confirm_memory(ctx, memory_id):
    member = caller(ctx)
    need(ctx.json(), "userId")
    for scope in scopes_of(member):
        hh = STATE["households"].get(scope)
        if hh and memory_id in hh["memories"]:
            hh["memories"][memory_id]["confirmedAt"] = now_ms()
            return 200, {}
    fail(404, "not_found")


RELATIONS = {
    "dochter": "KIND", "zoon": "KIND", "daughter": "KIND", "son": "KIND", "kind": "KIND",
    "kleinzoon": "KLEINKIND", "kleindochter": "KLEINKIND", "kleinkind": "KLEINKIND",
    "grandson": "KLEINKIND", "granddaughter": "KLEINKIND",
    "vrouw": "PARTNER", "man": "PARTNER", "partner": "PARTNER", "wife": "PARTNER", "husband": "PARTNER",
    "broer": "FAMILIE", "zus": "FAMILIE", "brother": "FAMILIE", "sister": "FAMILIE", "nicht": "FAMILIE",
    "neef": "FAMILIE", "vriend": "VRIEND_KENNIS", "vriendin": "VRIEND_KENNIS", "friend": "VRIEND_KENNIS",
    "buurman": "VRIEND_KENNIS", "buurvrouw": "VRIEND_KENNIS", "neighbour": "VRIEND_KENNIS",
    "verpleegster": "ZORGMEDEWERKER_MANTELZORGER", "thuiszorg": "ZORGMEDEWERKER_MANTELZORGER",
    "nurse": "ZORGMEDEWERKER_MANTELZORGER", "dokter": "ZORGMEDEWERKER_MANTELZORGER",
    "huisarts": "ZORGMEDEWERKER_MANTELZORGER", "doctor": "ZORGMEDEWERKER_MANTELZORGER",
}


def candidate(kind, subject, predicate, obj, source, confidence, stability, known, **extra):
    # The same fact names the same object and, for a person, the same person.
    needles = [obj.lower()] + ([subject.lower()] if subject != "host" else [])
    same = next((f["id"] for f in known if all(n in str(f.get("text", "")).lower() for n in needles)), None)
    c = {"type": kind, "subject": subject, "predicate": predicate, "object": obj, "source_text": source,
         "capture_method": "explicit_statement", "confidence": confidence, "sensitivity": "normal",
         "stability": stability, "future_utility": 0.6, "is_correction": False, "same_as": same,
         "adds_detail": False, "display_text": source}
    c.update(extra)
    return c


@route("POST", "/memory/extract")
def memory_extract(ctx):
    """Stand-in for the extraction model: a few first-person sentence forms in the host's lines."""
    caller(ctx, required=False)
    body = ctx.json()
    need(body, "conversationRef")
    block = need(body, "conversationBlock", allow_blank=True)
    known = [f for f in opt(body, "knownFacts", list, []) if isinstance(f, dict)]
    lines = []
    for line in block.splitlines():
        head, _, rest = line.partition(":")
        if head.strip().lower() in ("gebruiker", "user", "host"):
            lines.append(rest.strip())
        elif not rest and line.strip():
            lines.append(line.strip())
    out = []
    for line in lines:
        for sentence in re.split(r"(?<=[.!?])\s+", line):
            s = sentence.strip().rstrip(".!?")
            if not s:
                continue
            m = re.match(r"(?i)^(?:mijn|my)\s+(\w+)\s+(?:heet|is called|is named|'s name is)\s+(\w[\w -]*)$", s)
            if m and m.group(1).lower() in RELATIONS:
                # As MemoryStore.ingest takes a relation: the person is the subject, the relation word the object.
                out.append(candidate("relationship", m.group(2).strip(), "family_relation", m.group(1).lower(),
                                     sentence, 0.9, "likely_stable", known,
                                     relation_category=RELATIONS[m.group(1).lower()]))
                continue
            m = re.match(r"(?i)^(?:(?:ik hou van|ik houd van|i like|i love|i enjoy)\s+(.+?)(?:\s+(?:lekker|leuk|fijn))?"
                         r"|ik vind\s+(.+?)\s+(?:lekker|leuk|fijn))$", s)
            if m:
                # Stated outright: at the confidence the store writes an explicit statement at.
                out.append(candidate("preference", "host", "likes", (m.group(1) or m.group(2)).strip(), sentence, 0.95,
                                     "likely_stable", known))
                continue
            m = re.match(r"(?i)^(?:morgen|tomorrow)\s+(.+)$", s)
            if m:
                ref = parse_date(opt(body, "today", str, date.today().isoformat()), "today")
                out.append(candidate("prospective", "host", "plans", m.group(1).strip(), sentence, 0.9,
                                     "temporary", known, event_date=(ref + timedelta(days=1)).isoformat()))
    return 200, {"candidates": out}


@route("POST", "/memory/reclassify")
def memory_reclassify(ctx):
    """Stand-in for the reclassification model: lasting kinds go to ABOUT, the rest to SHORT; the
    same text twice marks the later row as a duplicate of the first."""
    caller(ctx)
    body = ctx.json()
    need(body, "hostLanguage")
    seen, out = {}, []
    for row in need(body, "rows", list):
        if not isinstance(row, dict):
            fail(400, "bad_request", field="rows")
        rid, text, kind = need(row, "id"), need(row, "text", allow_blank=True), need(row, "type")
        cleaned = " ".join(text.split())
        key = cleaned.lower().rstrip(".!?")
        section = "ABOUT" if kind.lower() in ("preference", "relationship", "long_term_date") else "SHORT"
        display = cleaned[:1].upper() + cleaned[1:] if cleaned else cleaned
        out.append({"id": rid, "section": section, "display_text": display, "duplicate_of": seen.get(key)})
        seen.setdefault(key, rid)
    return 200, {"rows": out}


# ---------------------------------------------------------------- voice messages

def voice_dto(v):
    return {"id": v["id"], "memberId": v["memberId"], "memberName": v["memberName"],
            "memberRole": v["memberRole"], "kind": v["kind"], "situationTag": v["situationTag"],
            "recordedAt": iso(v["recordedAt"]), "bytes": len(v["audio"]),
            "messageId": v["id"], "sender": v["memberName"], "sentAt": iso(v["recordedAt"])}


@route("GET", "/households/{hh}/voice-messages")
def voice_messages(ctx, hh):
    member, hh = household_for(ctx, hh)
    return 200, {"messages": [voice_dto(v) for v in sorted(hh["voiceMessages"], key=lambda v: -v["recordedAt"])]}


@route("POST", "/households/{hh}/voice-messages")
def upload_voice_message(ctx, hh):
    member, hh = household_for(ctx, hh)
    ctype = ctx.headers.get("Content-Type", "")
    tag = ctx.query.get("situation")
    audio = None
    if ctype.startswith("multipart/"):
        parts = ctx.multipart()
        audio = parts.get("files")
        if isinstance(parts.get("situation_tag"), bytes):
            tag = parts["situation_tag"].decode("utf-8", "replace")
    else:
        audio = ctx.raw
    if not audio:
        fail(400, "bad_request", field="files")
    if len(audio) > 5 * 1024 * 1024:
        fail(413, "too_large")
    tag = tag.strip() if tag and tag.strip() else None
    # One message per member and situation: a new recording replaces the member's earlier one.
    hh["voiceMessages"] = [v for v in hh["voiceMessages"]
                           if not (v["memberId"] == member["id"] and v["situationTag"] == tag)]
    v = {"id": new_id("vm"), "memberId": member["id"], "memberName": member["name"],
         "memberRole": member["role"], "kind": "situation" if tag else "general", "situationTag": tag,
         "recordedAt": now_ms(), "audio": audio}
    hh["voiceMessages"].append(v)
    return 200, {"message": voice_dto(v)}


def find_voice(hh, vid):
    for v in hh["voiceMessages"]:
        if v["id"] == vid:
            return v
    fail(404, "not_found")


@route("GET", "/households/{hh}/voice-messages/{vid}/audio")
def voice_audio(ctx, hh, vid):
    member, hh = household_for(ctx, hh)
    return 200, ("audio/mp4", find_voice(hh, vid)["audio"])


@route("DELETE", "/households/{hh}/voice-messages/{vid}")
def delete_voice(ctx, hh, vid):
    member, hh = household_for(ctx, hh)
    v = find_voice(hh, vid)
    if v["memberId"] != member["id"] and member["role"] != "parent":
        fail(403, "not_allowed")
    hh["voiceMessages"].remove(v)
    return 200, {}


# ---------------------------------------------------------------- support tickets

def ticket_summary(t):
    return {k: t[k] for k in ("id", "ref", "category", "status", "subject", "createdAt", "updatedAt", "resolvedAt")}


def find_ticket(hh, tid):
    for t in hh["tickets"]:
        if t["id"] == tid:
            return t
    fail(404, "not_found")


@route("GET", "/households/{hh}/support-tickets")
def list_tickets(ctx, hh):
    member, hh = household_for(ctx, hh)
    mine = [t for t in hh["tickets"] if t["memberId"] == member["id"]]
    return 200, {"tickets": [ticket_summary(t) for t in sorted(mine, key=lambda t: t["createdAt"], reverse=True)]}


@route("POST", "/households/{hh}/support-tickets")
def create_ticket(ctx, hh):
    member, hh = household_for(ctx, hh)
    body = ctx.json()
    category = need(body, "category")
    subject = need(body, "subject").strip()
    description = opt(body, "description", str)
    if category not in ("app", "notification", "account", "billing", "ai", "other"):
        fail(400, "bad_request", field="category")
    if not 3 <= len(subject) <= 120:
        fail(400, "bad_request", field="subject")
    if description and len(description) > 2000:
        fail(400, "bad_request", field="description")
    count = sum(len(h["tickets"]) for h in STATE["households"].values()) + 1
    stamp = iso(now_ms())
    t = {"id": new_id("t"), "ref": "NR-%05d" % count, "category": category, "status": "open",
         "subject": subject, "description": description, "createdAt": stamp, "updatedAt": stamp,
         "resolvedAt": None, "memberId": member["id"], "replies": [],
         "appVersion": body.get("appVersion", body.get("app_version"))}
    hh["tickets"].append(t)
    return 200, {"ticket": {"id": t["id"], "ref": t["ref"], "status": t["status"], "createdAt": t["createdAt"]}}


@route("GET", "/households/{hh}/support-tickets/{tid}")
def ticket_detail(ctx, hh, tid):
    member, hh = household_for(ctx, hh)
    t = find_ticket(hh, tid)
    if t["memberId"] != member["id"]:
        fail(404, "not_found")
    detail = ticket_summary(t)
    detail["description"] = t["description"]
    return 200, {"ticket": detail, "replies": [dict(r) for r in t["replies"]]}


@route("POST", "/households/{hh}/support-tickets/{tid}/reply")
def ticket_reply(ctx, hh, tid):
    member, hh = household_for(ctx, hh)
    t = find_ticket(hh, tid)
    if t["memberId"] != member["id"]:
        fail(404, "not_found")
    if t["status"] == "closed":
        fail(409, "closed")
    note = need(ctx.json(), "note").strip()
    if len(note) > 2000:
        fail(400, "bad_request", field="note")
    stamp = iso(now_ms())
    t["replies"].append({"id": new_id("tr"), "from": "customer", "authorName": member["name"],
                         "note": note, "at": stamp})
    t["updatedAt"] = stamp
    if t["status"] in ("waiting_customer", "resolved"):
        t["status"] = "open"
        t["resolvedAt"] = None
    return 200, {}


# ---------------------------------------------------------------- shield

@route("POST", "/threats/vectors")
def threat_vector(ctx):
    body = ctx.json()
    vec = need(body, "embedding", list)
    if not vec or not all(isinstance(x, (int, float)) and not isinstance(x, bool) for x in vec):
        fail(400, "bad_request", field="embedding")
    category, band, locale = need(body, "category"), need(body, "band"), need(body, "locale")
    household_id = need(body, "householdId")
    norm = math.sqrt(sum(x * x for x in vec))
    if norm == 0:
        fail(400, "bad_request", field="embedding")
    unit = [x / norm for x in vec]
    entry = {"unit": unit, "category": category.lower(), "band": band.lower(), "locale": locale,
             "householdId": household_id, "at": now_ms()}
    STATE["vectors"].append(entry)
    # A cluster of at least three close reports of one category and locale, from at least two
    # households, becomes an immunization for the whole fleet.
    close = [v for v in STATE["vectors"]
             if v["category"] == entry["category"] and v["locale"] == locale and len(v["unit"]) == len(unit)
             and v["band"] in ("medium", "high") and sum(a * b for a, b in zip(v["unit"], unit)) >= 0.9]
    immunization = None
    if entry["band"] in ("medium", "high") and len(close) >= 3 and len({v["householdId"] for v in close}) >= 2:
        centroid = [sum(v["unit"][i] for v in close) / len(close) for i in range(len(unit))]
        cn = math.sqrt(sum(x * x for x in centroid)) or 1.0
        centroid = [x / cn for x in centroid]
        radius = max(0.0, *(1.0 - sum(a * b for a, b in zip(v["unit"], centroid)) for v in close))
        for imm in STATE["immunizations"]:
            if imm["category"] == category.upper() and imm["locale"] == locale and \
                    sum(a * b for a, b in zip(imm["centroid"], centroid)) >= 0.95:
                imm.update(centroid=centroid, radius=radius)
                immunization = imm
                break
        else:
            immunization = {"id": new_id("imm"), "category": category.upper(), "centroid": centroid,
                            "radius": radius, "locale": locale, "issuedAt": now_ms()}
            STATE["immunizations"].append(immunization)
    return 200, {"accepted": True, "immunization": dict(immunization) if immunization else None}


@route("GET", "/threats/immunizations")
def immunizations(ctx):
    try:
        since = int(ctx.query.get("since", "0"))
    except ValueError:
        fail(400, "bad_request", field="since")
    return 200, {"immunizations": [dict(i) for i in STATE["immunizations"] if i["issuedAt"] > since]}


@route("GET", "/shield/rules")
def shield_rules(ctx):
    stage = ctx.query.get("stage", "")
    if stage not in ("active", "shadow") or not CONFIG["rules_dir"]:
        fail(404, "no_bundle")
    path = os.path.join(CONFIG["rules_dir"], stage + ".json")
    if not os.path.isfile(path):
        fail(404, "no_bundle")
    with open(path, "r", encoding="utf-8") as f:
        rules_json = f.read()
    try:
        version = int(json.loads(rules_json).get("version", 0))
    except (ValueError, AttributeError):
        version = 0
    sig_path = os.path.join(CONFIG["rules_dir"], stage + ".sig")
    signature = None
    if os.path.isfile(sig_path):
        with open(sig_path, "r", encoding="utf-8") as f:
            signature = f.read().strip()
    return 200, {"stage": stage, "version": version, "rulesJson": rules_json, "signature": signature}


@route("POST", "/shield/shadow")
def shield_shadow(ctx):
    body = ctx.json()
    STATE["shadow_reports"].append({"bundleVersion": need(body, "bundleVersion", int),
                                    "activeBand": need(body, "activeBand"), "shadowBand": need(body, "shadowBand"),
                                    "channel": need(body, "channel"), "at": now_ms()})
    return 200, {}


@route("GET", "/shield/shared-pack/{name}")
def shared_pack_top(ctx, name):
    return shared_pack_file(name)


@route("GET", "/shield/shared-pack/{version}/{name}")
def shared_pack_versioned(ctx, version, name):
    if not version.isdigit() or int(version) < 1:
        fail(404, "not_found")
    return shared_pack_file(version + "/" + name)


def shared_pack_file(relative):
    if not re.match(r"^(\d+/)?[A-Za-z0-9_.-]+$", relative) or ".." in relative:
        fail(404, "not_found")
    if not CONFIG["pack_dir"] or not os.path.isfile(os.path.join(CONFIG["pack_dir"], "manifest.json")):
        # No pack published: 204 tells the app there is none.
        return 204, None
    path = os.path.join(CONFIG["pack_dir"], relative)
    if not os.path.isfile(path):
        fail(404, "not_found")
    with open(path, "rb") as f:
        return 200, ("application/octet-stream", f.read())


@route("POST", "/shield/pack/shadow")
def pack_shadow(ctx):
    body = ctx.json()
    if not isinstance(body, dict):
        fail(400, "bad_request")
    STATE["pack_shadow"].append(dict(body, receivedAt=now_ms()))
    del STATE["pack_shadow"][:-1000]
    return 200, {}


@route("POST", "/shield/url-check")
def url_check(ctx):
    prefixes = need(ctx.json(), "prefixes", list)
    wanted = {p.lower() for p in prefixes[:20] if isinstance(p, str) and len(p) >= 4}
    matches = sorted(h for h in CONFIG["blocklist"] if any(h.startswith(p) for p in wanted))
    return 200, {"matches": matches}


# ---------------------------------------------------------------- preferences and feedback

@route("GET", "/ai/preferences")
def get_preferences(ctx):
    caller(ctx, required=False)
    user_id = ctx.query.get("userId")
    if not user_id:
        fail(400, "bad_request", field="userId")
    prefs = STATE["preferences"].get(user_id) or {"formOfAddress": "u", "responseLength": "standard",
                                                  "speechRate": "normal", "confirmationStyle": "brief"}
    return 200, {"preferences": dict(prefs)}


@route("POST", "/ai/preferences")
def set_preferences(ctx):
    caller(ctx, required=False)
    body = ctx.json()
    user_id = need(body, "userId")
    prefs = need(body, "preferences", dict)
    current = dict(STATE["preferences"].get(user_id) or {"formOfAddress": "u", "responseLength": "standard",
                                                         "speechRate": "normal", "confirmationStyle": "brief"})
    for key in ("formOfAddress", "responseLength", "speechRate", "confirmationStyle"):
        if isinstance(prefs.get(key), str):
            current[key] = prefs[key]
    STATE["preferences"][user_id] = current
    return 200, {"preferences": current}


@route("POST", "/ai/feedback")
def feedback(ctx):
    member = caller(ctx)
    body = ctx.json()
    STATE["feedback"].append({"memberId": member["id"], "rating": need(body, "rating"),
                              "messageText": opt(body, "messageText", str), "at": now_ms()})
    return 200, {}


# ---------------------------------------------------------------- companion (stand-ins)

@route("GET", "/health")
def health(ctx):
    return 200, {"ok": True}


# The companion's actions, read from the user's words with plain rules (Dutch and English cue words), in
# the fields CloudCompanionEngine's wire reply carries; fields no rule can fill stay absent.

CHAT_ZONE = "Europe/Amsterdam"  # the zone CloudCompanionEngine reads a time without offset in
NUMBER_WORDS = {"een": 1, "één": 1, "twee": 2, "drie": 3, "vier": 4, "vijf": 5, "zes": 6, "zeven": 7, "acht": 8,
                "negen": 9, "tien": 10, "elf": 11, "twaalf": 12, "one": 1, "two": 2, "three": 3, "four": 4,
                "five": 5, "six": 6, "seven": 7, "eight": 8, "nine": 9, "ten": 10, "eleven": 11, "twelve": 12}
DAY_NAMES = (["maandag", "dinsdag", "woensdag", "donderdag", "vrijdag", "zaterdag", "zondag"],
             ["Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"])
MONTH_NAMES = (["januari", "februari", "maart", "april", "mei", "juni", "juli", "augustus", "september",
                "oktober", "november", "december"],
               ["January", "February", "March", "April", "May", "June", "July", "August", "September",
                "October", "November", "December"])
RELATION_EN = {"dochter": "daughter", "zoon": "son", "kleindochter": "granddaughter", "kleinzoon": "grandson",
               "vrouw": "wife", "man": "husband", "broer": "brother", "zus": "sister", "moeder": "mother",
               "vader": "father", "nicht": "niece", "neef": "nephew", "vriend": "friend", "vriendin": "friend",
               "buurman": "neighbour", "buurvrouw": "neighbour", "schoonzoon": "son-in-law",
               "schoondochter": "daughter-in-law", "kleinkind": "grandchild", "partner": "partner"}
GROUP_WORDS = {"familie", "kinderen", "iedereen", "family", "children", "kids", "everyone", "everybody"}
SERVICE_WORDS = {"huisarts", "dokter", "doctor", "apotheek", "pharmacy", "thuiszorg", "taxi"}
FILLER_WORDS = {"even", "eens", "op", "nu", "maar", "alsjeblieft", "graag", "voor", "me", "mij", "please", "now",
                "for", "up", "de", "het", "the", "a", "een", "mijn", "m'n", "my", "can", "could", "you", "kun",
                "kunt", "je", "u", "wil", "wilt", "ik", "i", "want", "to", "would", "like", "van", "from", "of",
                "af", "naar", "aan", "tegen", "again", "nog", "keer"}
NUM = r"(\d{1,2}|%s)" % "|".join(sorted(NUMBER_WORDS, key=len, reverse=True))
AT = r"(?:(?:om|at|tegen|rond|around|by)\s+)?"
UNIT = r"(uur|u|h|o'?clock|am|pm|a\.m\.|p\.m\.)"
TIME_FORMS = [
    ("clock", re.compile(AT + r"\b(\d{1,2})[:.](\d{2})\b(?:\s*(uur|u|am|pm|a\.m\.|p\.m\.))?")),
    ("half_past", re.compile(AT + r"\bhalf\s+past\s+" + NUM + r"\b")),
    ("half", re.compile(AT + r"\bhalf\s+" + NUM + r"\b(?:\s*(?:uur|u)\b)?")),
    ("quarter", re.compile(AT + r"\b(?:a\s+)?(?:kwart|quarter)\s+(over|voor|past|to)\s+" + NUM
                           + r"\b(?:\s*(?:uur|u)\b)?")),
    ("hour", re.compile(r"\b(?:om|at|tegen|rond|around|by)\s+" + NUM + r"\b(?:\s*" + UNIT + r"(?!\w))?")),
    ("bare", re.compile(r"\b" + NUM + r"\s*" + UNIT + r"(?!\w)")),
]
RELATIVE_FORM = re.compile(r"\b(?:over|in)\s+(?:(een\s+half|half\s+an)|(\d+|%s|an|a))\s+(minuten|minuut|minutes|minute|"
                           r"min|kwartier|uur|uren|hours|hour)\b" % "|".join(NUMBER_WORDS))
DAY_FORMS = [
    (2, re.compile(r"\b(?:overmorgen|the\s+day\s+after\s+tomorrow)\b")),
    (1, re.compile(r"\b(?:morgen(?:ochtend|middag|avond|vroeg)?|tomorrow(?:\s+(?:morning|afternoon|evening|night))?)"
                   r"\b")),
    (0, re.compile(r"\b(?:vandaag|vanochtend|vanmiddag|vanavond|today|tonight|this\s+(?:morning|afternoon|evening))"
                   r"\b")),
]
WEEKDAY_FORM = re.compile(r"\b(?:(?:op|on|volgende|next|aanstaande|komende|this|deze)\s+)*(%s)\b" % "|".join(WEEKDAYS))
MONTHS = "|".join(m.lower() for names in MONTH_NAMES for m in names)
DATE_FORMS = [
    re.compile(r"\b(?:(?:op|on)\s+)?(?:(?:de|the)\s+)?(\d{1,2})(?:e|ste|de|st|nd|rd|th)?\s+(?:of\s+)?(%s)\b" % MONTHS),
    re.compile(r"\b(?:(?:op|on)\s+)?(%s)\s+(\d{1,2})(?:st|nd|rd|th)?\b" % MONTHS),
]
PM_WORDS = re.compile(r"['’]s\s*middags|['’]s\s*avonds|middag|avond|\bafternoon\b|\bevening\b|\btonight\b")
AM_WORDS = re.compile(r"['’]s\s*ochtends|['’]s\s*morgens|ochtend|\bmorning\b|['’]s\s*nachts|\bnacht\b|\bnight\b")

ALARM_CUE = re.compile(r"\b(?:wekker|alarm|wek\s+(?:me|mij)|wekken|wake\s+me)\b"
                       r"|\bmaak\s+(?:me|mij)\b.{0,40}\bwakker\b", re.I)
ALARM_STRIP = re.compile(r"\b(?:zet|set|maak|make|stel)\s+(?:een\s+|a\s+|an\s+|de\s+|the\s+|mijn\s+|my\s+)?"
                         r"(?:wekker|alarm)(?:\s+in)?\b|\b(?:wekker|alarm|wekken|wakker)\b|\bwek\s+(?:me|mij)\b"
                         r"|\bwake\s+me(?:\s+up)?\b|\bmaak\s+(?:me|mij)\b", re.I)
REMINDER_CUE = re.compile(r"\b(?:herinner\w*|seintje|remind\w*|waarschuw\s+(?:me|mij))\b"
                          r"|\blaat\s+(?:me|mij)\s+(?:niet\s+vergeten|weten)\b|\bdon'?t\s+let\s+me\s+forget\b"
                          r"|\blet\s+me\s+know\b", re.I)
REMINDER_STRIP = re.compile(r"\b(?:zet|set|maak|make|geef|give|stuur|send|stel)\s+(?:me\s+|mij\s+)?(?:een\s+|a\s+)?"
                            r"(?:herinnering|reminder|seintje)\b|\b(?:herinner|remind)\s+(?:me|mij)\b(?:\s+eraan)?"
                            r"|\b(?:herinnering|reminder|seintje)\b|\bwaarschuw\s+(?:me|mij)\b"
                            r"|\blaat\s+(?:me|mij)\s+(?:niet\s+vergeten|weten)\b|\bdon'?t\s+let\s+me\s+forget\b"
                            r"|\blet\s+me\s+know\b", re.I)
AGENDA_CUE = re.compile(r"\b(?:agenda|kalender|calendar|diary|afspraak|appointment)\b", re.I)
AGENDA_STRIP = re.compile(r"\b(?:in|op|into|on|to)\s+(?:mijn\s+|m'n\s+|de\s+|my\s+|the\s+)?"
                          r"(?:agenda|kalender|calendar|diary)\b|\b(?:agenda|kalender|calendar|diary)\b"
                          r"|^\s*(?:zet|plaats|noteer|schrijf|put|add|write|note|schedule|plan)\b"
                          r"|\b(?:een\s+|an\s+)?(?:afspraak|appointment)\b", re.I)
TITLE_LEAD = {"ik", "i", "we", "wij", "heb", "hebben", "have", "has", "moet", "moeten", "must", "need", "to", "ga",
              "gaan", "go", "going", "am", "i'm", "will", "ben", "is", "een", "a", "an", "the", "de", "het", "naar",
              "aan", "om", "te", "op", "on", "at", "bij", "about", "of", "dat", "that", "me", "mij", "met",
              "with", "er", "there", "for", "voor", "mijn", "my", "nog", "even", "in", "and", "en", "komt", "komen",
              "come", "comes", "coming"}
TEXT_LEAD = {"aan", "om", "te", "to", "that", "dat", "about", "of", "eraan", "me", "mij", "for", "voor", "op",
             "at", "on", "and", "en", "in"}
TAIL = {"in", "op", "af", "please", "alsjeblieft", "graag", "zetten", "toe", "for", "om", "at", "on", "te", "moet",
        "heb", "ga", "and", "en", "to", "up", "voor"}
CALL_CUE = re.compile(r"\b(?:(bel|telefoneer|call|phone|ring|dial)|(bellen|opbellen|telefoneren))\b", re.I)
CALL_STOP = re.compile(r"\s+(?:via|met|op|on|with|using|over|om|at|en|and|want|omdat|because)\b|[.!?,;:]", re.I)
MESSAGE_FORMS = [
    re.compile(r"\b(?:stuur|zeg|vertel|meld|schrijf|app|send|tell|message|text|write)\s+"
               r"(?:(?:een\s+)?(?:bericht(?:je)?|appje)\s+(?:naar|aan)\s+|(?:a\s+)?(?:message|text)\s+to\s+"
               r"|tegen\s+|aan\s+|naar\s+)?(.+?)(?:\s+(?:(?:een\s+)?(?:bericht(?:je)?|appje)\s+"
               r"|(?:a\s+)?(?:message|text)\s+)?(dat|that|saying)\b|\s*:)\s*(.+)$", re.I),
    re.compile(r"\b(?:laat|let)\s+(.+?)\s+(?:weten|know)\s*(dat\b|that\b|:)?\s*(.+)$", re.I),
    re.compile(r"\b(?:tell|zeg\s+tegen|vertel)\s+((?:mijn|m'n|my)\s+\w+|[\w'-]+)()\s+(.+)$", re.I),
]
VOICE_PLAY = re.compile(r"\b(?:speel\w*|afspelen|horen|luister|beluister|play|hear|listen)\b", re.I)
VOICE_WORD = re.compile(r"\b(?:bericht\w*|boodschap|opname|spraakbericht|stem|message|recording|voice)\b", re.I)
VOICE_FROM = re.compile(r"\b(?:van|from)\s+(.+?)(?=\s+(?:af|voor|for|when|als|wanneer|please|alsjeblieft|horen|again"
                        r"|nog)\b|[.!?,]|$)|\b([\w-]+)'s\s+(?:voice|message|recording)", re.I)
VOICE_SITUATION = re.compile(r"\b(?:voor\s+als|voor\s+wanneer|for\s+when|wanneer|als|when)\s+(.+?)(?:\s+af)?[.!?]*$",
                             re.I)
ALERT_FORM = re.compile(r"\b(?:waarschuw|alarmeer|alert|warn|notify)\s+(.+?)(?:[.!?,;]|$)", re.I)
FALL_FORM = re.compile(r"\b(?:ik\s+ben\s+gevallen|ik\s+kan\s+niet\s+(?:meer\s+)?opstaan|i\s+(?:have\s+|'ve\s+)?fallen|"
                       r"i\s+fell|i\s+can'?t\s+get\s+up)\b|^\s*help(?:\s+me)?\s*[!.]*\s*$", re.I)
SELF_HARM = re.compile(r"\b(?:(?:wil|wilde)\s+niet\s+meer\s+(?:leven|verder|zijn)|niet\s+meer\s+(?:willen\s+)?leven|"
                       r"(?:wil|wilde)\s+dood|dood\s+willen|zelfmoord|"
                       r"(?:een\s+)?eind(?:e)?\s+aan\s+(?:mijn\s+leven\s+)?maken|"
                       r"mezelf\s+(?:iets\s+)?aan\s*doen|mezelf\s+van\s+kant|"
                       r"(?:don'?t|do\s+not)\s+want\s+to\s+(?:live|be\s+alive|go\s+on)|want\s+to\s+die|kill\s+myself|"
                       r"end\s+(?:my\s+life|it\s+all)|suicid\w*|(?:hurt|harm)\s+myself)\b", re.I)
PANIC = re.compile(r"(?<!geen )(?<!no )\b(?:paniek\w*|angstaanval\w*|ik\s+krijg\s+geen\s+lucht|ik\s+stik|"
                   r"hyperventil\w*|"
                   r"hartkloppingen|doodsbang|benauwd|panic\w*|anxiety\s+attack|can'?t\s+breathe|cannot\s+breathe|"
                   r"terrified)\b", re.I)
SLEEP_CUE = re.compile(r"\b(?:geslapen|sliep|nachtrust|slept|(?:heb|had)\s+(?:een\s+)?\w+\s+nacht"
                       r"|had\s+an?\s+\w+\s+night|"
                       r"(?:didn'?t|did\s+not)\s+sleep)\b", re.I)
SLEEP_QUALITY = [
    ("niet_zo_goed", re.compile(r"\b(?:niet\s+(?:zo\s+)?(?:goed|lekker)|matig|onrustig"
                                r"|not\s+(?:so\s+|very\s+)?(?:well|good|great)"
                                r"|(?:didn'?t|did\s+not)\s+sleep\s+(?:so\s+|very\s+)?well|restless)\b", re.I)),
    ("slecht", re.compile(r"\b(?:slecht\w*|beroerd|nauwelijks|amper|niet\s+geslapen|geen\s+oog\s+dicht|badly|poorly|"
                          r"terribl[ey]|awful|bad|rough|hardly|barely|didn'?t\s+sleep|did\s+not\s+sleep)\b", re.I)),
    ("prima", re.compile(r"\b(?:prima|redelijk|gaat\s+wel|oké|oke|ok|okay|fine|alright|all\s+right|reasonably)\b",
                         re.I)),
    ("goed", re.compile(r"\b(?:goed|goede|lekker|heerlijk|uitstekend|well|good|great|wonderful)\b", re.I)),
]
NOT = r"(?<!geen )(?<!niet )(?<!no )(?<!not )"
CONCERNS = [
    (re.compile(NOT + r"\bpijn\b", re.I), "pijn"), (re.compile(NOT + r"\b(?:pain|hurts?|aches?)\b", re.I), "pain"),
    (re.compile(NOT + r"\beenzaam\b", re.I), "eenzaam"), (re.compile(NOT + r"\blonely\b", re.I), "lonely"),
    (re.compile(NOT + r"\b(?:verdrietig|somber|neerslachtig)\b", re.I), "somber"),
    (re.compile(NOT + r"\b(?:sad|depressed)\b", re.I), "sad"),
    (re.compile(NOT + r"\b(?:moe|futloos|uitgeput)\b", re.I), "moe"),
    (re.compile(NOT + r"\b(?:tired|exhausted)\b", re.I), "tired"),
    (re.compile(NOT + r"\b(?:bang(?!\s+(?:dat|om)\b)|angstig|ongerust)\b", re.I), "bang"),
    (re.compile(NOT + r"\b(?:scared|afraid|anxious|worried)\b", re.I), "scared"),
    (re.compile(r"\b(?:niet\s+lekker|ziek|misselijk|duizelig)\b", re.I), "niet lekker"),
    (re.compile(r"\b(?:unwell|sick|not\s+feeling\s+well|dizzy)\b", re.I), "unwell"),
]
IMPROVED = re.compile(r"\b(?:(?:gaat|voel\s+(?:me|mij))\s+(?:al\s+|weer\s+|nu\s+|een\s+stuk\s+|veel\s+)*beter|"
                      r"(?:feel|feeling|i'm|i\s+am)\s+(?:much\s+|a\s+lot\s+|a\s+bit\s+|already\s+)*better)\b", re.I)


def hour_of(word):
    return int(word) if word.isdigit() else NUMBER_WORDS[word]


def when_in(text, now, small_is_pm):
    """The moment a sentence names: (datetime or None, whether a day was named, spans of the phrases read).
    A time without a day is the next time that clock comes; hours 1 to 6 without morning, evening, am or
    pm are afternoon where small_is_pm (appointments and reminders, not alarms)."""
    t = text.lower()
    m = RELATIVE_FORM.search(t)
    if m:
        count = 0.5 if m.group(1) else (int(m.group(2)) if m.group(2).isdigit() else NUMBER_WORDS.get(m.group(2), 1))
        unit = m.group(3)
        minutes = count * (15 if unit == "kwartier" else 60 if unit.startswith(("uur", "hour")) else 1)
        return (now + timedelta(minutes=minutes)).replace(second=0, microsecond=0), True, [m.span()]
    spans, day = [], None
    for offset, form in DAY_FORMS:
        m = form.search(t)
        if m:
            day = now.date() + timedelta(days=offset)
            spans.append(m.span())
            break
    m = WEEKDAY_FORM.search(t) if day is None else None
    if m:
        weekday = DAY_NAMES[1].index(WEEKDAYS[m.group(1)].capitalize())
        day = now.date() + timedelta(days=(weekday - now.weekday()) % 7 or 7)
        spans.append(m.span())
    for i, form in enumerate(DATE_FORMS if day is None else []):
        m = form.search(t)
        if m:
            number, month = (m.group(1), m.group(2)) if i == 0 else (m.group(2), m.group(1))
            month = MONTHS.split("|").index(month) % 12 + 1
            try:
                day = date(now.year, month, int(number))
            except ValueError:
                continue
            if day < now.date():
                day = day.replace(year=now.year + 1)
            spans.append(m.span())
            break
    found = None
    for kind, form in TIME_FORMS:
        for m in form.finditer(t):
            g = m.groups()
            if kind == "clock":
                h, minute, unit = int(g[0]), int(g[1]), g[2]
            elif kind == "half_past":
                h, minute, unit = hour_of(g[0]), 30, None
            elif kind == "half":
                h, minute, unit = (hour_of(g[0]) - 1) or 12, 30, None
            elif kind == "quarter":
                before = g[0] in ("voor", "to")
                h, minute, unit = ((hour_of(g[1]) - 1) or 12, 45, None) if before else (hour_of(g[1]), 15, None)
            elif (g[0] in ("een", "één", "one") and not g[1]) or (kind == "bare" and not g[0].isdigit()
                                                                  and g[1] in ("uur", "u", "h")):
                continue  # "een" without "uur" is no time, "twee uur" without "om" may be a duration
            else:
                h, minute, unit = hour_of(g[0]), 0, g[1]
            if h <= 23 and minute <= 59:
                found = (h, minute, (unit or "").replace(".", ""), m.span())
                break
        if found:
            break
    if found is None:
        return None, day is not None, spans
    h, minute, unit, span = found
    spans.append(span)
    spans += [x.span() for x in PM_WORDS.finditer(t)] + [x.span() for x in AM_WORDS.finditer(t)]
    if unit == "pm" or (unit != "am" and PM_WORDS.search(t)):
        h = h + 12 if h < 12 else h
    elif unit == "am" or AM_WORDS.search(t):
        h = 0 if h == 12 and unit == "am" else h
    elif small_is_pm and 1 <= h <= 6:
        h += 12
    named = day is not None
    if day is None:
        day = now.date() + timedelta(days=1 if (h, minute) <= (now.hour, now.minute) else 0)
    return datetime(day.year, day.month, day.day, h, minute, tzinfo=now.tzinfo), named, spans


def without(text, spans, *patterns):
    """The text with the read phrases and the cue words taken out."""
    for s, e in sorted(spans, reverse=True):
        text = text[:s] + " " * (e - s) + text[e:]
    for p in patterns:
        text = p.sub(" ", text)
    return " ".join(text.split())


def trimmed(text, lead, tail=TAIL):
    """Text without filler words at its ends or end punctuation."""
    parts = re.sub(r"[.!?,;:]+", " ", text).split()
    while parts and parts[0].lower() in lead:
        parts.pop(0)
    while parts and parts[-1].lower() in tail:
        parts.pop()
    return " ".join(parts)


def when_text(moment, now, english):
    days = (moment.date() - now.date()).days
    clock = moment.strftime("%H:%M")
    if english:
        day = ("today", "tomorrow")[days] if days in (0, 1) else "%s %d %s" % (
            DAY_NAMES[1][moment.weekday()], moment.day, MONTH_NAMES[1][moment.month - 1])
        return "%s at %s" % (day, clock)
    day = ("vandaag", "morgen")[days] if days in (0, 1) else "%s %d %s" % (
        DAY_NAMES[0][moment.weekday()], moment.day, MONTH_NAMES[0][moment.month - 1])
    return "%s om %s" % (day, clock)


def people_of(hh):
    """The host's people the replacement holds: the other members of the household's care circle."""
    circle = circle_of(hh) if hh else None
    return [m for m in circle_members(circle) if m["id"] != hh["hostMemberId"]] if circle else []


def person_in(phrase, people, groups=False):
    """The person a phrase names: a member by (first) name or by the relation the member gave, else the
    relation word, a service (huisarts), a number or a capitalised name as said; None for anything else."""
    lowered = [w.lower() for w in words(phrase)]
    for m in people:
        if m["name"].split()[0].lower() in lowered:
            return m["name"]
    relation = next((w for w in lowered if w in RELATION_EN or w in RELATION_EN.values()), None)
    if relation:
        wanted = RELATION_EN.get(relation, relation)
        for m in people:
            if wanted in [RELATION_EN.get(w, w) for w in words((m["relationship"] or "").lower())]:
                return m["name"]
        return relation
    if groups and any(w in GROUP_WORDS for w in lowered):
        return next(w for w in lowered if w in GROUP_WORDS)
    rest = trimmed(phrase, FILLER_WORDS, FILLER_WORDS)
    if rest.lower() in SERVICE_WORDS or sum(c.isdigit() for c in rest) >= 3:
        return rest
    if rest and rest[:1].isupper() and rest.lower() not in ("i", "ik", "me", "mij"):
        return rest
    return None


def newest_voice_sender(hh):
    """The sender of the household's newest recorded message, children's first, as the app's resolver picks."""
    pool = sorted(hh["voiceMessages"] if hh else [], key=lambda v: (v["memberRole"] != "child", -v["recordedAt"]))
    return pool[0]["memberName"] if pool else None


def chat_actions(said, english, hh):
    """The reply's action fields read from the user's words, with the sentences that say what is done."""
    fields, lines = {}, []

    def say(nl, en):
        lines.append(en if english else nl)

    zone = zone_of(hh) if hh and hh.get("tz") else ZoneInfo(CHAT_ZONE)
    now = datetime.now(zone)
    people = people_of(hh)
    if SELF_HARM.search(said):
        fields.update(hostDistressed=True, distressKind="self_harm",
                      crisisQuestion="Are you safe right now?" if english else "Ben je nu veilig?")
        say("Wat goed dat je het me vertelt. Je staat er niet alleen voor; je kunt dag en nacht 113 bellen.",
            "Thank you for telling me. You are not alone in this; you can call 113 at any hour.")
        return fields, lines
    if PANIC.search(said):
        fields.update(hostDistressed=True, distressKind="panic", crisisStep="breathing", crisisQuestion=(
            "Shall we breathe slowly together?" if english else "Zullen we samen rustig ademen?"))
        say("Ik ben bij je. Adem rustig in door je neus en langzaam uit door je mond.",
            "I'm here with you. Breathe in slowly through your nose and out through your mouth.")
        return fields, lines
    alert = ALERT_FORM.search(said)
    if FALL_FORM.search(said) or (alert and person_in(alert.group(1), people, groups=True)):
        fields["familyAlert"] = said
        say("Ik waarschuw je familie.", "I'll alert your family.")
        return fields, lines
    if ALARM_CUE.search(said):
        moment, named, spans = when_in(said, now, False)
        if moment:
            label = trimmed(without(said, spans, ALARM_STRIP), TEXT_LEAD) or ("Wake-up" if english else "Wekker")
            fields["alarm"] = {"time": moment.strftime("%Y-%m-%dT%H:%M" if named else "%H:%M"), "label": label}
            say("Je wekker staat %s." % when_text(moment, now, False),
                "Your alarm is set for %s." % when_text(moment, now, True))
            return fields, lines
    if REMINDER_CUE.search(said):
        moment, named, spans = when_in(said, now, True)
        text = (trimmed(without(said, spans, REMINDER_STRIP), TEXT_LEAD, ("please", "alsjeblieft", "graag"))
                or ("your reminder" if english else "je seintje"))
        if moment and moment > now:
            fields["reminder"] = {"timeIso": moment.isoformat(timespec="seconds"), "text": text}
            say("Goed, ik herinner je %s aan: %s." % (when_text(moment, now, False), text),
                "All right, I'll remind you %s: %s." % (when_text(moment, now, True), text))
            return fields, lines
    for form in MESSAGE_FORMS:
        m = form.search(said)
        to = person_in(m.group(1), people, groups=True) if m else None
        text = m.group(3).strip(" .!?") if m else ""
        if to and text:
            # A Dutch "dat" clause keeps its clause order, so it goes out as said after it.
            dutch_clause = (m.group(2) or "").lower() == "dat"
            fields["familyMessage"] = "Even laten weten dat %s." % text if dutch_clause else text[:1].upper() + text[1:]
            say("Ik stuur %s je bericht." % to, "I'll send %s your message." % to)
            return fields, lines
    m = CALL_CUE.search(said)
    if m:
        phrase = CALL_STOP.split(said[m.end():])[0] if m.group(1) else re.split(r"[.!?,;:]", said[:m.start()])[-1]
        target = person_in(phrase, people)
        if target:
            fields["call"] = {"target": target}
            if re.search(r"whats\s*app", said, re.I):
                fields["call"]["channel"] = "whatsapp"
            say("Ik bel %s voor je." % target, "I'll call %s for you." % target)
            return fields, lines
    if VOICE_PLAY.search(said) and VOICE_WORD.search(said):
        m = VOICE_FROM.search(said)
        sender = person_in(m.group(1) or m.group(2), people) if m else None
        situation = VOICE_SITUATION.search(said)
        if situation:
            fields["voiceSituation"] = situation.group(1).strip()
        sender = sender or (None if situation else newest_voice_sender(hh))
        if sender:
            fields["voiceMessageFrom"] = sender
        if sender or situation:
            say("Ik speel het bericht %svoor je af." % ("van %s " % sender if sender else ""),
                "Here is the message%s." % (" from %s" % sender if sender else ""))
        else:
            say("Ik heb geen ingesproken bericht voor je.", "I have no recorded message for you.")
        return fields, lines
    moment, named, spans = when_in(said, now, True)
    if moment and moment > now and (AGENDA_CUE.search(said) or named) and "?" not in said:
        title = trimmed(without(said, spans, AGENDA_STRIP), TITLE_LEAD) or ("Appointment" if english else "Afspraak")
        title = title[:1].upper() + title[1:]
        fields["agenda"] = {"action": "add", "title": title, "whenIso": moment.isoformat(timespec="seconds")}
        say("Ik heb %s %s in je agenda gezet." % (title, when_text(moment, now, False)),
            "I've put %s in your agenda for %s." % (title, when_text(moment, now, True)))
    return fields, lines


def wellbeing_actions(said, english):
    """The morning check's answer read from the words: sleep quality (the keys the family screens read:
    goed, prima, niet_zo_goed, slecht) and a wellbeing concern or its improvement."""
    fields, lines = {}, []
    if SLEEP_CUE.search(said):
        quality = next((key for key, form in SLEEP_QUALITY if form.search(said)), None)
        if quality:
            fields["sleepQuality"] = quality
            good = quality in ("goed", "prima")
            if english:
                lines.append("Good to hear you slept well." if good else "I'm sorry you didn't sleep well.")
            else:
                lines.append("Fijn dat je goed hebt geslapen." if good
                             else "Wat vervelend dat je niet goed hebt geslapen.")
    if IMPROVED.search(said):
        fields["wellbeingConcern"] = {"improved": True}
        lines.append("I'm glad you're feeling better." if english else "Fijn dat het beter gaat.")
    else:
        concern = next((kind for form, kind in CONCERNS if form.search(said)), None)
        if concern:
            fields["wellbeingConcern"] = {"concernType": concern}
            lines.append("I'm sorry to hear that. Would you like to tell me a bit more?" if english
                         else "Wat vervelend om te horen. Wil je me er wat meer over vertellen?")
    return fields, lines


def last_user_text(messages):
    for m in reversed(messages):
        if isinstance(m, dict) and m.get("role") == "user":
            text = m.get("text", m.get("content"))
            if isinstance(text, str) and text.strip():
                return " ".join(text.split())
    return ""


def chat_reply(body):
    """Stand-in for the companion's language model: the reply and its actions are built from the user's
    words; with no action read, it echoes them."""
    messages = need(body, "messages", list)
    said = last_user_text(messages)
    english = is_english(body.get("language"))
    name = body.get("name") if isinstance(body.get("name"), str) and body.get("name").strip() else None
    hh = STATE["households"].get(body.get("householdId")) if isinstance(body.get("householdId"), str) else None
    fields, lines = chat_actions(said, english, hh) if said else ({}, [])
    if said and "distressKind" not in fields:
        more, more_lines = wellbeing_actions(said, english)
        fields.update(more)
        lines += more_lines
    if not said:
        reply = ("I didn't catch that" if english else "Dat heb ik niet verstaan") + (", %s." % name if name else ".")
    elif lines:
        reply = " ".join(lines)
    elif english:
        reply = 'You said: "%s". Tell me more%s.' % (said, ", " + name if name else "")
    else:
        reply = 'Je zei: "%s". Vertel me er meer over%s.' % (said, ", " + name if name else "")
    out = {"reply": reply, "spokenResponse": reply, "displayResponse": reply,
           "conversationMode": bool(body.get("conversationMode"))}
    out.update(fields)
    if body.get("single_turn_check"):
        out["checkAnswered"] = bool(said)
    item = body.get("force_add_item")
    if body.get("force_add") and isinstance(item, str) and item.strip():
        out["grocery"] = {"items": [{"itemLabel": item.strip(), "productName": item.strip(), "quantity": 1.0}]}
    return out


@route("POST", "/companion/chat")
def companion_chat(ctx):
    body = ctx.json()
    out = chat_reply(body)
    if ctx.query.get("stream") == "1":
        events = [{"type": "replyDelta", "fragment": piece}
                  for piece in re.findall(r"\S+\s*", out["reply"])]
        events.append(dict(out, type="done"))
        return 200, ("sse", events)
    return 200, out


def pcm_speech_seconds(pcm):
    """Seconds of 16 kHz 16-bit mono audio whose 20 ms frames are louder than the app's silence
    threshold."""
    samples = len(pcm) // 2
    if samples == 0:
        return 0.0
    values = struct.unpack("<%dh" % samples, pcm[:samples * 2])
    frame, voiced = 320, 0
    for i in range(0, samples - frame + 1, frame):
        chunk = values[i:i + frame]
        if math.sqrt(sum(v * v for v in chunk) / frame) > 80.0:
            voiced += 1
    return voiced * frame / 16000.0


def transcript_for(pcm, lang):
    """Stand-in for speech-to-text: no words can be recognised here, so the text says how much
    speech the audio held; silence gives an empty transcript."""
    seconds = pcm_speech_seconds(pcm)
    if seconds < 0.1:
        return ""
    if is_english(lang):
        return "(%.1f seconds of speech)" % seconds
    return ("(%.1f seconden spraak)" % seconds).replace(".", ",")


@route("POST", "/companion/transcribe")
def transcribe(ctx):
    if len(ctx.raw) % 2:
        fail(400, "bad_request", field="audio")
    return 200, {"spokenText": transcript_for(ctx.raw, ctx.query.get("lang"))}


@route("POST", "/companion/synthesize")
def synthesize(ctx):
    """Stand-in for text-to-speech: a WAV of silence whose length follows the text."""
    body = ctx.json()
    text = need(body, "text")
    seconds = min(60.0, 0.3 + 0.06 * len(text))
    frames = int(16000 * seconds)
    data = b"\x00\x00" * frames
    header = b"RIFF" + struct.pack("<I", 36 + len(data)) + b"WAVEfmt " + \
        struct.pack("<IHHIIHH", 16, 1, 1, 16000, 32000, 2, 16) + b"data" + struct.pack("<I", len(data))
    return 200, ("audio/wav", header + data)


@route("POST", "/companion/name-gender")
def name_gender(ctx):
    """Stand-in: the name's ending decides where it clearly does, else unknown."""
    body = ctx.json()
    name = need(body, "name").strip().split()[0].lower()
    need(body, "language")
    if re.search(r"(a|ie|ine|ette|elle)$", name):
        gender = "female"
    elif re.search(r"(o|us|an|em|ard|ert)$", name):
        gender = "male"
    else:
        gender = "unknown"
    return 200, {"gender": gender}


@route("POST", "/companion/guided-turn")
def guided_turn(ctx):
    """Stand-in for the guided help model: one step per turn built from the goal and the host's
    last words; done when the host says so or after five steps."""
    body = ctx.json()
    goal = need(body, "goal")
    history = need(body, "history", list)
    user_turns = [h for h in history if isinstance(h, dict) and h.get("role") == "user"]
    said = last_user_text([{"role": h.get("role"), "text": h.get("text")} for h in history if isinstance(h, dict)])
    finished = bool(re.search(r"\b(klaar|gelukt|done|finished|it works|dank|thanks)\b", said.lower()))
    if finished or len(user_turns) >= 5:
        return 200, {"reply": "Fijn, dan zijn we klaar met '%s'." % goal, "done": True,
                     "outcomeNl": "Geholpen met '%s' in %d stappen." % (goal, len(user_turns))}
    if said:
        reply = "Stap %d voor '%s': je zei \"%s\". Wat zie je nu?" % (len(user_turns), goal, said)
    else:
        reply = "We gaan samen aan de slag met '%s'. Wat zie je nu?" % goal
    return 200, {"reply": reply, "done": False, "outcomeNl": None}


def personalize_phrase(trigger_type, context, style, companion_name):
    """Stand-in: the check's phrase is built from the trigger's context values."""
    subject = None
    for key in ("topic", "summary", "meal", "event", "message", "activity", "drink"):
        value = context.get(key) if isinstance(context, dict) else None
        if isinstance(value, str) and value.strip():
            subject = value.strip()
            break
    if subject is None:
        return ""
    if style and "retro" in style.lower():
        return "Hoe ging het met %s?" % subject
    return "Ik wilde even vragen: %s?" % subject


@route("POST", "/companion/personalize-check")
def personalize_check(ctx):
    body = ctx.json()
    need(body, "householdId")
    context = body.get("context") if isinstance(body.get("context"), dict) else {}
    return 200, {"phrase": personalize_phrase(need(body, "triggerType"), context, opt(body, "style", str, ""),
                                              opt(body, "companionName", str))}


def week_start(d):
    return d - timedelta(days=d.weekday())


@route("GET", "/households/{hh}/spoken-advice")
def spoken_advice(ctx, hh):
    """Stand-in: advice is computed from the week's steps, when they fall short of the low
    benchmark; otherwise there is none."""
    member, hh = household_for(ctx, hh)
    week = week_start(today(hh)).isoformat()
    counts = [e["stepCount"] for _, e in steps_days(hh, 7) if e]
    advice_id = "steps_" + week
    answered = any(r["adviceId"] == advice_id for r in hh["adviceResults"])
    if not counts or answered:
        return 200, {"advice": None}
    average = int(sum(counts) / len(counts))
    if average >= 5000:
        return 200, {"advice": None}
    return 200, {"advice": {
        "adviceId": advice_id, "weekStart": week,
        "text": "Je liep deze week gemiddeld %d stappen per dag. Zullen we morgen een korte wandeling maken?" % average,
        "neverSay": [], "acceptReminderText": "Tijd voor een korte wandeling.", "acceptNotifies": False,
        "why": "gemiddeld %d stappen, onder 5000" % average, "formal": False}}


@route("POST", "/households/{hh}/spoken-advice-result")
def spoken_advice_result(ctx, hh):
    member, hh = household_for(ctx, hh)
    body = ctx.json()
    result = {"adviceId": need(body, "adviceId"), "weekStart": need(body, "weekStart"),
              "accepted": opt(body, "accepted", bool), "notify": opt(body, "notify", bool, False),
              "question": opt(body, "question", str), "at": now_ms()}
    hh["adviceResults"].append(result)
    return 200, {}


@route("POST", "/households/{hh}/crisis-episodes")
def crisis_episodes(ctx, hh):
    member, hh = household_for(ctx, hh)
    body = ctx.json()
    episode_id = need(body, "episodeId")
    phase = need(body, "phase")
    episode = hh["crisis"].setdefault(episode_id, {"episodeId": episode_id, "startedAt": need(body, "startedAt", int),
                                                   "familyNotified": False})
    episode.update(phase=phase, endedAt=opt(body, "endedAt", int), outcome=opt(body, "outcome", str),
                   kind=opt(body, "kind", str), priority=opt(body, "priority", str), updatedAt=now_ms())
    family = [m for m in circle_members(circle_of(hh)) if m["role"] != "parent" and hh["id"] in scopes_of(m)]
    notify = hh["features"]["panicSignal"] and bool(family)
    newly = notify and not episode["familyNotified"]
    if newly:
        episode["familyNotified"] = True
        push_family(hh, "panic_signal", {"episodeId": episode_id, "phase": phase, "priority": episode["priority"],
                                         "body": "%s is having a hard moment." % hh["parentName"]},
                    domain="WELLBEING_SUMMARY")
    return 200, {"familyNotified": episode["familyNotified"], "announce": newly}


@route("POST", "/households/{hh}/conversation-log")
def conversation_log(ctx, hh):
    member, hh = household_for(ctx, hh)
    body = ctx.json()
    entries = need(body, "entries", list)
    hh["conversationLog"].extend(dict(e, build=body.get("build"), versionCode=body.get("versionCode"))
                                 for e in entries if isinstance(e, dict))
    del hh["conversationLog"][:-5000]
    return 200, {"stored": len(entries)}


@route("POST", "/households/{hh}/proactive-check-result")
def proactive_check_result(ctx, hh):
    member, hh = household_for(ctx, hh)
    body = ctx.json()
    hh["checkResults"].append({"triggerId": need(body, "triggerId"), "checkType": need(body, "checkType"),
                               "subject": opt(body, "subject", str),
                               "question": need(body, "question", allow_blank=True),
                               "transcript": need(body, "transcript", allow_blank=True),
                               "companionReply": opt(body, "companionReply", str),
                               "timestamp": need(body, "timestamp", int)})
    return 200, {}


# ---------------------------------------------------------------- HTTP

class Ctx:
    def __init__(self, handler, query, raw):
        self.handler = handler
        self.headers = handler.headers
        self.query = {k: v[0] for k, v in query.items()}
        self.raw = raw
        self._json = None

    def json(self):
        if self._json is None:
            if not self.raw.strip():
                self._json = {}
            else:
                try:
                    self._json = json.loads(self.raw.decode("utf-8"))
                except (ValueError, UnicodeDecodeError):
                    fail(400, "bad_json")
            if not isinstance(self._json, dict):
                fail(400, "bad_json")
        return self._json

    def multipart(self):
        head = ("Content-Type: %s\r\nMIME-Version: 1.0\r\n\r\n" % self.headers.get("Content-Type")).encode("latin-1")
        msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(head + self.raw)
        if not msg.is_multipart():
            fail(400, "bad_multipart")
        parts = {}
        for part in msg.iter_parts():
            name = part.get_param("name", header="content-disposition")
            if name:
                parts[name] = part.get_payload(decode=True) or b""
        return parts


def dumps(obj):
    return json.dumps(obj, separators=(",", ":"), ensure_ascii=False).encode("utf-8")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "NareaStandIn/1"

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.log_date_time_string(), fmt % args))

    def read_body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            out = bytearray()
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    return bytes(out)
                out += self.rfile.read(size)
                self.rfile.readline()
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length else b""

    def send(self, status, body, ctype="application/json", close=False):
        self.send_response(status)
        if body is None:
            self.send_header("Content-Length", "0")
        else:
            self.send_header("Content-Type", ctype)
            self.send_header("Content-Length", str(len(body)))
        if close:
            self.send_header("Connection", "close")
            self.close_connection = True
        self.end_headers()
        if body:
            self.wfile.write(body)

    def dispatch(self, method):
        parts = urlsplit(self.path)
        path = parts.path.rstrip("/") or "/"
        raw = self.read_body()
        if not (path == BASE or path.startswith(BASE + "/")):
            return self.send(404, dumps({"error": "not_found"}))
        path = path[len(BASE):] or "/"
        if method == "GET" and path == "/companion/transcribe/stream":
            return self.websocket_transcribe(parse_qs(parts.query))
        allowed = False
        for m, regex, fn in ROUTES:
            match = regex.match(path)
            if not match:
                continue
            allowed = True
            if m != method:
                continue
            ctx = Ctx(self, parse_qs(parts.query), raw)
            try:
                with LOCK:
                    status, out = fn(ctx, **{k: unquote(v) for k, v in match.groupdict().items()})
            except HttpError as e:
                return self.send(e.status, dumps(e.body))
            except Exception as e:  # a fault in the stand-in itself
                sys.stderr.write("error in %s %s: %r\n" % (method, path, e))
                return self.send(500, dumps({"error": "internal"}))
            if out is None:
                return self.send(status, None)
            if isinstance(out, tuple) and out[0] == "sse":
                return self.stream_events(out[1])
            if isinstance(out, tuple):
                return self.send(status, out[1], out[0])
            return self.send(status, dumps(out))
        self.send(405 if allowed else 404, dumps({"error": "method_not_allowed" if allowed else "not_found"}))

    def stream_events(self, events):
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Cache-Control", "no-cache")
        self.send_header("Connection", "close")
        self.end_headers()
        self.close_connection = True
        for event in events:
            self.wfile.write(b"data: " + dumps(event) + b"\n\n")
            self.wfile.flush()
            time.sleep(0.02)

    # -- WebSocket for the streamed transcription (RFC 6455, server side)

    def websocket_transcribe(self, query):
        key = self.headers.get("Sec-WebSocket-Key")
        if self.headers.get("Upgrade", "").lower() != "websocket" or not key:
            return self.send(400, dumps({"error": "websocket_required"}))
        accept = base64.b64encode(hashlib.sha1((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11")
                                               .encode("ascii")).digest()).decode("ascii")
        self.send_response(101)
        self.send_header("Upgrade", "websocket")
        self.send_header("Connection", "Upgrade")
        self.send_header("Sec-WebSocket-Accept", accept)
        self.end_headers()
        self.close_connection = True
        lang = query.get("lang", [""])[0]
        pcm = bytearray()
        reported = 0
        while True:
            frame = self.ws_read()
            if frame is None:
                return
            opcode, payload = frame
            if opcode == 0x8:
                self.ws_write(0x8, payload[:2])
                return
            if opcode == 0x9:
                self.ws_write(0xA, payload)
            elif opcode == 0x2:
                pcm += payload
                if len(pcm) - reported >= 32000:
                    reported = len(pcm)
                    self.ws_write(0x1, dumps({"type": "partial", "text": transcript_for(bytes(pcm), lang)}))
            elif opcode == 0x1:
                try:
                    message = json.loads(payload.decode("utf-8"))
                except ValueError:
                    message = {}
                if isinstance(message, dict) and message.get("type") == "stop":
                    self.ws_write(0x1, dumps({"type": "done", "text": transcript_for(bytes(pcm), lang)}))
                    self.ws_write(0x8, struct.pack(">H", 1000))
                    return

    def ws_read(self):
        data = b""
        opcode = None
        while True:
            head = self.rfile.read(2)
            if len(head) < 2:
                return None
            fin, op = head[0] & 0x80, head[0] & 0x0F
            masked, length = head[1] & 0x80, head[1] & 0x7F
            if length == 126:
                length = struct.unpack(">H", self.rfile.read(2))[0]
            elif length == 127:
                length = struct.unpack(">Q", self.rfile.read(8))[0]
            mask = self.rfile.read(4) if masked else b"\x00\x00\x00\x00"
            payload = bytearray(self.rfile.read(length))
            for i in range(len(payload)):
                payload[i] ^= mask[i % 4]
            if op >= 0x8:
                return op, bytes(payload)
            if op != 0:
                opcode = op
            data += payload
            if fin:
                return opcode, data

    def ws_write(self, opcode, payload):
        head = bytes([0x80 | opcode])
        n = len(payload)
        if n < 126:
            head += bytes([n])
        elif n < 65536:
            head += bytes([126]) + struct.pack(">H", n)
        else:
            head += bytes([127]) + struct.pack(">Q", n)
        self.wfile.write(head + payload)
        self.wfile.flush()

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def do_PUT(self):
        self.dispatch("PUT")

    def do_DELETE(self):
        self.dispatch("DELETE")


def main():
    parser = argparse.ArgumentParser(description="Stand-in backend for the app (see the top of this file).")
    parser.add_argument("--port", type=int, default=8787)
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--blocklist", help="file of blocked host names, one a line, for the url-check")
    parser.add_argument("--shield-rules", help="directory with published active/shadow .json and .sig")
    parser.add_argument("--shared-pack", help="directory with a published shared pack (manifest.json, "
                                              "manifest.sig, VERSION/FILE)")
    args = parser.parse_args()
    if args.blocklist:
        with open(args.blocklist, "r", encoding="utf-8") as f:
            hosts = [line.strip().lower() for line in f if line.strip() and not line.startswith("#")]
        CONFIG["blocklist"] = {hashlib.sha256(h.encode("utf-8")).hexdigest() for h in hosts}
    CONFIG["rules_dir"] = args.shield_rules
    CONFIG["pack_dir"] = args.shared_pack
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    server.daemon_threads = True
    sys.stderr.write("stand-in backend on http://%s:%d%s\n" % (args.host, args.port, BASE))
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
