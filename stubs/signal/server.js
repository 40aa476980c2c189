// Local replacement of the company's WebRTC signalling server for direct video calls, on
// https://<company host>:9815 with socket.io. The app connects with auth {room_key, user_number},
// joins the room (ack 200, or 480 when full), and the server relays offers, answers and ICE
// candidates ("signal_message") between the room's sockets, announces joins, leaves and
// hang-ups, invites numbers by push, and ends the room when one side is left alone.
// The same port serves the API's /api/* video-call paths: every other HTTP request is passed
// to the local API (stubs/api) on its internal port; the API's createCall, rejectCall and
// busyCall answers are also applied to the rooms here.
'use strict';
const fs = require('fs'), path = require('path'), https = require('https'), http = require('http');
const { Server } = require('socket.io');

const E = process.env, STUBS = path.join(__dirname, '..');
const port = +(E.SIGNAL_PORT || 9815);
const apiInternal = E.API_INTERNAL_URL || `http://127.0.0.1:${E.API_INTERNAL_PORT || 6005}`;
const pushHook = E.PUSH_HOOK || 'http://127.0.0.1:6004/push';
const MAX_MEMBERS = +(E.SIGNAL_MAX_MEMBERS || 4);

const rooms = new Map();   // roomKey -> {members: Map socketId -> user_number, invited: Set, ended, connectTime}
function room(key) {
  if (!rooms.has(key)) rooms.set(key, { members: new Map(), invited: new Set(), ended: false, connectTime: null });
  return rooms.get(key);
}
function now() { return new Date().toISOString().replace('T', ' ').slice(0, 19); }

function post(url, body) {
  return new Promise(resolve => {
    const data = Buffer.from(JSON.stringify(body));
    const req = http.request(url, { method: 'POST', headers: { 'Content-Type': 'application/json', 'Content-Length': data.length } }, res => {
      const c = []; res.on('data', d => c.push(d));
      res.on('end', () => { try { resolve(JSON.parse(Buffer.concat(c).toString())); } catch (e) { resolve(null); } });
    });
    req.on('error', e => { console.log(`[signal] POST ${url}: ${e.message}`); resolve(null); });
    req.end(data);
  });
}
// Tells the API when a call is up, for its video-call log.
function reportConnected(roomKey) { post(apiInternal + '/api/connected', { roomKey }); }

const tls = { cert: fs.readFileSync(path.join(STUBS, 'tls', 'server.crt')), key: fs.readFileSync(path.join(STUBS, 'tls', 'server.key')) };
const server = https.createServer(tls, proxyToApi);
const io = new Server(server, { cors: { origin: true } });

io.use((socket, next) => {
  const { room_key, user_number } = socket.handshake.auth || {};
  if (!room_key || !user_number) return next(new Error('not authorized'));
  if (rooms.has(room_key) && rooms.get(room_key).ended) return next(new Error('call ended'));
  socket.data.roomKey = String(room_key);
  socket.data.userNumber = String(user_number);
  next();
});

