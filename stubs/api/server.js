// Local replacement of the company's HTTPS API (the real backend cannot be had). It serves the
// app's request paths on the company ports with TLS, keeps its data in data/db.json and files
// under data/files/, and writes the messages the app reads into Parse and Firebase over their
// REST APIs. Routes are in routes.js; this file holds the transport, the store and the clients.
'use strict';
const fs = require('fs'), path = require('path'), http = require('http'), https = require('https'), crypto = require('crypto');

const E = process.env, ROOT = path.join(__dirname, '..', '..');
const cfg = {
  ports: (E.API_PORTS || '443,9798,9807,9808,9810,9811,9850,9852,9854,8443').split(',').map(Number),
  internalPort: +(E.API_INTERNAL_PORT || 6005),          // plain HTTP on 127.0.0.1 for the other local servers
  cert: E.TLS_CERT || path.join(ROOT, 'stubs/tls/server.crt'),
  key: E.TLS_KEY || path.join(ROOT, 'stubs/tls/server.key'),
  data: E.API_DATA || path.join(__dirname, 'data'),
  seed: E.API_SEED || path.join(__dirname, 'seed.json'),
  sipHost: E.SIP_HOST || '127.0.0.1', sipPort: E.SIP_PORT || '5060',
  firebase: (E.FIREBASE_URL || 'https://127.0.0.1:' + (E.FIREBASE_PORT || 5000) + '/').replace(/\/?$/, '/'),   // REST, from here
  fireRoot: (E.FIRE_ROOT || `https://${E.FIREBASE_HOST || 'rtdb.partner-one.example'}:${E.FIREBASE_PORT || 5000}/`).replace(/\/?$/, '/'),  // the app's FIRE_ROOT
  firebaseSecret: E.FIREBASE_SECRET || 'local-firebase-secret',
  parse: (E.PARSE_URL || 'https://127.0.0.1:' + (E.PARSE_PORT || 1337) + '/parse').replace(/\/$/, ''),
  parseAppId: E.PARSE_APP_ID || 'YOUR_PARSE_APP_ID', parseMaster: E.PARSE_MASTER_KEY || 'pridania-local-master-key',
  pushHook: E.PUSH_HOOK || 'http://127.0.0.1:6004/push',
};

// ---- store: one JSON document, saved shortly after each change ----
const dbFile = path.join(cfg.data, 'db.json'), filesDir = path.join(cfg.data, 'files');
fs.mkdirSync(filesDir, { recursive: true });
let db;
if (fs.existsSync(dbFile)) db = JSON.parse(fs.readFileSync(dbFile, 'utf8'));
else {
  const seed = JSON.parse(fs.readFileSync(cfg.seed, 'utf8'));
  db = { seq: 0, companies: { [seed.company.id]: seed.company }, users: [], tokens: {}, settings: {}, t: {} };
  for (const u of seed.users) db.users.push(Object.assign({ company: seed.company.id, idx: String(++db.seq), sms_dn: seed.company.sms_dn,
    reg_time: now(), description: '', avatar_url: '' }, u));
  for (const n of seed.notices || []) table('notices').push(Object.assign({ idx: String(++db.seq), reg_time: now(), start_time: now(), end_time: '' }, n));
}
{ const seed = JSON.parse(fs.readFileSync(cfg.seed, 'utf8'));   // the Firebase-chat and Eple companies and their users, when the store predates them
  for (const fc of [seed.firebase_company, seed.eple_company]) if (fc) { if (!db.companies[fc.id]) db.companies[fc.id] = { id: fc.id, name: fc.name, sms_dn: fc.sms_dn, meta: fc.meta };
    for (const u of fc.users) if (!db.users.some(x => x.user_id === u.user_id)) db.users.push(Object.assign({ company: fc.id, idx: String(++db.seq), sms_dn: fc.sms_dn, reg_time: now(), description: '', avatar_url: '' }, u)); }
  for (const u of seed.extra_users || []) if (!db.users.some(x => x.user_id === u.user_id))   // the seed company's extra test users
    db.users.push(Object.assign({ company: seed.company.id, idx: String(++db.seq), sms_dn: seed.company.sms_dn, reg_time: now(), description: '', avatar_url: '' }, u));
  for (const k of ['cti_codes', 'cti_sub_codes']) for (const c of seed[k] || []) {   // the seed company's CRM codes, added or brought up to date
    const x = table(k).find(y => y.codes === c.codes && y.user_code === c.user_code && y.user_sub_code === c.user_sub_code);
    if (x) Object.assign(x, c); else table(k).push(Object.assign({ idx: String(++db.seq), company: seed.company.id }, c)); } }
