// Local replacement of the company's private push server. The app keeps one WebSocket open to
// wss://<company host>:6003 (subprotocol "/ws") and speaks binary frames: a 2-byte type, a 2-byte
// big-endian body length, then a UTF-8 JSON body.
//   RR  app -> server {userID, voipNum, pushToken, oauthToken}; server -> app {result_code, result_message}
//   GM  app -> server {userID, oauthToken, pushToken}; server -> app a JSON array of the messages
//       kept while the user was away (oldest first)
//   SM  server -> app one message {type, uuid, ...}; app -> server the ack {userID, result_code, result_message, uuid}
// Registration checks the access token against those the local API issued (POST /token below,
// or the "tokens" map of the API's store, stubs/api/data/db.json).
// The local API pushes with POST http://127.0.0.1:6004/push {user, frame: {type, ...}}: the frame
// goes out at once to a registered connection of that user (by user id or VoIP number), else
// it is kept for the user's next GM. State is kept in data/push.json.
'use strict';
const fs = require('fs'), path = require('path'), https = require('https'), http = require('http'), crypto = require('crypto');
const { WebSocketServer } = require('ws');

const E = process.env, STUBS = path.join(__dirname, '..');
const port = +(E.PUSH_PORT || 6003), hookPort = +(E.PUSH_HOOK_PORT || 6004);
const dataFile = E.PUSH_DATA || path.join(STUBS, 'data', 'push.json');
const apiStore = E.API_DB || path.join(STUBS, 'api', 'data', 'db.json');

fs.mkdirSync(path.dirname(dataFile), { recursive: true });
// tokens: access token -> user id; numbers: VoIP number -> user id; pending: user id -> [message]
const state = fs.existsSync(dataFile) ? JSON.parse(fs.readFileSync(dataFile, 'utf8')) : { tokens: {}, numbers: {}, pending: {} };
let saveTimer = null;
function save() {
  clearTimeout(saveTimer);
  saveTimer = setTimeout(() => { fs.writeFileSync(dataFile + '.tmp', JSON.stringify(state)); fs.renameSync(dataFile + '.tmp', dataFile); }, 200);
}
const online = new Map();   // user id -> Set of registered sockets

function frame(type, body) {
  const json = Buffer.from(typeof body === 'string' ? body : JSON.stringify(body), 'utf8');
  if (json.length > 0xffff) throw new Error('frame body over 65535 bytes');
  const head = Buffer.alloc(4);
  head.write(type, 0, 2, 'utf8');
  head.writeUInt16BE(json.length, 2);
  return Buffer.concat([head, json]);
}

function apiDb() { try { return JSON.parse(fs.readFileSync(apiStore, 'utf8')); } catch (e) { return {}; } }
function userOf(id) {
  if (state.numbers[id]) return state.numbers[id];
  const user = (apiDb().users || []).find(u => u.sip_id === id);
  return user ? user.user_id : id;
}

// A user the push server has heard of: registered here once, holding an access token, or a user
// of the API's store.
function known(uid) {
  if (online.has(uid) || Object.values(state.numbers).includes(uid) || Object.values(state.tokens).includes(uid)) return true;
  const db = apiDb();
  return Object.values(db.tokens || {}).includes(uid) || (db.users || []).some(u => u.user_id === uid);
}

function tokenUser(token) {
  if (state.tokens[token]) return state.tokens[token];
  try { return (JSON.parse(fs.readFileSync(apiStore, 'utf8')).tokens || {})[token]; } catch (e) { return undefined; }
}

function deliver(uid, msg) {
  const sockets = online.get(uid);
  if (sockets && sockets.size) {
    for (const ws of sockets) ws.send(frame('SM', msg));
    console.log(`[push] SM to ${uid}: ${msg.type} ${msg.uuid}`);
    return true;
  }
  (state.pending[uid] = state.pending[uid] || []).push(msg);
  save();
  console.log(`[push] kept for ${uid}: ${msg.type} ${msg.uuid}`);
  return false;
}

