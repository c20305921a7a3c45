#!/usr/bin/env python3
"""Stand-in for the app's backend (not the real server): a small in-memory HTTP server that
answers the calls the Android app (com.evnezo.network) makes -- auth, devices, config, task
chunks, dashboard and history, wallet, chat, human review, uploads/downloads and the app update
check -- so the app's own code can run against it on this machine. Every answer is computed from
the seed file plus what the server has been sent; nothing is stored on disk, nothing is handed to
other devices, no money moves and nothing is checked on a blockchain.

Start:  python3 stubs/backend.py --port 8765 --seed stubs/seed.json
        (--host defaults to 0.0.0.0, so 127.0.0.2 works too; --port 0 picks a free port)
It prints "backend stand-in listening on http://127.0.0.1:PORT/api/" and then one line per request.
Point the app's Retrofit base URL at http://HOST:PORT/api/ (an emulator reaches the host as 10.0.2.2).

Envelope (ApiEnvelope): success -> {"data": ...} with no "error" key (WebTaskExecutor treats any
"error" key as failure); refusal -> {"data": null, "error": "message"}. App-level refusals use HTTP
200 (callers read `error`; Retrofit would throw on 4xx) unless --refusal-status says otherwise.
No or bad token -> 401, unknown path -> 404, bad body and raw upload/download refusals -> 400/404.
JSON is written without spaces, because the human-review upload parser looks for "asset_id":".

Seed keys (all optional; file paths are relative to the seed file; see stubs/seed.json):
accounts [{email,password,role,balance,stats{completed_tasks,runtime_seconds,lifetime_earnings,device_rating,..}}],
config {AppConfig overrides}, tasks [{id,type,title,input (object or string),reward,timeout_seconds,checksum
(omit = sha256 of input_data, as ComputeWorker checks; null = none; any string = sent as is),expected,client_id}],
assets {asset_id: path}, wallet_rate {SolanaRate overrides}, review_tasks [{HumanReviewTask fields, questions:[..]}],
review_submissions [{account,task_id,status,review_note}], chat_threads [{account?,subject,context_type,
messages:[{from: "support" or an email, text}]}], update {version_code,version_name,apk,notes,required}.
"""
import argparse
import hashlib
import json
import mimetypes
import os
import re
import secrets
import struct
import threading
import time
import traceback
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

# TaskExecutor.supportedTypes in the app; config/app offers these plus every type in the seed tasks.
APP_TASK_TYPES = [
    "ARRAY_SUM_TASK", "PRIME_SEARCH_TASK", "BENCHMARK_TASK", "TEXT_CLEANUP_TASK", "PDF_PAGE_PROCESS_TASK",
    "IMAGE_RESIZE_TASK", "OCR_PAGE_TASK", "EMBEDDING_TASK", "LLM_SMALL_INFERENCE_TASK", "WEBSITE_CHECK_TASK",
    "SCREENSHOT_TEST_TASK", "PERFORMANCE_TEST_TASK", "REGIONAL_AVAILABILITY_TASK", "SCHEDULED_MONITORING_TASK",
    "MANUAL_APK_TEST_TASK",
]
DEFAULT_REWARD = 1.0
DEFAULT_RATE = {  # SolanaRate; seed "wallet_rate" overrides any of these
    "sol_usd": 150.0, "credits_per_usd": 100.0, "deposit_fee_percent": 1.0, "withdraw_fee_percent": 2.0,
    "min_deposit_sol": 0.05, "min_withdraw_credits": 10.0, "project_solana_wallet": "STAND-IN-NOT-A-REAL-WALLET",
}
OPEN = ("claimed", "running")
REFUSAL_STATUS = 200
LOCK = threading.Lock()  # one request at a time touches the state


def now():
    return time.strftime("%Y-%m-%d %H:%M:%S", time.gmtime())


def sha256(data):
    return hashlib.sha256(data).hexdigest()


def dumps(obj):  # compact on purpose: the artifact-upload parser wants "asset_id":" with no space
    return json.dumps(obj, separators=(",", ":"), ensure_ascii=False)


def money(x):
    return round(float(x), 8)


def to_num(v, kind):
    try:
        return kind(float(v))
    except (TypeError, ValueError):
        return None


def to_int(v):
    return to_num(v, int)


def to_float(v):
    return to_num(v, float)


class Refuse(Exception):
    def __init__(self, message, status=None):
        super().__init__(message)
        self.status = status


def need(cond, message, status=None):
    if not cond:
        raise Refuse(message, status)


class Raw:
    """A non-JSON answer (file bytes)."""
    def __init__(self, data, ctype):
        self.data, self.ctype = data, ctype