let saveTimer = null;
function save() { if (!saveTimer) saveTimer = setTimeout(() => { saveTimer = null; fs.writeFileSync(dbFile + '.tmp', JSON.stringify(db)); fs.renameSync(dbFile + '.tmp', dbFile); }, 200); }
function table(name) { return db.t[name] || (db.t[name] = []); }
function now() { return new Date().toISOString().replace('T', ' ').slice(0, 19); }
function add(name, row) { row.idx = String(++db.seq); table(name).push(row); save(); return row; }
function ids(v) { return (Array.isArray(v) ? v : String(v == null ? '' : v).replace(/[\[\]"]/g, '').split(',')).map(s => String(s).trim()).filter(Boolean); }
function remove(name, pred) { const t = table(name), n = t.length; db.t[name] = t.filter(r => !pred(r)); save(); return n - db.t[name].length; }
function settings(uid) { return db.settings[uid] || (db.settings[uid] = {}); }
function user(id) { return db.users.find(u => u.user_id === id || u.sip_id === id || u.mobile === id || u.ext === id); }

// ---- tokens: access tokens are random and kept; the Firebase token is a legacy custom token (HS256 JWT) ----
function b64u(b) { return Buffer.from(b).toString('base64').replace(/=+$/, '').replace(/\+/g, '-').replace(/\//g, '_'); }
function fbToken(u) {
  const h = b64u(JSON.stringify({ typ: 'JWT', alg: 'HS256' }));
  const p = b64u(JSON.stringify({ v: 0, iat: Math.floor(Date.now() / 1000), d: { uid: u.user_id, company: u.company } }));
  return h + '.' + p + '.' + b64u(crypto.createHmac('sha256', cfg.firebaseSecret).update(h + '.' + p).digest());
}
function issueTokens(u) {
  const access = crypto.randomBytes(24).toString('hex'), refresh = crypto.randomBytes(24).toString('hex');
  db.tokens[access] = u.user_id; save();
  return { fbtoken: fbToken(u), access_token: access, refresh_token: refresh, expires_in: '86400' };
}

// ---- outgoing clients: Parse REST, Firebase REST, push hook (failures are logged, never fatal) ----
function call(url, method, body, headers) {
  return new Promise(resolve => {
    const u = new URL(url), mod = u.protocol === 'https:' ? https : http, data = body === undefined ? null : Buffer.from(JSON.stringify(body));
    const req = mod.request(u, { method, rejectUnauthorized: false, headers: Object.assign({ 'Content-Type': 'application/json' },
      data ? { 'Content-Length': data.length } : {}, headers) }, res => {
      let s = ''; res.on('data', c => s += c); res.on('end', () => { let j = null; try { j = JSON.parse(s); } catch (e) {}
        if (res.statusCode >= 300) { console.error('[api]', method, url, res.statusCode, s.slice(0, 200)); j = null; } resolve(j); });
    });
    req.on('error', e => { console.error('[api]', method, url, e.message); resolve(null); });
    if (data) req.write(data); req.end();
  });
}
const parse = (method, p, body) => call(cfg.parse + p, method, body,
  Object.assign({ 'X-Parse-Application-Id': cfg.parseAppId }, cfg.parseMaster ? { 'X-Parse-Master-Key': cfg.parseMaster } : {}));
const fb = (method, p, body) => call(cfg.firebase + p.replace(/^\//, '').replace(/\/?$/, '.json') + '?auth=' + cfg.firebaseSecret, method, body);
const push = (uid, frame) => call(cfg.pushHook, 'POST', { user: uid, frame: Object.assign({ uuid: crypto.randomUUID(), func: 'push' }, frame) });

// ---- request parsing ----
function parseQuery(q) {                 // the app does not URL-encode its query strings
  const o = {};
  for (const kv of (q || '').split('&')) { if (!kv) continue; const i = kv.indexOf('='), k = i < 0 ? kv : kv.slice(0, i), v = i < 0 ? '' : kv.slice(i + 1);
    try { o[k] = decodeURIComponent(v.replace(/\+/g, ' ')); } catch (e) { o[k] = v; } }
  return o;
}
function parseMultipart(buf, boundary) {  // fields as strings, files as {name, filename, data}
  const out = { fields: {}, files: [] }, sep = Buffer.from('--' + boundary);
  let pos = buf.indexOf(sep);
  while (pos >= 0) {
    const start = pos + sep.length; if (buf.slice(start, start + 2).toString() === '--') break;
    const next = buf.indexOf(sep, start); if (next < 0) break;
    const part = buf.slice(start + 2, next - 2), he = part.indexOf('\r\n\r\n');
    const head = part.slice(0, he).toString(), data = part.slice(he + 4);
    const name = (/name="([^"]*)"/.exec(head) || [])[1], fname = (/filename="([^"]*)"/.exec(head) || [])[1];
    if (fname !== undefined) out.files.push({ name, filename: path.basename(fname), data }); else if (name) out.fields[name] = data.toString();
    pos = next;
  }
  return out;
}
function readBody(req) {
  return new Promise(resolve => { const c = []; req.on('data', d => c.push(d)); req.on('end', () => resolve(Buffer.concat(c))); });
}
function safeName(s) { return String(s || '').replace(/[^\w.\-가-힣]/g, '_').replace(/^\.+/, ''); }

const ctx = { cfg, db, table, add, ids, remove, settings, user, save, now, issueTokens, parse, fb, push, filesDir, safeName };
const routes = require('./routes')(ctx);

async function handle(port, req, res) {
  const u = new URL(req.url, 'https://x'), p = decodeURIComponent(u.pathname);
  const raw = await readBody(req), ct = req.headers['content-type'] || '';
  let P = parseQuery(u.search.slice(1)), files = [];
  try {
    if (ct.startsWith('multipart/')) { const m = parseMultipart(raw, /boundary=("?)([^";]+)\1/.exec(ct)[2]); Object.assign(P, m.fields); files = m.files; }
    else if (raw.length && ct.includes('x-www-form-urlencoded')) Object.assign(P, parseQuery(raw.toString()));
    else if (raw.length) { const j = JSON.parse(raw.toString()); if (j && typeof j === 'object' && !Array.isArray(j)) Object.assign(P, j); else P._body = j; }
  } catch (e) { P._raw = raw.toString(); }
  const me = user(db.tokens[P.oauth_token] || P.user_id || P.userid || P.myid || P.from_user || P.local_device_id || P.agentID || '');
  const r = { port, path: p, method: req.method, files, me, req };
  let h = routes[port + ' ' + p] || routes['* ' + p];
  if (!h && port === cfg.internalPort) h = routes['internal ' + p] || Object.keys(routes).filter(k => k.endsWith(' ' + p)).map(k => routes[k])[0];
  let out;
  try { out = h ? await h(P, r) : routes.static(P, r); }
  catch (e) { console.error('[api] error', port, p, e.stack); out = { code: 500, result: 'error', message: e.message }; }
  if (out && out.file) { res.writeHead(200, { 'Content-Type': out.type || 'application/octet-stream', 'Content-Length': out.file.length }); return res.end(out.file); }
  if (out && out.html) { res.writeHead(200, { 'Content-Type': 'text/html; charset=utf-8' }); return res.end(out.html); }
  if (out == null) { res.writeHead(404, { 'Content-Type': 'application/json' }); return res.end('{"code":404,"result":"not found"}'); }
  const body = typeof out === 'string' ? out : JSON.stringify(out);
  console.log('[api]', port, req.method, p, body.length > 160 ? body.slice(0, 160) + '...' : body);
  res.writeHead(200, { 'Content-Type': 'application/json; charset=utf-8' }); res.end(body);
}

const tls = { cert: fs.readFileSync(cfg.cert), key: fs.readFileSync(cfg.key) };
for (const port of cfg.ports)
  https.createServer(tls, (q, s) => handle(port, q, s)).on('error', e => console.error('[api] port', port, e.message)).listen(port, () => console.log('[api] https on', port));
http.createServer((q, s) => handle(cfg.internalPort, q, s)).listen(cfg.internalPort, '127.0.0.1', () => console.log('[api] internal http on', cfg.internalPort));
