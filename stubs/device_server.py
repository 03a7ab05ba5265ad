#!/usr/bin/env python3
"""Stand-in for the lender's device server, not the real one: in memory, commanding nothing; payments stay "pending"
until the operator's paid call. Usage: python3 stubs/device_server.py PORT"""
import json, secrets, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

devices, tokens, payments, owners = {}, {}, {}, {}  # IMEI -> status, token -> IMEI, id -> payment, id -> IMEI


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        return json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")

    def device(self):
        imei = tokens.get(self.headers.get("Authorization", "").removeprefix("Bearer "))
        if imei is None:
            self.reply(401, {"error": "Unknown device token."})
        return imei

    def do_GET(self):
        imei = self.device()
        pid = self.path.removeprefix("/api/device/payments/")
        if imei is None:
            return
        if self.path == "/api/device/status":
            self.reply(200, devices[imei])
        elif owners.get(pid) == imei:
            self.reply(200, payments[pid])
        else:
            self.reply(404, {"error": "Unknown payment."})

    def do_PUT(self):
        devices[self.path.removeprefix("/stub/devices/")] = self.body()
        self.reply(200, {})

    def do_POST(self):
        path = self.path.split("/")
        if self.path == "/api/devices/register":
            imei = self.body().get("imei")
            if imei not in devices:
                return self.reply(404, {"error": f"No device with IMEI {imei} is in the inventory."})
            token = secrets.token_hex(16)
            tokens[token] = imei
            self.reply(200, {"token": token})
        elif self.path == "/api/device/payments":
            imei, body = self.device(), self.body()
            amount, phone = body.get("amount"), body.get("payerPhone")
            if imei is None:
                return
            pid = str(len(owners) + 1)
            owners[pid] = imei
            payments[pid] = {"id": pid, "amount": amount, "status": "pending", "providerStatus": "pending",
                             "reference": "PAY-" + pid, "message": f"Approve the payment of {amount} on {phone}.",
                             "customerReferencePhone": devices[imei].get("paymentPhone"), "payerPhone": phone,
                             "unlockUntil": None, "unlockWarning": None}
            self.reply(200, payments[pid])
        elif path[1:3] == ["stub", "payments"] and path[-1] == "paid" and path[3] in payments:
            payments[path[3]].update(status="paid", providerStatus="successful", message="Payment received.",
                                     unlockUntil=self.body().get("unlockUntil"))
            self.reply(200, payments[path[3]])
        else:
            self.reply(404, {"error": "Not found."})


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