def parse_multipart(body, ctype):
    """Returns (fields, files); files maps a part name to {filename, content_type, data}."""
    m = re.search(r'boundary="?([^";]+)"?', ctype)
    need(m, "multipart body without boundary", 400)
    fields, files = {}, {}
    for part in body.split(b"--" + m.group(1).encode())[1:]:
        if part.startswith(b"--"):
            break
        head, _, data = part.partition(b"\r\n\r\n")
        data = data[:-2] if data.endswith(b"\r\n") else data
        head = head.decode("utf-8", "replace")
        name = re.search(r'[; ]name="([^"]*)"', head)
        if not name:
            continue
        filename = re.search(r'filename="([^"]*)"', head)
        if filename:
            pct = re.search(r"(?i)content-type:\s*([^\r\n]+)", head)
            files[name.group(1)] = {"filename": filename.group(1), "data": data,
                                    "content_type": pct.group(1).strip() if pct else "application/octet-stream"}
        else:
            fields[name.group(1)] = data.decode("utf-8", "replace")
    return fields, files


def image_size(b):
    """(width, height) of a PNG or JPEG, else (0, 0)."""
    if b[:8] == b"\x89PNG\r\n\x1a\n" and len(b) >= 24:
        return struct.unpack(">II", b[16:24])
    if b[:2] == b"\xff\xd8":
        i = 2
        while i + 9 < len(b):
            if b[i] != 0xFF or b[i + 1] == 0xFF:
                i += 1
                continue
            marker = b[i + 1]
            if marker == 0x01 or 0xD0 <= marker <= 0xD8:
                i += 2
                continue
            if 0xC0 <= marker <= 0xCF and marker not in (0xC4, 0xC8, 0xCC):
                h, w = struct.unpack(">HH", b[i + 5:i + 9])
                return w, h
            i += 2 + struct.unpack(">H", b[i + 2:i + 4])[0]
    return 0, 0