io.on('connection', socket => {
  const me = socket.data.userNumber;
  console.log(`[signal] connect ${socket.id} ${me} room ${socket.data.roomKey}`);

  socket.on('joinRoom', (roomKey, ack) => {
    const key = String(roomKey || socket.data.roomKey), r = room(key);
    const reply = typeof ack === 'function' ? ack : () => {};
    if (r.ended) return reply(410);
    // The same number joining again from another socket replaces the older one.
    for (const [sid, num] of r.members) {
      if (num === me && sid !== socket.id) {
        io.to(sid).emit('onDupLogin');
        r.members.delete(sid);
        const old = io.sockets.sockets.get(sid);
        if (old) old.disconnect(true);
      }
    }
    if (!r.members.has(socket.id) && r.members.size >= MAX_MEMBERS) return reply(480);
    socket.data.roomKey = key;
    r.members.set(socket.id, me);
    r.invited.delete(me);
    socket.join(key);
    reply(200);
    socket.to(key).emit('onJoinOtherUser', { socket_id: socket.id, user_number: me });
    console.log(`[signal] ${me} joined ${key} (${r.members.size} in room)`);
    // The caller's contacts, for the invite search of the call screen.
    post(apiInternal + '/post/get_address_list.json', { userid: me, user_id: me, srch_type: '', srch_word: '' })
      .then(list => { if (Array.isArray(list)) socket.emit('onContactList', list); });
  });

  socket.on('signal_message', (to, message) => {
    const r = rooms.get(socket.data.roomKey);
    if (!r || !r.members.has(socket.id) || !r.members.has(String(to))) return;
    io.to(String(to)).emit('signal_message', socket.id, me, message);
  });

  socket.on('callConnect', () => {
    const r = rooms.get(socket.data.roomKey);
    if (r && !r.connectTime) { r.connectTime = now(); reportConnected(socket.data.roomKey); }
  });

  const invite = how => (number, ack) => {
    const reply = typeof ack === 'function' ? ack : () => {};
    const key = socket.data.roomKey, r = rooms.get(key), num = String(number || '');
    if (!r || !r.members.has(socket.id) || !num) return reply(403);
    if (r.members.size + r.invited.size >= MAX_MEMBERS) return reply(490);
    for (const [k, other] of rooms) if (k !== key && !other.ended && [...other.members.values()].includes(num)) return reply(480);
    if (how !== 'push') { r.invited.add(num); return reply(200); }
    post(pushHook, { user: num, frame: { type: 'video_call', from_number: me, roomKey: key, isInviteCall: '1' } }).then(res => {
      if (!res || !res.known) return reply(410);
      r.invited.add(num);
      reply(200);
    });
  };
  socket.on('inviteCall', invite('push'));
  socket.on('inviteCallBySms', invite('sms'));
  socket.on('inviteCallByShare', invite('share'));

  function leave(hungUp) {
    const key = socket.data.roomKey, r = rooms.get(key);
    if (!r || !r.members.delete(socket.id)) return;
    socket.leave(key);
    if (hungUp) socket.to(key).emit('onHangupFromOtherUser', me);
    else socket.to(key).emit('onDisconnectingOtherUser', { socket_id: socket.id, user_number: me });
    // Left alone after the call was up (or after a hang-up), the last one is told the call ended.
    if (!r.ended && r.members.size <= 1 && (hungUp || r.connectTime)) {
      r.ended = true;
      post(apiInternal + '/api/ended', { roomKey: key });   // the API logs the call's end
      for (const sid of r.members.keys()) io.to(sid).emit('onHangup', me);
      console.log(`[signal] room ${key} ended`);
    }
  }
  socket.on('hangup', () => leave(true));
  socket.on('disconnect', () => { leave(false); console.log(`[signal] disconnect ${socket.id} ${me}`); });
});

// Every other request goes to the API; createCall/rejectCall/busyCall also act on the rooms.
function proxyToApi(req, res) {
  const c = [];
  req.on('data', d => c.push(d));
  req.on('end', () => {
    const body = Buffer.concat(c), p = req.url.split('?')[0];
    let params = {};
    try { params = JSON.parse(body.toString() || '{}'); } catch (e) { params = Object.fromEntries(new URLSearchParams(body.toString())); }
    const headers = Object.assign({}, req.headers, { host: new URL(apiInternal).host, 'content-length': body.length });
    const up = http.request(apiInternal + req.url, { method: req.method, headers }, ures => {
      const rc = [];
      ures.on('data', d => rc.push(d));
      ures.on('end', () => {
        const out = Buffer.concat(rc);
        afterApi(p, params, out);
        res.writeHead(ures.statusCode, ures.headers);
        res.end(out);
      });
    });
    up.on('error', e => { res.writeHead(502, { 'Content-Type': 'application/json' }); res.end(JSON.stringify({ code: 502, result: 'api unreachable: ' + e.message })); });
    up.end(body);
  });
}
function afterApi(p, params, out) {
  let answer = {};
  try { answer = JSON.parse(out.toString()); } catch (e) { return; }
  if (/^\/api\/createCall/.test(p) && answer && answer.roomKey) {
    const r = room(String(answer.roomKey));
    if (params.remote_device_id) r.invited.add(String(params.remote_device_id));
  } else if ((p === '/api/rejectCall' || p === '/api/busyCall') && params.roomKey && rooms.has(String(params.roomKey))) {
    const key = String(params.roomKey), r = rooms.get(key), who = String(params.local_device_id || '');
    r.invited.delete(who);
    io.to(key).emit(p === '/api/rejectCall' ? 'onRejectCall' : 'onBusyCall', who, String(params.remote_device_id || ''));
    // A refused 1:1 call (not an invitation into a running call) ends the room.
    if (String(params.isInviteCall || '0') !== '1' && !r.connectTime) {
      r.ended = true;
      for (const sid of r.members.keys()) io.to(sid).emit('onHangup', who);
    }
  }
}

server.listen(port, () => console.log(`[signal] socket.io on https://0.0.0.0:${port} (other paths -> ${apiInternal})`));