function onFrame(ws, buf) {
  if (buf.length < 4) return;
  const type = buf.toString('utf8', 0, 2), len = buf.readUInt16BE(2);
  let body;
  try { body = JSON.parse(buf.toString('utf8', 4, 4 + len)); } catch (e) { console.log('[push] bad frame body'); return; }
  if (type === 'RR') {
    const ok = body.userID && body.oauthToken && tokenUser(body.oauthToken) === body.userID;
    if (ok) {
      ws.userID = body.userID;
      if (!online.has(ws.userID)) online.set(ws.userID, new Set());
      online.get(ws.userID).add(ws);
      if (body.voipNum) { state.numbers[body.voipNum] = body.userID; save(); }
    }
    console.log(`[push] RR ${body.userID}: ${ok ? 'registered' : 'refused (unknown access token)'}`);
    ws.send(frame('RR', ok ? { userID: body.userID, result_code: 200, result_message: 'success' }
                           : { userID: body.userID || '', result_code: 401, result_message: 'invalid access token' }));
  } else if (type === 'GM') {
    if (!ws.userID || ws.userID !== body.userID) return ws.send(frame('GM', []));
    const list = state.pending[ws.userID] || [];
    delete state.pending[ws.userID];
    save();
    console.log(`[push] GM ${ws.userID}: ${list.length} kept message(s)`);
    ws.send(frame('GM', list));
  } else if (type === 'SM') {
    console.log(`[push] ack from ${body.userID}: ${body.uuid} ${body.result_code}`);
  }
}

const tls = { cert: fs.readFileSync(path.join(STUBS, 'tls', 'server.crt')), key: fs.readFileSync(path.join(STUBS, 'tls', 'server.key')) };
const server = https.createServer(tls, (req, res) => { res.writeHead(426); res.end('WebSocket only\n'); });
const wss = new WebSocketServer({ noServer: true });
server.on('upgrade', (req, socket, head) => {
  // The app asks for the subprotocol "/ws", which is not an RFC 6455 token, so it is answered
  // here rather than by ws's own parser.
  const asked = req.headers['sec-websocket-protocol'];
  delete req.headers['sec-websocket-protocol'];
  wss.once('headers', headers => { if (asked) headers.push('Sec-WebSocket-Protocol: ' + asked.split(',')[0].trim()); });
  wss.handleUpgrade(req, socket, head, ws => wss.emit('connection', ws, req));
});
wss.on('connection', (ws, req) => {
  console.log(`[push] connection from ${req.socket.remoteAddress}`);
  ws.on('message', (data, isBinary) => onFrame(ws, Buffer.isBuffer(data) ? data : Buffer.from(data)));
  ws.on('close', () => { if (ws.userID && online.has(ws.userID)) online.get(ws.userID).delete(ws); });
});
server.listen(port, () => console.log(`[push] wss on ${port}`));

// Local hook for the API: POST /push {user, frame} (or the frame's fields beside "user"),
// POST /token {user, token} when it issues an access token.
function readJson(req) {
  return new Promise((resolve, reject) => {
    const c = []; req.on('data', d => c.push(d));
    req.on('end', () => { try { resolve(JSON.parse(Buffer.concat(c).toString() || '{}')); } catch (e) { reject(e); } });
  });
}
http.createServer(async (req, res) => {
  const reply = (code, body) => { res.writeHead(code, { 'Content-Type': 'application/json' }); res.end(JSON.stringify(body)); };
  try {
    const body = req.method === 'POST' ? await readJson(req) : {};
    if (req.url === '/push' && body.user) {
      const msg = Object.assign({}, body.frame || body);
      delete msg.user;
      if (!msg.type) return reply(400, { error: 'frame needs a type' });
      msg.uuid = msg.uuid || crypto.randomUUID();
      const uid = userOf(String(body.user));
      return reply(200, { user: uid, uuid: msg.uuid, known: known(uid), delivered: deliver(uid, msg) });
    }
    if (req.url === '/token' && body.user && body.token) {
      state.tokens[body.token] = String(body.user); save();
      return reply(200, { ok: true });
    }
    if (req.url === '/online' && req.method === 'GET') return reply(200, [...online.keys()].filter(u => online.get(u).size));
    reply(404, { error: 'POST /push {user, frame} or /token {user, token}' });
  } catch (e) { reply(400, { error: e.message }); }
}).listen(hookPort, '127.0.0.1', () => console.log(`[push] hook http://127.0.0.1:${hookPort}/push`));