class Backend:
    def __init__(self, seed, seed_dir):
        self.seed_dir = seed_dir
        self.counters = {}
        self.accounts, self.tokens, self.devices = {}, {}, {}
        self.chunks, self.review_tasks, self.assignments = [], {}, {}
        self.threads, self.assets, self.withdrawals = {}, {}, []
        self.rate = {**DEFAULT_RATE, **seed.get("wallet_rate", {})}
        self.update = seed.get("update")
        for a in seed.get("accounts", []):
            self.add_account(a["email"], a["password"], a.get("role", "user"), a.get("balance", 0), a.get("stats"))
        for t in seed.get("tasks", []):
            inp = t.get("input", {})
            data = inp if isinstance(inp, str) else dumps(inp)
            cid = int(t["id"]) if "id" in t else self.next_id("chunk", 1000)
            self.chunks.append({
                "id": cid, "type": t["type"], "title": t.get("title") or f"{t['type']} #{cid}", "input_data": data,
                "checksum": t["checksum"] if "checksum" in t else sha256(data.encode("utf-8")),
                "timeout_seconds": int(t.get("timeout_seconds", 60)), "reward": money(t.get("reward", DEFAULT_REWARD)),
                "client_id": t.get("client_id"), "expected": t.get("expected"), "status": "queued",
                "account_id": None, "device_uuid": None, "claim_seq": 0, "claimed_at": None, "finished_at": None,
                "percent": 0, "progress_status": None, "result": None, "elapsed_ms": 0, "fail_reason": None})
        types = sorted(set(APP_TASK_TYPES) | {c["type"] for c in self.chunks})
        self.config = {"android_only": True, "supported_task_types": types, "max_input_bytes": 1048576,
                       "min_app_version": "1.0.0", **seed.get("config", {})}
        for asset_id, rel in seed.get("assets", {}).items():
            path = os.path.join(seed_dir, rel)
            with open(path, "rb") as f:
                self.store_asset(f.read(), os.path.basename(path), None, None, asset_id=asset_id)
        for t in seed.get("review_tasks", []):
            qs = [{"id": int(q.get("id", self.next_id("question"))), "question_text": q["question_text"],
                   "question_type": q.get("question_type", "text"), "options": q.get("options"),
                   "required": int(q.get("required", 1)), "order_index": i} for i, q in enumerate(t.get("questions", []))]
            task = {"title": "", "task_type": "website_review", "target_url": "", "instructions": "",
                    "estimated_time_seconds": 300, "number_of_workers": 1, "reward_per_worker": 1.0,
                    "require_screenshot": 1, "require_screen_recording": 0, "require_written_feedback": 1,
                    "require_rating": 1, "deadline_at": None, "risk_score": 0, "target_countries": None,
                    "target_languages": None, **{k: v for k, v in t.items() if k != "questions"}, "questions": qs}
            task["id"] = int(t["id"])
            task.setdefault("total_price", money(task["reward_per_worker"] * task["number_of_workers"]))
            self.review_tasks[int(t["id"])] = task
        for s in seed.get("review_submissions", []):
            acc = self.by_email(s["account"])
            a = self.new_assignment(self.review_tasks[int(s["task_id"])], acc, None, s.get("status", "submitted"))
            a.update(submitted_at=now(), reviewed_at=now(), review_note=s.get("review_note"),
                     time_spent_seconds=s.get("time_spent_seconds"))
        for t in seed.get("chat_threads", []):
            owner = self.by_email(t["account"]) if t.get("account") else None
            th = self.new_thread(owner, t.get("context_type", "support"), t.get("context_id"), t["subject"])
            th["status"] = t.get("status", "open")
            for m in t.get("messages", []):
                self.add_message(th, self.by_email(m["from"]) if "@" in m.get("from", "") else None, m["text"])

    # ----- helpers -----
    def next_id(self, kind, start=1):
        self.counters[kind] = self.counters.get(kind, start - 1) + 1
        return self.counters[kind]
    def hash_pw(self, salt, password):
        return hashlib.pbkdf2_hmac("sha256", password.encode(), salt.encode(), 10000).hex()
    def add_account(self, email, password, role="user", balance=0, stats=None):
        salt = secrets.token_hex(8)
        acc = {"id": self.next_id("account"), "email": email.strip().lower(), "salt": salt,
               "pw": self.hash_pw(salt, password), "role": role, "status": "active", "balance": money(balance),
               "stats": stats or {}, "earnings": [], "blocked_clients": set()}
        self.accounts[acc["id"]] = acc
        return acc
    def by_email(self, email):
        email = (email or "").strip().lower()
        return next((a for a in self.accounts.values() if a["email"] == email), None)
    def user_json(self, acc):
        return {"id": acc["id"], "email": acc["email"], "role": acc["role"], "status": acc["status"]}
    def store_asset(self, data, filename, ctype, owner, asset_id=None, **extra):
        asset_id = asset_id or "asset-" + secrets.token_hex(8)
        ctype = ctype or mimetypes.guess_type(filename)[0] or "application/octet-stream"
        self.assets[asset_id] = {"data": data, "filename": filename, "content_type": ctype, "owner": owner, **extra}
        w, h = image_size(data)
        return {"asset_id": asset_id, "sha256": sha256(data), "size": len(data), "width": w, "height": h,
                "content_type": ctype}
    def own_chunk(self, r, open_only=True):
        cid = to_int(r.body.get("chunk_id", r.fields.get("chunk_id")))
        c = next((c for c in self.chunks if c["id"] == cid), None)
        need(c is not None, f"Unknown chunk {cid}")
        need(c["account_id"] == r.acc["id"], f"Chunk {cid} was not claimed by this account")
        need(not open_only or c["status"] in OPEN, f"Chunk {cid} is already {c['status']}")
        return c
    def award(self, acc, amount):
        acc["balance"] = money(acc["balance"] + amount)
        acc["earnings"].append((now(), amount))

    # ----- auth -----
    def creds(self, r):
        return str(r.body.get("email", "")).strip().lower(), str(r.body.get("password", ""))
    def issue_token(self, acc):
        token = secrets.token_hex(24)
        self.tokens[token] = acc["id"]
        return {"token": token, "user": self.user_json(acc)}
    def register(self, r):
        email, password = self.creds(r)
        need(re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", email), "Enter a valid email address")
        need(len(password) >= 8, "Password must be at least 8 characters")
        need(self.by_email(email) is None, "An account with this email already exists")
        return self.issue_token(self.add_account(email, password))
    def login(self, r):
        email, password = self.creds(r)
        acc = self.by_email(email)
        need(acc is not None and acc["pw"] == self.hash_pw(acc["salt"], password), "Wrong email or password")
        return self.issue_token(acc)
    def me(self, r):
        return self.user_json(r.acc)
    def logout(self, r):
        self.tokens.pop(r.token, None)
        return {"logged_out": True}

    # ----- devices, config -----
    def device(self, r):
        uuid = (r.headers.get("X-Device-UUID") or str(r.body.get("device_uuid") or "")).strip()
        need(uuid, "Missing X-Device-UUID header")
        dev = self.devices.setdefault(uuid, {"id": self.next_id("device"), "uuid": uuid, "registered": False})
        dev.update(account_id=r.acc["id"], last_seen=now())
        return dev
    def device_register(self, r):
        dev = self.device(r)
        dev.update(registered=True, info=dict(r.body), registered_at=dev.get("registered_at") or now())
        return {"device_id": dev["id"], "device_uuid": dev["uuid"], "registered": True}
    def heartbeat(self, r):
        dev = self.device(r)
        dev["heartbeat"] = dict(r.body)
        return {"device_id": dev["id"], "status": r.body.get("status"), "received_at": dev["last_seen"]}
    def app_config(self, r):
        return self.config

    # ----- compute chunks -----
    def claim(self, r):
        need(r.acc["role"] != "admin", "Admin accounts cannot claim work")
        for c in self.chunks:
            if c["status"] == "queued" and c["client_id"] not in r.acc["blocked_clients"]:
                c.update(status="claimed", account_id=r.acc["id"], device_uuid=r.headers.get("X-Device-UUID"),
                         claimed_at=now(), claim_seq=self.next_id("claim"))
                return {"id": c["id"], "task_type": c["type"], "input_data": c["input_data"], "checksum": c["checksum"],
                        "timeout_seconds": c["timeout_seconds"], "reward_credits": c["reward"]}
        return None
    def progress(self, r):
        c = self.own_chunk(r)
        c.update(status="running", percent=max(0, min(100, to_int(r.body.get("percent")) or 0)),
                 progress_status=r.body.get("status"))
        return {"chunk_id": c["id"], "percent": c["percent"], "status": c["status"]}
    def result(self, r):
        c = self.own_chunk(r)
        data = r.body.get("result_data")
        need(isinstance(data, str), "result_data must be a string")
        c.update(result=data, elapsed_ms=max(0, to_int(r.body.get("elapsed_ms")) or 0), finished_at=now())
        print(f"result_data of chunk {c['id']}: {data}", flush=True)  # the request line below cuts long bodies
        if c["expected"] is not None and data != str(c["expected"]):
            c.update(status="failed", fail_reason="Result does not match the expected value")
            raise Refuse(f"Result for chunk {c['id']} does not match the expected value")
        c.update(status="completed", percent=100)
        self.award(r.acc, c["reward"])
        return {"chunk_id": c["id"], "status": "completed", "points_awarded": c["reward"], "balance": r.acc["balance"]}
    def fail(self, r):
        c = self.own_chunk(r)
        c.update(status="failed", finished_at=now(), fail_reason=str(r.body.get("reason") or "unspecified")[:500])
        return {"chunk_id": c["id"], "status": "failed", "reason": c["fail_reason"]}
    def block_client(self, r):
        c = self.own_chunk(r, open_only=False)
        if c["client_id"] is not None:
            r.acc["blocked_clients"].add(c["client_id"])
        if c["status"] in OPEN:
            reason = str(r.body.get("reason") or r.body.get("notes") or "").strip()
            c.update(status="failed", finished_at=now(), fail_reason=("Client blocked by worker: " + reason)[:500])
        return {"chunk_id": c["id"], "client_id": c["client_id"], "blocked": True}
    def task_history(self, r):
        mine = sorted((c for c in self.chunks if c["account_id"] == r.acc["id"]), key=lambda c: -c["claim_seq"])
        return [{"id": c["id"], "title": c["title"], "task_type": c["type"], "status": c["status"],
                 "completed_chunks": 1 if c["status"] == "completed" else 0, "total_chunks": 1,
                 "created_at": c["claimed_at"]} for c in mine]
    def dashboard(self, r):
        acc, st = r.acc, r.acc["stats"]
        mine = [c for c in self.chunks if c["account_id"] == acc["id"]]
        done = [c for c in mine if c["status"] == "completed"]
        today, month = now()[:10], now()[:7]
        earned = lambda prefix: sum(a for t, a in acc["earnings"] if t.startswith(prefix))
        times = [c["finished_at"] or c["claimed_at"] for c in mine]
        return {
            "balance": acc["balance"],
            "completed_tasks": st.get("completed_tasks", 0) + len(done),
            "failed_tasks": st.get("failed_tasks", 0) + sum(c["status"] == "failed" for c in mine),
            "active_tasks": sum(c["status"] in OPEN for c in mine),
            "queued_tasks": sum(c["status"] == "queued" for c in self.chunks),
            "runtime_seconds": st.get("runtime_seconds", 0) + sum(c["elapsed_ms"] for c in done) // 1000,
            "last_activity": max(times) if times else st.get("last_activity"),
            "today_earnings": money(st.get("today_earnings", 0) + earned(today)),
            "month_earnings": money(st.get("month_earnings", 0) + earned(month)),
            "lifetime_earnings": money(st.get("lifetime_earnings", 0) + earned("")),
            "device_rating": st.get("device_rating", 50.0),
            "pending_balance": self.pending_withdrawn(acc),
        }

    # ----- wallet -----
    def my_withdrawals(self, acc):
        return [w for w in self.withdrawals if w["account_id"] == acc["id"]]
    def pending_withdrawn(self, acc):
        return money(sum(w["amount"] for w in self.my_withdrawals(acc) if w["status"] == "pending"))
    def wallet_overview(self, r):
        ws, st = self.my_withdrawals(r.acc), r.acc["stats"]
        return {"available_credits": r.acc["balance"], "pending_credits": self.pending_withdrawn(r.acc),
                "reserved_credits": 0.0,
                "total_deposited": money(st.get("total_deposited", 0)),
                "total_withdrawn": money(sum(w["amount"] for w in ws if w["status"] == "completed")),
                "total_fees": money(sum(w["fee_credits"] for w in ws if w["status"] in ("pending", "completed")))}
    def rates(self, r):
        return self.rate
    def withdraw(self, acc, amount, method, address):
        amount, address, least = to_float(amount), str(address or "").strip(), self.rate["min_withdraw_credits"]
        need(amount is not None and amount > 0, "Enter a valid amount")
        need(address, "Wallet address is required")
        need(amount >= least, f"Minimum withdrawal: {least:.2f} credits")
        need(amount <= acc["balance"] + 1e-9, f"Not enough credits: {acc['balance']:.2f} available")
        fee = money(amount * self.rate["withdraw_fee_percent"] / 100)
        acc["balance"] = money(acc["balance"] - amount)
        w = {"id": self.next_id("withdrawal"), "account_id": acc["id"], "amount": money(amount), "method": method,
             "wallet_address": address, "status": "pending", "tx_hash": None, "created_at": now(), "fee_credits": fee}
        self.withdrawals.append(w)
        return w
    def withdraw_request(self, r):
        w = self.withdraw(r.acc, r.body.get("amount"), str(r.body.get("method") or "solana"), r.body.get("wallet_address"))
        return {"withdrawal_id": w["id"], "status": w["status"], "amount": w["amount"], "fee_credits": w["fee_credits"],
                "available_credits": r.acc["balance"]}
    def withdraw_history(self, r):
        return [{k: w[k] for k in ("id", "amount", "method", "wallet_address", "status", "tx_hash", "created_at")}
                for w in reversed(self.my_withdrawals(r.acc))]
    # ----- chat -----
    def new_thread(self, owner, context_type, context_id, subject):
        th = {"id": self.next_id("thread"), "account_id": owner["id"] if owner else None, "context_type": context_type,
              "context_id": context_id, "subject": subject, "status": "open", "messages": [], "read": {},
              "updated_at": now()}
        self.threads[th["id"]] = th
        return th
    def add_message(self, th, sender, text):
        m = {"id": self.next_id("message"), "thread_id": th["id"], "sender_id": sender["id"] if sender else 0,
             "sender_role": sender["role"] if sender else "support", "sender_email": sender["email"] if sender else None,
             "message_text": text, "created_at": now()}
        th["messages"].append(m)
        th["updated_at"] = m["created_at"]
        return m
    def visible_threads(self, acc):
        return [t for t in self.threads.values() if t["account_id"] in (None, acc["id"])]
    def unread(self, th, acc):
        seen = th["read"].get(acc["id"], 0)
        return sum(1 for m in th["messages"] if m["id"] > seen and m["sender_id"] != acc["id"])
    def thread_json(self, th, acc):
        last = th["messages"][-1]["message_text"] if th["messages"] else None
        return {"id": th["id"], "context_type": th["context_type"], "context_id": th["context_id"],
                "subject": th["subject"], "status": th["status"], "customer_id": None, "worker_id": th["account_id"],
                "unread_count": self.unread(th, acc), "last_message": last, "updated_at": th["updated_at"]}
    def own_thread(self, r, tid):
        th = self.threads.get(to_int(tid))
        need(th is not None and th["account_id"] in (None, r.acc["id"]), f"Unknown chat thread {tid}")
        return th
    def chat_unread(self, r):
        return {"unread": sum(self.unread(t, r.acc) for t in self.visible_threads(r.acc))}
    def chat_threads(self, r):
        ts = sorted(self.visible_threads(r.acc), key=lambda t: (t["updated_at"], t["id"]), reverse=True)
        return [self.thread_json(t, r.acc) for t in ts]
    def chat_thread_open(self, r):
        b = r.body
        ctype = str(b.get("context_type") or b.get("kind") or "human_review_assignment")
        cid = to_int(b.get("context_id", b.get("assignment_id")))
        if ctype == "human_review_assignment":
            a = self.assignments.get(cid)
            need(a is not None and a["account_id"] == r.acc["id"], f"Unknown assignment {cid}")
        th = next((t for t in self.threads.values() if t["account_id"] == r.acc["id"]
                   and t["context_type"] == ctype and t["context_id"] == cid), None)
        if th is None:
            default = f"Human Review #{cid}" if ctype == "human_review_assignment" else "Support"
            th = self.new_thread(r.acc, ctype, cid, str(b.get("subject") or default))
        return self.thread_json(th, r.acc)
    def chat_messages(self, r):
        th = self.own_thread(r, r.q.get("thread_id"))
        if th["messages"]:
            th["read"][r.acc["id"]] = th["messages"][-1]["id"]
        return {"thread": self.thread_json(th, r.acc), "messages": th["messages"]}
    def chat_send(self, r):
        th = self.own_thread(r, r.body.get("thread_id"))
        text = str(r.body.get("message_text") or r.body.get("message") or r.body.get("text") or "").strip()
        need(text, "Message is empty")
        need(th["status"] == "open", "This chat is closed")
        m = self.add_message(th, r.acc, text)
        th["read"][r.acc["id"]] = m["id"]
        return m

    # ----- human review -----
    def new_assignment(self, task, acc, device_id, status="accepted"):
        a = {"id": self.next_id("assignment"), "task_id": task["id"], "account_id": acc["id"], "device_id": device_id,
             "status": status, "created_at": now(), "started_at": None, "submitted_at": None, "reviewed_at": None,
             "review_note": None, "time_spent_seconds": None, "answers": [], "artifacts": []}
        self.assignments[a["id"]] = a
        return a
    def payload(self, a):
        t = self.review_tasks[a["task_id"]]
        keys = ("title", "task_type", "target_url", "instructions", "estimated_time_seconds", "require_screenshot",
                "require_screen_recording", "require_written_feedback", "require_rating", "deadline_at", "risk_score")
        assignment = {"id": a["id"], "task_id": t["id"], "worker_id": a["account_id"], "device_id": a["device_id"],
                      "status": a["status"], "reward_amount": t["reward_per_worker"], **{k: t[k] for k in keys}}
        return {"assignment": assignment, "questions": t["questions"], "answers": a["answers"]}
    def own_assignment(self, r, *statuses):
        aid = to_int(r.body.get("assignment_id", r.fields.get("assignment_id")))
        a = self.assignments.get(aid)
        need(a is not None and a["account_id"] == r.acc["id"], f"Unknown assignment {aid}")
        need(not statuses or a["status"] in statuses, f"Assignment {aid} is {a['status']}")
        return a
    def taken(self, task):
        return [a for a in self.assignments.values() if a["task_id"] == task["id"]
                and a["status"] not in ("cancelled", "reworked")]
    def hr_available(self, r):
        return [{k: v for k, v in t.items() if k != "questions"} for t in self.review_tasks.values()
                if len(self.taken(t)) < t["number_of_workers"]
                and not any(a["account_id"] == r.acc["id"] for a in self.taken(t))]
    def hr_submissions(self, r):
        mine = sorted((a for a in self.assignments.values() if a["account_id"] == r.acc["id"]), key=lambda a: -a["id"])
        keys = ("status", "submitted_at", "reviewed_at", "review_note", "time_spent_seconds")
        return [{"assignment_id": a["id"], "task_id": t["id"], "reward_amount": t["reward_per_worker"], "fraud_score": None,
                 "title": t["title"], "task_type": t["task_type"], "target_url": t["target_url"], **{k: a[k] for k in keys}}
                for a in mine for t in [self.review_tasks[a["task_id"]]]]
    def hr_accept(self, r):
        t = self.review_tasks.get(to_int(r.body.get("task_id")))
        need(t is not None, f"Unknown review task {r.body.get('task_id')}")
        need(not any(a["account_id"] == r.acc["id"] for a in self.taken(t)), "You already took this task")
        need(len(self.taken(t)) < t["number_of_workers"], "No free places left on this task")
        dev = self.devices.get(r.headers.get("X-Device-UUID") or "")
        return self.payload(self.new_assignment(t, r.acc, dev["id"] if dev else None))
    def hr_start(self, r):
        a = self.own_assignment(r, "accepted", "started")
        a.update(status="started", started_at=a["started_at"] or now())
        return self.payload(a)
    def hr_submit(self, r):
        a = self.own_assignment(r, "accepted", "started")
        t = self.review_tasks[a["task_id"]]
        answers = r.body.get("answers")
        need(isinstance(answers, list), "answers must be a list")
        by_q = {to_int(x.get("question_id")): x for x in answers if isinstance(x, dict)}
        known = {q["id"]: q for q in t["questions"]}
        for qid in by_q:
            need(qid in known, f"Unknown question {qid}")
        for q in t["questions"]:
            need(q["required"] != 1 or str(by_q.get(q["id"], {}).get("answer_text") or "").strip(),
                 f"Answer required: {q['question_text']}")
        shots = {x.get("screenshot_asset_id") for x in by_q.values()} - {None, ""}
        for s in shots:
            need(s in self.assets, f"Unknown screenshot asset {s}")
        need(t["require_screenshot"] != 1 or shots, "A screenshot is required for this task")
        a.update(status="submitted", submitted_at=now(), time_spent_seconds=to_int(r.body.get("time_spent_seconds")),
                 answers=[{"question_id": q, "answer_text": x.get("answer_text"),
                           "screenshot_asset_id": x.get("screenshot_asset_id")} for q, x in by_q.items()])
        return {"assignment_id": a["id"], "status": a["status"]}
    def hr_cancel(self, r):
        a = self.own_assignment(r, "accepted", "started")
        a["status"] = "cancelled"
        return {"assignment_id": a["id"], "status": a["status"]}
    def hr_dispute(self, r):
        a = self.own_assignment(r, "client_rejected")
        a.update(status="disputed", dispute_note=str(r.body.get("note") or ""))
        return {"assignment_id": a["id"], "status": a["status"]}
    def hr_accept_rejection(self, r):
        a = self.own_assignment(r, "client_rejected")
        a["status"] = "rejection_accepted"
        return {"assignment_id": a["id"], "status": a["status"]}
    def hr_rework(self, r):
        old = self.own_assignment(r, "client_rejected")
        old["status"] = "reworked"
        new = self.new_assignment(self.review_tasks[old["task_id"]], r.acc, old["device_id"])
        new["answers"] = list(old["answers"])
        return self.payload(new)

    # ----- files -----
    def upload(self, r, kind):
        f = r.files.get("file")
        need(f is not None and f["data"], "Missing file part", 400)
        chunk_id = assignment_id = None
        try:  # raw-HTTP callers check the status code, not the envelope, so refuse with 400
            if kind == "artifact":
                assignment_id = self.own_assignment(r, "accepted", "started")["id"]
            elif r.fields.get("chunk_id"):
                chunk_id = self.own_chunk(r, open_only=False)["id"]
        except Refuse as e:
            raise Refuse(str(e), e.status or 400)
        info = self.store_asset(f["data"], f["filename"], f["content_type"], r.acc["id"], kind=kind,
                                chunk_id=chunk_id, assignment_id=assignment_id)
        if assignment_id:
            self.assignments[assignment_id]["artifacts"].append(info["asset_id"])
        return info
    def asset_download(self, r):
        a = self.assets.get(r.q.get("asset_id", ""))
        need(a is not None, f"Unknown asset {r.q.get('asset_id')}", 404)
        return Raw(a["data"], a["content_type"])
    def update_file_bytes(self):
        need(self.update, "No update offered", 404)
        with open(os.path.join(self.seed_dir, self.update["apk"]), "rb") as f:
            return f.read()
    def update_check(self, r):
        if not self.update:
            return None
        data, vc = self.update_file_bytes(), int(self.update["version_code"])
        host = r.headers.get("Host") or "127.0.0.1"
        return {"versionCode": vc, "versionName": str(self.update.get("version_name", vc)),
                "apkUrl": f"http://{host}/api.php?action=app-update-file&version_code={vc}",
                "sizeBytes": len(data), "sha256": sha256(data), "required": bool(self.update.get("required", False)),
                "releaseNotes": str(self.update.get("notes", ""))}
    def update_file(self, r):
        return Raw(self.update_file_bytes(), "application/vnd.android.package-archive")


# (method, route) -> (handler name, public?). Route: path under /api/ or "<file>.php?<action>".
ROUTES = {}
for _spec in """
POST auth.php?register register public | POST auth.php?login login public | GET auth.php?me me | POST auth.php?logout logout
GET config/app app_config | POST api.php?app-device-register device_register | POST api.php?app-device-heartbeat heartbeat
POST api.php?app-task-claim claim | POST api.php?app-task-progress progress
POST api.php?app-task-result result | POST api.php?app-task-fail fail | POST api.php?app-block-client block_client
GET api.php?app-task-history task_history | GET api.php?app-dashboard-stats dashboard
GET api.php?app-wallet-overview wallet_overview | GET api.php?rates-solana rates
POST api.php?app-withdraw-request withdraw_request | GET api.php?app-withdraw-history withdraw_history
GET api.php?chat-unread chat_unread | GET api.php?chat-threads chat_threads | POST api.php?chat-thread-open chat_thread_open
GET api.php?chat-messages chat_messages | POST api.php?chat-message-send chat_send
GET api.php?app-human-review-available hr_available | GET api.php?app-human-review-submissions hr_submissions
POST api.php?app-human-review-accept hr_accept | POST api.php?app-human-review-start hr_start
POST api.php?app-human-review-submit hr_submit | POST api.php?app-human-review-cancel hr_cancel
POST api.php?app-human-review-dispute hr_dispute | POST api.php?app-human-review-accept-rejection hr_accept_rejection
POST api.php?app-human-review-rework hr_rework
POST api.php?app-media-upload upload:media | POST api.php?app-screenshot-upload upload:screenshot
POST api.php?app-human-review-artifact-upload upload:artifact | GET api.php?app-asset-download asset_download
GET api.php?app-update-check update_check public | GET api.php?app-update-file update_file public
""".replace("\n", " | ").split("|"):
    if _spec.strip():
        _method, _route, _name, *_flags = _spec.split()
        ROUTES[(_method, _route)] = (_name, "public" in _flags)


class Req:
    """What a handler sees: account, token, query, JSON body, multipart fields/files, headers."""
    def __init__(self, **kw):
        self.__dict__.update(kw)


class Handler(BaseHTTPRequestHandler):
    server_version = "BackendStandIn/1.0"
    protocol_version = "HTTP/1.1"

    def do_GET(self):
        self.serve("GET")

    def do_POST(self):
        self.serve("POST")

    def log_message(self, *args):
        pass  # the one-line request log below replaces the default stderr log

    def serve(self, method):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            raw = b""
            while size := int(self.rfile.readline().split(b";")[0], 16):
                raw += self.rfile.read(size)
                self.rfile.readline()
            self.rfile.readline()
        else:
            raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        status, answer = self.dispatch(method, raw)
        shown = "".join(ch if ch.isprintable() else "." for ch in raw.decode("utf-8", "replace"))
        shown = shown[:500] + f"... ({len(raw)} bytes)" if len(shown) > 500 else shown
        print(f"{method} {self.path} {shown} -> {status}".rstrip(), flush=True)
        if isinstance(answer, Raw):
            data, ctype = answer.data, answer.ctype
        else:
            data, ctype = dumps(answer).encode("utf-8"), "application/json; charset=utf-8"
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def dispatch(self, method, raw):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        route = url.path.lstrip("/")
        route = route[4:] if route.startswith("api/") else route
        if route.endswith(".php"):
            route = f"{route}?{q.get('action', '')}"
        if (method, route) not in ROUTES:
            other = any(r == route for _, r in ROUTES)
            return (405, {"data": None, "error": f"{method} not allowed here"}) if other else \
                (404, {"data": None, "error": f"Unknown endpoint {url.path} {q.get('action', '')}".strip()})
        name, public = ROUTES[(method, route)]
        name, _, kind = name.partition(":")
        with LOCK:
            try:
                auth = self.headers.get("Authorization", "")
                token = (auth[7:].strip() if auth.lower().startswith("bearer ") else "") or \
                    self.headers.get("X-Session-Token", "").strip()
                acc = B.accounts.get(B.tokens.get(token))
                need(public or acc is not None, "Unauthorized: sign in again", 401)
                body, fields, files = {}, {}, {}
                ctype = self.headers.get("Content-Type", "")
                if ctype.startswith("multipart/form-data"):
                    fields, files = parse_multipart(raw, ctype)
                elif raw.strip():
                    try:
                        body = json.loads(raw)
                    except ValueError:
                        raise Refuse("Body is not valid JSON", 400)
                    need(isinstance(body, dict), "Body must be a JSON object", 400)
                r = Req(acc=acc, token=token, q=q, body=body, fields=fields, files=files, headers=self.headers)
                out = getattr(B, name)(r, kind) if kind else getattr(B, name)(r)
                return 200, out if isinstance(out, Raw) else {"data": out}
            except Refuse as e:
                return e.status or REFUSAL_STATUS, {"data": None, "error": str(e)}
            except Exception as e:  # a bug in the stand-in: say so, keep serving
                traceback.print_exc()
                return 500, {"data": None, "error": f"stand-in error: {e.__class__.__name__}: {e}"}


def main():
    global B, REFUSAL_STATUS
    p = argparse.ArgumentParser(description="Stand-in for the app's backend (not the real server).")
    p.add_argument("--host", default="0.0.0.0")
    p.add_argument("--port", type=int, default=8765, help="0 picks a free port")
    p.add_argument("--seed", help="seed JSON file (paths inside it are relative to it)")
    p.add_argument("--refusal-status", type=int, default=200,
                   help="HTTP status for app-level refusals (default 200: callers read the envelope's error)")
    args = p.parse_args()
    REFUSAL_STATUS = args.refusal_status
    seed, seed_dir = {}, os.getcwd()
    if args.seed:
        with open(args.seed, encoding="utf-8") as f:
            seed = json.load(f)
        seed_dir = os.path.dirname(os.path.abspath(args.seed))
    B = Backend(seed, seed_dir)
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    print(f"backend stand-in listening on http://127.0.0.1:{server.server_address[1]}/api/", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


B = None
if __name__ == "__main__":
    main()
