// Local replacement of the company's Firebase realtime database: the firebase-server package
// speaks the legacy wire protocol of the app's Firebase 2.x client over wss on this port, and
// the same TLS port serves the database's REST API (<root>/path.json, as the app and the local
// API use it). Data is kept in data/firebase.json between runs. A valid custom token (HS256,
// signed with FIREBASE_SECRET, as the API issues at sign-in) is needed to read or write; the
// secret itself is an admin credential for REST.
'use strict';
const fs = require('fs'), path = require('path'), https = require('https');
const FirebaseServer = require('firebase-server');

const E = process.env, STUBS = path.join(__dirname, '..');
const port = +(E.FIREBASE_PORT || 5000);
const host = E.FIREBASE_HOST || 'rtdb.partner-one.example';
const secret = E.FIREBASE_SECRET || 'local-firebase-secret';
const dataFile = E.FIREBASE_DATA || path.join(STUBS, 'data', 'firebase.json');

fs.mkdirSync(path.dirname(dataFile), { recursive: true });
const initial = fs.existsSync(dataFile) ? JSON.parse(fs.readFileSync(dataFile, 'utf8')) : null;

const server = https.createServer({ cert: fs.readFileSync(path.join(STUBS, 'tls', 'server.crt')), key: fs.readFileSync(path.join(STUBS, 'tls', 'server.key')) }, rest);
let fb, db;
server.listen(port, () => {
  // The handshake names host:port as the database's internal host; the client reconnects there.
  fb = new FirebaseServer({ server }, `${host}:${port}`, initial);
  fb.setAuthSecret(secret);
  fb.setRules({ rules: { '.read': 'auth != null', '.write': 'auth != null' } });
  db = fb.app.database();
  // Save the whole tree shortly after each change.
  let saveTimer = null;
  fb.baseRef.on('value', snap => {
    const val = snap.exportVal();
    clearTimeout(saveTimer);
    saveTimer = setTimeout(() => { fs.writeFileSync(dataFile + '.tmp', JSON.stringify(val)); fs.renameSync(dataFile + '.tmp', dataFile); }, 200);
  });
  console.log(`[firebase] wss and REST on https://${host}:${port}/ (data ${dataFile})`);
});

// Who a REST request acts as: the secret is admin, a token is its "d" claims, else nobody.
function authOf(cred) {
  if (!cred) return null;
  if (cred === secret) return { admin: true };
  try { const t = fb.tokenValidator.decode(cred); return { auth: t.d || { uid: t.uid || t.sub } }; } catch (e) { return null; }
}

function send(res, status, body) {
  const s = JSON.stringify(body === undefined ? null : body);
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(s) });
  res.end(s);
}

// Query parameters as the REST API reads them: orderBy="$key" / "$value" / "child",
// startAt/endAt/equalTo (JSON values), limitToFirst/limitToLast. Quotes may come unencoded.
function query(ref, q) {
  const arg = k => { const v = q.get(k); if (v == null) return undefined; try { return JSON.parse(v); } catch (e) { return v; } };
  const orderBy = arg('orderBy');
  if (orderBy === '$key') ref = ref.orderByKey();
  else if (orderBy === '$value') ref = ref.orderByValue();
  else if (orderBy === '$priority') ref = ref.orderByPriority();
  else if (typeof orderBy === 'string') ref = ref.orderByChild(orderBy);
  if (arg('startAt') !== undefined) ref = ref.startAt(arg('startAt'));
  if (arg('endAt') !== undefined) ref = ref.endAt(arg('endAt'));
  if (arg('equalTo') !== undefined) ref = ref.equalTo(arg('equalTo'));
  if (arg('limitToFirst') !== undefined) ref = ref.limitToFirst(+arg('limitToFirst'));
  if (arg('limitToLast') !== undefined) ref = ref.limitToLast(+arg('limitToLast'));
  return ref;
}

function rest(req, res) {
  const u = new URL(req.url.replace(/"/g, '%22'), 'https://x');
  let p = decodeURIComponent(u.pathname);
  if (!p.endsWith('.json')) return send(res, 404, { error: 'Not found: REST paths end in .json' });
  p = p.slice(0, -5).replace(/^\/+|\/+$/g, '');
  const who = authOf(u.searchParams.get('auth') || (req.headers.authorization || '').replace(/^Bearer\s+/i, ''));
  const method = (req.headers['x-http-method-override'] || req.method).toUpperCase();
  const allowed = op => {
    if (!who) return false;
    if (who.admin) return true;
    const as = fb.targaryen.as(who.auth);
    return (op === 'read' ? as.read(p) : as[op](p, bodyValue, Date.now())).allowed;
  };
  let bodyValue;
  const chunks = [];
  req.on('data', c => chunks.push(c));
  req.on('end', async () => {
    try {
      const raw = Buffer.concat(chunks).toString();
      bodyValue = raw ? JSON.parse(raw) : null;
      const ref = p ? db.ref(p) : db.ref();
      if (method === 'GET') {
        if (!allowed('read')) return send(res, 401, { error: 'Permission denied' });
        const snap = await query(ref, u.searchParams).once('value');
        const val = snap.val();
        if (u.searchParams.get('shallow') === 'true' && val && typeof val === 'object') return send(res, 200, Object.fromEntries(Object.keys(val).map(k => [k, true])));
        return send(res, 200, val);
      }
      if (method === 'PUT') {
        if (!allowed('write')) return send(res, 401, { error: 'Permission denied' });
        ref.set(bodyValue);  // the in-process database is offline: a write applies at once, its promise never settles
        return send(res, 200, bodyValue);
      }
      if (method === 'PATCH') {
        if (!allowed('update')) return send(res, 401, { error: 'Permission denied' });
        ref.update(bodyValue || {});
        return send(res, 200, bodyValue);
      }
      if (method === 'POST') {
        const child = ref.push();
        p = p ? p + '/' + child.key : child.key;
        if (!allowed('write')) return send(res, 401, { error: 'Permission denied' });
        child.set(bodyValue);
        return send(res, 200, { name: child.key });
      }
      if (method === 'DELETE') {
        bodyValue = null;
        if (!allowed('write')) return send(res, 401, { error: 'Permission denied' });
        ref.remove();
        return send(res, 200, null);
      }
      send(res, 405, { error: 'Method not allowed' });
    } catch (e) {
      send(res, 400, { error: e.message });
    }
  });
}
