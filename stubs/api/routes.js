// Local replacement of the company's HTTPS API: the table of routes ("<port> <path>", or "* <path>"
// for any port) and their handlers, written from the app's requests and the fields it reads back.
'use strict';
const fs = require('fs'), path = require('path'), crypto = require('crypto');

module.exports = function (c) {
  const { db, table, add, ids, remove, settings, user, now, parse, fb, cfg } = c;
  const push = (id, frame) => c.push(id, Object.assign(dndFrame(id), frame));   // every push says whether DND is on now
  const OK = { code: 200, result: 'success' }, OKK = { code: 200, result: 'ok' }, R0 = { result_code: '0', result_message: 'success' };
  const FAIL = (code, msg) => ({ code, result: msg || 'fail' }), R1 = msg => ({ result_code: '1', result_message: msg });
  const uid = (P, r) => (r.me && r.me.user_id) || P.userid || P.user_id || P.from_user || '';
  const co = (P, r) => (r.me && r.me.company) || P.company || '';
  const ms = () => Date.now();
  const clean = P => { const o = Object.assign({}, P); delete o.oauth_token; delete o.tok; delete o._raw; return o; };
  const js = v => { if (typeof v !== 'string') return v; try { return JSON.parse(v); } catch (e) { return v; } };
  const page = (rows, P) => { const s = +P.sLimit || 0, e = P.eLimit ? +P.eLimit : rows.length; return rows.slice(s, s + Math.max(e, 0) || rows.length); };
  const has = (s, w) => !w || String(s || '').toLowerCase().includes(String(w).toLowerCase());
  // per-user settings documents: get answers the stored values over the defaults, set stores the given keys
  const cfgGet = (name, defs, wrap) => (P, r) => { const v = Object.assign({}, defs, settings(uid(P, r))[name]); return wrap ? wrap(v, P, r) : Object.assign({}, OK, v); };
  const cfgSet = (name, keys, resp) => (P, r) => { const s = settings(uid(P, r)); s[name] = Object.assign(s[name] || {}, pick(P, keys)); c.save(); return resp || OK; };
  const pick = (P, keys) => { const o = {}; for (const k of keys || Object.keys(clean(P))) if (P[k] !== undefined) o[k] = P[k]; return o; };
  // owned rows: insert, list, update and delete by a key
  const ins = (t, resp, extra) => (P, r) => { const row = add(t, Object.assign(clean(P), { owner: uid(P, r), reg_time: now() }, extra && extra(P, r))); return typeof resp === 'function' ? resp(row) : (resp || OK); };
  const lst = (t, f) => (P, r) => table(t).filter(x => x.owner === uid(P, r) && (!f || f(x, P)));
  const del = (t, key, pkey, resp) => (P, r) => { const v = ids(P[pkey || key]); remove(t, x => x.owner === uid(P, r) && v.includes(String(x[key]))); return resp || OK; };
  const upd = (t, key, resp) => (P, r) => { const x = table(t).find(x => x.owner === uid(P, r) && String(x[key]) === String(P[key])); if (!x) return FAIL(404, 'not found'); Object.assign(x, clean(P), { update_time: now() }); c.save(); return resp || OK; };

  // ---------- users, sign-in and the company flags ----------
  function meta(u) { const cm = db.companies[u.company] || { meta: {} }; return Object.assign({}, cm.meta, u.meta, { FIRE_ROOT: cfg.fireRoot }); }   // a user's own function settings over the company's
  function orgUser(u) { return { idx: u.idx, userid: u.user_id, username: u.user_name, groups: u.groups || '', company: u.company, orders: u.idx, ext: u.ext || '',
    mobile: u.mobile || '', voip: u.sip_id || '', fax: '', etc: '', grade: u.grade || '', email: u.email || '', description: u.description || '',
    favorite_yn: 'N', avatar_url: u.avatar_url || '', types: 'ORGAN' }; }
  async function signIn(P, r) {
    const u = user(P.user_id);
    if (!u || u.user_id !== P.user_id || u.password !== P.password) return FAIL(400, 'id or password mismatch');
    if (u.status === 'pause') return FAIL(480, 'paused');
    Object.assign(u, pick(P, ['token', 'udid', 'device_type', 'device_model', 'os_ver', 'app_ver']), { last_login: now() }); c.save();
    const t = c.issueTokens(u);
    await ensureParseUser(u);
    await fb('PATCH', `USERS/${u.company}/${u.user_id}`, { udid: P.udid || '', mobile_status: '1', username: u.user_name, userid: u.user_id });
    return Object.assign({ code: 200, result: 'OK', sip_id: u.sip_id, password: u.sip_password, domain: cfg.sipHost, port: String(cfg.sipPort),
      company: u.company, sms_dn: u.sms_dn || '', sms_cid_dn: settings(u.user_id).sms_cid_dn || u.sms_dn || '', need_pswd_update: '0',
      member_type: u.member_type || '1', payment_type: u.payment_type || 'postpaid', rec_cd: settings(u.user_id).rec_flag || '0', bridge_user: String((settings(u.user_id).bridge || {}).bridge_mode) === '1' ? '1' : '0',
      bridge_phonenum: ((settings(u.user_id).bridge || {}).bridge_phonenum || '').replace(/^x$/, ''), rechg_type: 'null', vms_cd: (settings(u.user_id).vmsflag || {}).vms_flag || '0', rcc_use: u.rcc_use || '0', rcc_dn: '', cb_permission: '1',
      dtmf_type: +(settings(u.user_id).dtmf_flag || 0), agent_type: u.agent_type || '0', admin_yn: u.admin_yn || 'N',
      company_meta: JSON.stringify(meta(u)) }, t);
  }
  async function ensureParseUser(u) {         // the app logs in to Parse with its own user id and password
    const q = await parse('GET', '/users?where=' + encodeURIComponent(JSON.stringify({ username: u.user_id })));
    const found = q && q.results && q.results[0];
    if (found) { if (u.parse_pw !== u.password) await parse('PUT', '/users/' + found.objectId, { password: u.password, sms_dn: u.sms_dn || '' }); u.parse_id = found.objectId; }
    else { const n = await parse('POST', '/users', { username: u.user_id, password: u.password, sms_dn: u.sms_dn || '', chat_room_list: {}, sms_time_list: {}, mo_room_list: {}, room_time_lists: {} }); if (n) u.parse_id = n.objectId; }
    if (u.parse_id) u.parse_pw = u.password; c.save();
  }
  // _User room lists: chat_room_list, sms_time_list, room_time_lists {room: create ms}; mo_room_list {rep number: {room: create ms}};
  // conference rooms also go in the room_list relation (ROOMS)
  const LISTS = { chat: 'chat_room_list', sms: 'sms_time_list', conf: 'room_time_lists', mo: 'mo_room_list' };
  async function parseUserRoom(userId, kind, roomId, on, rep) {
    const u = user(userId); if (!u) return; if (!u.parse_id) await ensureParseUser(u); if (!u.parse_id) return;
    const cur = await parse('GET', '/users/' + u.parse_id); if (!cur) return;
    const col = LISTS[kind], v = Object.assign({}, cur[col]), maps = kind !== 'mo' ? [v] : on ? [v[rep] = Object.assign({}, v[rep])] : Object.values(v);
    if (on ? roomId in maps[0] : !maps.some(m => roomId in m)) return;
    for (const m of maps) if (on) m[roomId] = ms(); else delete m[roomId];
    if (kind === 'mo') for (const k of Object.keys(v)) if (!Object.keys(v[k]).length) delete v[k];
    const body = { [col]: v };
    if (kind === 'conf') body.room_list = { __op: on ? 'AddRelation' : 'RemoveRelation', objects: [{ __type: 'Pointer', className: 'ROOMS', objectId: roomId }] };
    await parse('PUT', '/users/' + u.parse_id, body);
    await roomReader(kind, roomId, u.parse_id, on);
  }
  // A room another member left is readable only by the users whose lists hold it, so Parse queries and
  // LiveQuery (LEAVE) drop it for the one who left; a user the room is added to again may read it again.
  const ROOM_CLASS = { chat: 'ROOMS', conf: 'ROOMS', sms: 'SMS_ROOMS', mo: 'MOA_ROOMS' };
  async function roomReader(kind, roomId, parseId, on) {
    const path = `/classes/${ROOM_CLASS[kind]}/${encodeURIComponent(roomId)}`, o = await parse('GET', path);
    if (!o || !o.objectId || (on && (!o.ACL || o.ACL['*']))) return;
    const acl = Object.assign({}, o.ACL);
    if (!o.ACL) for (const x of db.users.filter(x => x.parse_id && x.parse_id !== parseId)) {
      const cur = await parse('GET', '/users/' + x.parse_id), v = (cur || {})[LISTS[kind]] || {};
      if (kind === 'mo' ? Object.values(v).some(m => m && roomId in m) : roomId in v) acl[x.parse_id] = { read: true };
    }
    if (on) acl[parseId] = { read: true }; else delete acl[parseId];
    await parse('PUT', path, { ACL: acl });
  }
  function signUp(P) {
    if (!P.user_id || user(P.user_id)) return R1('duplicated id');
    const cid = Object.keys(db.companies)[0];
    const n = db.users.length + 1001, u = { user_id: P.user_id, password: P.password, user_name: P.user_name || P.user_id, email: P.email || '', company: cid,
      sip_id: '0700000' + n, sip_password: crypto.randomBytes(6).toString('hex'), mobile: P.user_contact || '', ext: String(n), grade: '', groups: '',
      idx: String(++db.seq), reg_time: now(), sms_dn: db.companies[cid].sms_dn, member_type: '0', birthday: P.birthday || '', address: P.address || '', description: '', avatar_url: '' };
    db.users.push(u); c.save(); return R0;
  }
  function changePassword(P, r) {
    const u = user(P.user_id) || r.me; if (!u || !P.new_password || u.password !== (P.old_password || P.password)) return { code: '400', result: 'password mismatch' };
    u.password = P.new_password; c.save(); ensureParseUser(u); return { code: '200', result: 'ok' };
  }

  // ---------- contacts, groups, favorites ----------
  function contactRow(P, r, old) {
    const nums = js(P.nums); const list = Array.isArray(nums) ? nums : (old ? JSON.parse(old.nums || '[]') : []);
    const x = Object.assign(old || {}, pick(P, ['username', 'company_name', 'main_num', 'num_type', 'email', 'addr', 'comments', 'types', 'record_id', 'groups', 'avatar_url', 'customer_key']));
    x.nums = JSON.stringify(list.map((n, i) => ({ idx: String(i + 1), nums: n.num || n.nums || '', num_type: n.num_type || '', main_num: n.main_num || 'N' })));
    const main = list.find(n => n.main_num === 'Y'); if (main && !P.main_num) { x.main_num = main.num || main.nums; x.num_type = main.num_type; }
    return Object.assign({ userid: uid(P, r), company: co(P, r), types: 'PRI', favorite_yn: 'N', video_yn: 'N', groups: '', record_id: '', avatar_url: '',
      comments: '', addr: '', email: '', company_name: '', customer_key: '' }, x, { owner: uid(P, r) });
  }
  function contacts(P, r) {
    const me = uid(P, r), c0 = co(P, r), w = P.srch_word || P.search_word || '';
    return table('contacts').filter(x => (x.owner === me || (x.types === 'PUB' && x.company === c0)) && (!P.srch_type || P.srch_type === 'ALL' || x.types === P.srch_type || !['PRI', 'PUB'].includes(P.srch_type))
      && (has(x.username, w) || has(x.nums, w))).map(x => Object.assign({}, x, { p_idx: x.idx, favorite_yn: isFav(me, 'ADDRESS', x.idx) ? 'Y' : 'N' }));
  }
  const isFav = (me, types, idx) => table('favorites').some(f => f.owner === me && f.types === types && f.p_idx === String(idx));
  function addContact(P, r) { const x = add('contacts', contactRow(P, r)); return { code: 200, result: 'success', idx: x.idx }; }
  function inGroup(x, g) { return ids(x.groups).includes(String(g)); }
  function groupMembers(P, r, inside) { return contacts(P, r).filter(x => inGroup(x, P.group_id) === inside); }
  function setGroup(P, r, on) {
    const me = uid(P, r), list = ids(js(P.idx_list));
    for (const x of table('contacts')) if (x.owner === me && list.includes(x.idx)) { const g = ids(x.groups).filter(v => v !== String(P.group_id)); if (on) g.push(String(P.group_id)); x.groups = g.join(','); }
    c.save(); return OK;
  }
  function addGroup(P, r) {
    const g = add('groups', { owner: uid(P, r), user_id: uid(P, r), types: P.types || 'PRI', ordernum: P.ordernum || '100', group_name: P.group_name || '', insert_date: now(), update_date: now() });
    g.group_id = g.idx; return g;
  }
  function addGroup2(P, r) {               // a group plus the contacts put in it
    const g = addGroup(P, r), list = js(P.contacts); const arr = Array.isArray(list) ? list : (list && list.contacts) || [];
    for (const cn of arr) add('contacts', contactRow(Object.assign({}, typeof cn === 'object' ? cn : {}, { groups: g.group_id }), r));
    return { code: '200', result: 'success', id: g.group_id };
  }
  function favorites(P, r) {
    const me = uid(P, r);
    return table('favorites').filter(f => f.owner === me).map(f => {
      if (f.types === 'ORGAN') { const u = db.users.find(u => u.idx === f.p_idx); return u && Object.assign(orgUser(u), { p_idx: u.idx, username: u.user_name, main_num: u.mobile, num_type: 'mobile', nums: '[]', favorite_yn: 'Y' }); }
      const x = table('contacts').find(x => x.idx === f.p_idx); return x && Object.assign({}, x, { p_idx: x.idx, favorite_yn: 'Y' });
    }).filter(Boolean);
  }
  function setFav(P, r, on) {
    // types lines up with the ids; a contact's favorite is ADDRESS whatever its row type (PRI/PUB) that the list shows
    const me = uid(P, r), ts = ids(P.types || 'ADDRESS');
    ids(P.idx || P.p_idx).forEach((i, n) => { const t = (ts[n] || ts[0]) === 'ORGAN' ? 'ORGAN' : 'ADDRESS';
      remove('favorites', f => f.owner === me && f.types === t && f.p_idx === i); if (on) add('favorites', { owner: me, types: t, p_idx: i }); });
    return { code: '200', result: 'success' };
  }

  // ---------- Parse messaging: rooms and messages in ROOMS/Messages, SMS_ROOMS/SMS_Messages, MOA_ROOMS/MOA_Messages ----------
  const key10 = () => crypto.randomBytes(8).toString('base64').replace(/[^A-Za-z0-9]/g, '').slice(0, 10).padEnd(10, 'x');
  const nameOf = id => { const u = user(id); return u ? u.user_name : id; };
  async function room(cls, roomId, fields, members, kinds, rep) {
    const ex = await parse('GET', `/classes/${cls}/${encodeURIComponent(roomId)}`);
    if (ex && ex.objectId) { await parse('PUT', `/classes/${cls}/${roomId}`, Object.assign({ active: '1' }, fields)); }
    else await parse('POST', `/classes/${cls}`, Object.assign({ objectId: roomId, room_id: roomId, active: '1', last_update_time: ms(), last_update_msg: '', last_update_msg_type: 'text' }, fields));
    for (const m of members) for (const k of kinds) await parseUserRoom(m, k, roomId, true, rep);
  }
  async function message(cls, roomCls, roomId, P, r, extra) {
    const roomObj = await parse('GET', `/classes/${roomCls}/${encodeURIComponent(roomId)}`) || {};
    const from = P.from_user || uid(P, r), to = ids(P.to_user).length ? ids(P.to_user) : memberIds(roomObj.members).filter(m => m !== from);
    const msg = Object.assign({ room_id: roomId, from_user: from, from_name: P.from_name || nameOf(from), to_user: to, message: P.msg || P.message || '',
      message_type: P.msg_type || P.message_type || 'text', sub_type: P.sub_type || '', client_key: P.client_key || '', content_size: String(P.content_size || ''),
      message_origin: P.message_origin || P.origin_name || '', to_user_cnt: to.length, to_user_confirm: [], send_finish: true, send_success_cnt: to.length, send_fail_cnt: 0 }, extra);
    const saved = await parse('POST', `/classes/${cls}`, msg);
    if (!saved) return { code: 500, result: 'parse unavailable' };
    const unread = roomCls === 'ROOMS' ? { member_list: Object.assign({}, roomObj.member_list, { [from]: 0 }, Object.fromEntries(to.map(t => [t, (+(roomObj.member_list || {})[t] || 0) + 1]))) } : {};   // chat rooms: member_list holds each member's unread count
    await parse('PUT', `/classes/${roomCls}/${roomId}`, Object.assign({ last_update_msg: msg.message, last_update_msg_type: msg.message_type, last_update_time: ms() }, unread));
    return { code: 200, result: 'success', key: saved.objectId, msg_key: saved.objectId, objectId: saved.objectId, to };
  }
  async function chatSend(P, r, multiple) {
    const from = P.from_user || uid(P, r), roomId = P.room_id || [from, ...ids(P.to_user)].sort().reverse().join('_');  // the app keys a single room by the two ids, descending; a reply (no to_user) goes to the room's members
    if (!multiple && ids(P.to_user).length) await room('ROOMS', roomId, { room_type: 'single', members: [from, ...ids(P.to_user)], member_list: Object.assign(unreadList([from, ...ids(P.to_user)]), (await parse('GET', `/classes/ROOMS/${encodeURIComponent(roomId)}`) || {}).member_list) }, [from, ...ids(P.to_user)], ['chat']);
    const out = await message('Messages', 'ROOMS', roomId, P, r);
    for (const t of out.to || []) push(t, { type: 'message', roomid: roomId, from_id: from, from_name: P.from_name || nameOf(from), message: P.msg || '', msg_key: out.key || '', avatar_url: (user(from) || {}).avatar_url || '', func: 'parse' });
    delete out.to; return out;
  }
  const memberList = m => Object.fromEntries(m.map(id => [id, nameOf(id)])), unreadList = m => Object.fromEntries(m.map(id => [id, 0]));
  // SMS, MO and consult rooms keep members as {number: unread count}, the company number among them
  const memberIds = m => Array.isArray(m) ? m : Object.keys(m || {});
  const smsMembers = (dn, to) => Object.fromEntries([dn, ...to].filter(x => x).map(x => [x, 0]));
  async function smsSend(P, r, mo, mms) {           // server SMS: the message goes to the company number's room; delivery is logged
    if ((r.me || {}).payment_type === '1' && !(+r.me.sms_balance > 0)) return FAIL(402, 'no usable charge');   // a prepaid user with nothing left (get_usable_charge) is refused
    const cls = mo ? 'MOA_Messages' : 'SMS_Messages', rc = mo ? 'MOA_ROOMS' : 'SMS_ROOMS', from = P.from_user || uid(P, r);
    const to = ids(js(P.to_user) || P.dest_num), dn = P.rep_number || P.callback_no || (r.me && r.me.sms_dn) || '';
    const roomId = P.room_id || (mo ? '' : 'SMS_') + [dn, ...to].join('_');   // an MO room key starts with the company number (the app's reply reads it back)
    await room(rc, roomId, { room_type: to.length > 1 ? 'multiple' : 'single', members: smsMembers(dn, to), customer_number: to.join(','), member_list: memberList(to), sms_dn: dn, rep_number: dn, service_type: mo ? 'mo' : 'sms' },
      [from], [mo ? 'mo' : 'sms'], dn);
    const attach = mms ? Object.fromEntries(Object.keys(P).filter(k => /^attach([1-9]|10)$/.test(k)).map(k => ['message_' + k, js(P[k])])) : {};   // the app sends attach1..N, reads message_attach1..10
    const out = await message(cls, rc, roomId, Object.assign({}, P, { to_user: to }), r, Object.assign({ message_type: mms ? 'mms' : 'sms', sms_dn: dn }, attach));
    add('sms_log', { owner: from, room_id: roomId, from: dn, to: to.join(','), msg: P.msg || '', mms: !!mms, mo: !!mo, reg_time: now() });
    delete out.to; return Object.assign(out, { room_id: roomId });
  }
  async function leave(cls, kinds, P, r) {
    for (const id of ids(P.room_id || P.roomid || P.room_ids)) {
      for (const k of kinds) await parseUserRoom(uid(P, r), k, id, false);
      const me = user(uid(P, r)); if (me && me.parse_id) await roomReader(kinds[0], id, me.parse_id, false);   // also when the user's list never held it
      const o = await parse('GET', `/classes/${cls}/${encodeURIComponent(id)}`);
      if (o && Array.isArray(o.members)) await parse('PUT', `/classes/${cls}/${id}`, { members: o.members.filter(m => m !== uid(P, r)), active: o.members.length > 2 ? '1' : '0' });
    }
    return OK;
  }
  async function confirm(cls, P, r) {
    const me = P.user_number || P.from_user || uid(P, r);
    for (const k of ids(js(P.msg_keys))) await parse('PUT', `/classes/${cls}/${k}`, { to_user_confirm: { __op: 'AddUnique', objects: [me] } });
    if (!P.msg_keys && (P.room_id || P.roomid)) {
      const q = await parse('GET', `/classes/${cls}?limit=1000&where=` + encodeURIComponent(JSON.stringify({ room_id: P.room_id || P.roomid })));
      for (const m of (q && q.results) || []) if (!(m.to_user_confirm || []).includes(me)) await parse('PUT', `/classes/${cls}/${m.objectId}`, { to_user_confirm: { __op: 'AddUnique', objects: [me] } });
    }
    const rid = P.room_id || P.roomid, o = cls === 'Messages' && rid && await parse('GET', `/classes/ROOMS/${encodeURIComponent(rid)}`);   // read: the reader's unread count is 0
    if (o && o.member_list) await parse('PUT', `/classes/ROOMS/${rid}`, { member_list: Object.assign({}, o.member_list, { [me]: 0 }) });
    return Object.assign({}, OK, { key: P.room_id || '' });
  }
  async function search(cls, P, r, byRoom) {        // text search over stored messages
    const where = byRoom ? { room_id: P.room_id || P.roomid } : {};
    if (P.message || P.searchTxt || P.search_txt) where.message = { $regex: String(P.message || P.searchTxt || P.search_txt).replace(/[.*+?^${}()|[\]\\]/g, '\\$&') };
    const q = await parse('GET', `/classes/${cls}?order=-createdAt&limit=${+P.pageSize || 100}&skip=${+P.skip || 0}&where=` + encodeURIComponent(JSON.stringify(where)));
    return ((q && q.results) || []).filter(m => byRoom || (m.from_user === uid(P, r) || (m.to_user || []).includes(uid(P, r)) || m.sms_dn === (r.me || {}).sms_dn)).map(m => ({
      idx: m.objectId, _id: m.objectId, roomid: m.room_id, room_id: m.room_id, message_id: m.objectId, userid: m.from_user, from_user: m.from_user, from_customer: !!m.from_customer,
      message: m.message, message_type: m.message_type, service_type: m.service_type || '', transaction_time: Date.parse(m.createdAt), _created_at: m.createdAt }));
  }
  async function backup(cls, P, r) {                 // a text file of the room's messages (db_type f: the Firebase room's), served from /upload/
    const roomId = P.room_id || P.roomid || P.room_key || ids(P.room_ids)[0];
    const q = P.db_type === 'f' ? { results: Object.values(await fb('GET', `ROOMS/${roomId}/messages`) || {}).sort((a, b) => a.transaction_time - b.transaction_time)
      .map(m => Object.assign({ createdAt: new Date(m.transaction_time).toISOString() }, m)) }
      : await parse('GET', `/classes/${cls}?order=createdAt&limit=10000&where=` + encodeURIComponent(JSON.stringify({ room_id: roomId })));
    const text = ((q && q.results) || []).map(m => `[${m.createdAt}] ${m.from_name || m.from_user}: ${m.message}`).join('\n');
    const name = c.safeName(roomId) + '.txt'; fs.mkdirSync(path.join(c.filesDir, 'upload'), { recursive: true });
    fs.writeFileSync(path.join(c.filesDir, 'upload', name), text);
    return { code: 200, result: 'success', fileName: name, file_name: name };   // the app downloads <room>.txt on "success"
  }

  // ---------- Firebase-writing proxy (:9852) ----------
  const fbPath = url => String(url || '').replace(/^https?:\/\/[^/]+\//, '').replace(/\.json.*$/, '');
  const fbPatch = async P => (await fb('PATCH', fbPath(P.url), js(P.json) || {})) ? OK : FAIL(500, 'firebase unavailable');
  // a message at url/<room_id>/messages: unread marks for the other members, room summary, lists and pushes
  async function fbChat(P, r) {
    const base = fbPath(P.url), roomId = P.room_id, from = P.from_user || uid(P, r), company = P.group_root || co(P, r);
    if (!roomId || !/^(SMS_)?ROOMS\/$/.test(base)) return FAIL(400, 'no room');
    const room = await fb('GET', base + roomId) || {}, members = room.members || {}, sms = base === 'SMS_ROOMS/', video = [P.room_type, room.room_type].includes('video');
    const others = [...new Set([...Object.keys(members), ...ids(P.to_user)])].filter(m => m !== from), app = m => !!user(m), t = Date.now();
    const msg = { from_user: from, from_name: P.from_name || nameOf(from), message: P.msg || P.message || '', message_type: P.msg_type || P.message_type || 'text',
      transaction_time: t, to_user: Object.fromEntries(others.map(m => [m, app(m) ? 1 : 0])), client_key: P.client_key || '', content_size: String(P.content_size || '0') };
    if (P.message_origin) msg.message_origin = P.message_origin;
    if (sms) { msg.callback_no = P.callback_no || (r.me || {}).sms_dn || '';
      ids(P.message_origin).filter(u => /^https?:/.test(u)).slice(0, 10).forEach((u, i) => msg['message_attach' + (i + 1)] = { origin_name: path.basename(u), upload_path: u,
        type: /\.(jpe?g|png|gif|bmp)$/i.test(u) ? 'image' : /\.(mp4|3gp)$/i.test(u) ? 'video' : 'file' }); }
    const saved = await fb('POST', base + roomId + '/messages', msg); if (!saved) return FAIL(500, 'firebase unavailable');
    const upd = { last_update_msg: msg.message, last_update_msg_type: msg.message_type, last_update_time: t, active: 'Y' }, lists = {};
    if (!room.room_type) upd.room_type = P.room_type || (others.length > 1 ? 'multiple' : 'single');
    if (!(from in members)) upd['members/' + from] = 0;
    for (const m of others) upd['members/' + m] = app(m) ? (+members[m] || 0) + 1 : 0;
    for (const m of [from, ...others].filter(app)) { const lp = sms ? `SMS_USERS/${company}/${m}/${roomId}` : `USERS/${company}/${m}/${video ? 'video_rooms' : 'rooms'}/${roomId}`;
      if (!(m in members) || !(await fb('GET', lp))) lists[lp] = t; }
    await fb('PATCH', base + roomId, upd); if (Object.keys(lists).length) await fb('PATCH', '', lists);
    for (const m of others.filter(app)) push(user(m).user_id, { type: sms ? 'sms' : video ? 'conference' : 'message', roomid: roomId, from_id: from, from_name: msg.from_name,
      message: msg.message, msg_key: saved.name, avatar_url: (user(from) || {}).avatar_url || '', func: 'firebase' });
    if (sms) add('sms_log', { owner: from, room_id: roomId, from: msg.callback_no, to: others.join(','), msg: msg.message, mms: !!P.message_origin, mo: false, reg_time: now() });
    return Object.assign({}, OK, { key: saved.name, msg_key: saved.name });
  }

  // ---------- TTS stand-in: a WAV tone as long as the text, so preview and playback have a real file ----------
  function ttsFile(text, dir) {
    const rate = 8000, secs = Math.min(30, 1 + String(text || '').length / 8), n = Math.floor(rate * secs), b = Buffer.alloc(44 + n * 2);
    b.write('RIFF', 0); b.writeUInt32LE(36 + n * 2, 4); b.write('WAVEfmt ', 8); b.writeUInt32LE(16, 16); b.writeUInt16LE(1, 20); b.writeUInt16LE(1, 22);
    b.writeUInt32LE(rate, 24); b.writeUInt32LE(rate * 2, 28); b.writeUInt16LE(2, 32); b.writeUInt16LE(16, 34); b.write('data', 36); b.writeUInt32LE(n * 2, 40);
    for (let i = 0; i < n; i++) b.writeInt16LE(Math.round(3000 * Math.sin(2 * Math.PI * 440 * i / rate)), 44 + i * 2);
    const name = crypto.createHash('md5').update(String(text)).digest('hex').slice(0, 12); fs.mkdirSync(path.join(c.filesDir, dir), { recursive: true });
    fs.writeFileSync(path.join(c.filesDir, dir, name + '.wav'), b); return { file_path: cfg.publicBase + dir + '/' + name + '.wav' };   // no 'file' key: server.js sends that as a raw body
  }

  // ---------- files ----------
  function upload(P, r) {
    const folder = c.safeName(String(P.uploadFolder || 'upload/').replace(/\/$/, '')) || 'upload', f = r.files[0];
    if (!f) return FAIL(400, 'no file');
    const name = c.safeName(f.filename || P.fileName || crypto.randomUUID()); fs.mkdirSync(path.join(c.filesDir, folder), { recursive: true });
    fs.writeFileSync(path.join(c.filesDir, folder, name), f.data);
    if (folder !== 'upload') { fs.mkdirSync(path.join(c.filesDir, 'upload'), { recursive: true }); fs.writeFileSync(path.join(c.filesDir, 'upload', name), f.data); }
    return { code: 200, result: 'success', file_name: name, upload_path: cfg.publicBase + folder + '/', upload_file: name };
  }
  const TYPES = { '.jpg': 'image/jpeg', '.jpeg': 'image/jpeg', '.png': 'image/png', '.gif': 'image/gif', '.mp4': 'video/mp4', '.wav': 'audio/wav', '.txt': 'text/plain; charset=utf-8', '.html': 'text/html', '.pdf': 'application/pdf', '.apk': 'application/vnd.android.package-archive', '.zip': 'application/zip' };
  const standIn = title => ({ html: `<!doctype html><html><head><meta charset="utf-8"><title>${title}</title></head><body><h3>${title}</h3><p>This service is not available on the local server.</p></body></html>` });
  function serveStatic(P, r) {
    if (r.method !== 'GET') return null;
    if (/payment|coupon|paypal|payreq|CardBilling|cardautopay/i.test(r.path)) return standIn('Payment (not available: unpaid)');
    if (/rtcAuth|skyrtcAuth|certification|ipin/i.test(r.path)) return standIn('Identity check (not available)');
    if (/\.html$/.test(r.path) && !fs.existsSync(path.join(c.filesDir, r.path))) return standIn(path.basename(r.path, '.html'));
    const rel = path.normalize(r.path).replace(/^(\.\.[/\\])+/, ''), f = path.join(c.filesDir, rel);
    if (!f.startsWith(c.filesDir) || !fs.existsSync(f) || !fs.statSync(f).isFile()) return null;
    return { file: fs.readFileSync(f), type: TYPES[path.extname(f).toLowerCase()] };
  }

  // ---------- CRM ----------
  function crmUsers(P, r) {
    const digits = v => String(v || '').replace(/\D/g, ''), byNumber = P.search_type === 'number' && P.search_word;   // search_type "number": search_word is one of the customer's numbers
    return table('crm_users').filter(x => x.company === co(P, r) && (!P.customer_key || x.customer_key === P.customer_key)
      && (!byNumber || [x.addr_mobile, x.addr_tel, x.addr_tel1, x.addr_tel2].some(n => digits(n) && digits(n) === digits(P.search_word)))
      && (P.search_type || !P.search_word || has(x.addr_member_name, P.search_word)   // no search_type: search_word is a name or one of the numbers
        || [x.addr_mobile, x.addr_tel, x.addr_tel1, x.addr_tel2].some(n => digits(n) && digits(n) === digits(P.search_word)))
      && Object.keys(P).filter(k => k.startsWith('search_') && !['search_type', 'search_word'].includes(k) && P[k]).every(k => has(x[k.replace('search_', 'addr_')] || x[k.replace('search_', '')], P[k])));
  }
  function saveCrm(P, r) {
    const x = P.addr_member_no && table('crm_users').find(y => y.addr_member_no === P.addr_member_no || y.customer_key === P.customer_key);
    if (x) { Object.assign(x, clean(P), { modify_userid: uid(P, r) }); c.save(); return OK; }
    const y = add('crm_users', Object.assign(clean(P), { company: co(P, r), userid: uid(P, r), modify_userid: uid(P, r) }));
    y.addr_member_no = y.addr_member_no || y.idx; y.customer_key = y.customer_key || 'CK' + y.idx; c.save(); return Object.assign({}, OK, { addr_member_no: y.addr_member_no, customer_key: y.customer_key });
  }
  function counsel(P, r) {
    const cu = table('crm_users').find(x => x.addr_member_no === P.addr_member_no) || {};
    add('counsel', Object.assign({ addr_member_company: cu.addr_member_company || '', addr_member_name: cu.addr_member_name || '', addr_mobile: cu.addr_mobile || '', addr_tel: cu.addr_tel || '',
      counsel_userid: uid(P, r), counsel_username: nameOf(uid(P, r)), return_yn: 'N', types: 'counsel', company: co(P, r) }, clean(P),
      { counsel_start_time: P.counsel_start_time ? secs(P.counsel_start_time) : Math.floor(ms() / 1000) }));   // times are epoch seconds
    return OK;
  }
  const counsels = (P, r) => table('counsel').filter(x => x.company === co(P, r) && (!P.addr_member_no || x.addr_member_no === P.addr_member_no) && (!P.idx || x.idx === String(P.idx)) && (!P.proc || x.proc_code) && counselFound(x, P));
  function counselFound(x, P) {        // srch_type "4": srch_word is a process code; "name", "number", or either
    const t = P.srch_type, w = P.srch_word, d = v => String(v || '').replace(/\D/g, '');
    if (!t || !w) return true;
    if (t === '4') return x.proc_code === w;
    const byName = has(x.addr_member_name, w), byNumber = !!d(w) && [x.addr_mobile, x.addr_tel].some(n => d(n).includes(d(w)));
    return t === 'name' ? byName : t === 'number' ? byNumber : byName || byNumber;
  }

  // ---------- calls ----------
  const secs = v => /^\d+$/.test(v) ? (+v > 1e11 ? +v / 1000 : +v) : Date.parse(String(v).replace(' ', 'T') + (/[zZ]|[+-]\d\d:?\d\d$/.test(v) ? '' : 'Z')) / 1000;  // epoch s, ms, or a UTC date
  const callList = (P, r) => page(table('calls').filter(x => (x.local_device_id === (r.me || {}).sip_id || x.owner === uid(P, r)) && !x.hidden
    && (!P.call_type || P.call_type === 'ALL' || x.call_type === P.call_type) && (!P.remote_device_id || x.remote_device_id === P.remote_device_id)
    && (!P.call_start_time || secs(x.call_start_time) >= secs(P.call_start_time)) && (!P.call_end_time || secs(x.call_start_time) <= secs(P.call_end_time)))
    .sort((a, b) => secs(b.call_start_time) - secs(a.call_start_time)), P)
    .map(x => Object.assign({}, x, { call_start_time: String(Math.floor(secs(x.call_start_time))) }));   // the list reads epoch seconds
  const cbRows = (P, r) => table('callbacks').filter(x => x.company === co(P, r) && (!P.filter || !P.filter_val || (P.filter === 'status' ? String(x.status) === String(P.filter_val) : has(x[P.filter], P.filter_val))));
  const cbRow = P => table('callbacks').find(x => x.index_id === String(P.index_id || P.idx));
  function callbacks(P, r) { return page(cbRows(P, r).reverse(), P); }
  // VOIPService reads response "yes" (and display); asking for the call takes it (take), the bridge check only looks.
  function pendingCall(P, r, take) { const x = table('pending').find(x => x.to === (P.user_id || uid(P, r))); if (x && take) remove('pending', y => y === x);
    return x ? { code: 200, response: 'yes', from: x.from, display: x.from } : { code: 404, response: 'no', display: '' }; }

  // ---------- video calls (direct WebRTC; served to the socket.io server on 9815 through the internal port) ----------
  function createCall(P, r, how) {
    const roomKey = crypto.randomUUID().replace(/-/g, ''), from = P.local_device_id || uid(P, r), to = P.remote_device_id || '';
    add('video_calls', { owner: from, roomKey, local_device_id: from, remote_device_id: to, call_type: 'O', create_type: how, call_connected: '0', call_create_time: now(), call_connect_time: '', call_end_time: '', call_duration: '0' });
    const tu = user(to); if (tu) push(tu.user_id, { type: 'video_call', from_number: from, roomKey, isInviteCall: String(P.isInviteCall || 'false') });
    const url = `${cfg.publicBase.replace(/\/$/, '')}:9815/video_call.html?roomKey=${roomKey}&number=${to}`;
    return { code: 200, result: 'success', roomKey, url, share_message: url };
  }
  function endCall(P, r, status) {
    const x = table('video_calls').find(x => x.roomKey === P.roomKey); if (!x) return FAIL(404, 'no call');
    x.call_end_time = now(); x.status = status; c.save();
    const other = user(x.local_device_id === (P.local_device_id || uid(P, r)) ? x.remote_device_id : x.local_device_id);
    if (other && status !== 'busy') push(other.user_id, { type: 'missed_video_call', from_number: P.local_device_id || uid(P, r), roomKey: x.roomKey });
    return OK;
  }

  const rbtInfo = (P, r) => ({ code: 200, rbt_list: lst('rbt')(P, r).map(x => Object.assign({}, x, { idx: +x.idx, owner: undefined })),
    rbt_schedule_list: lst('rbt_schedule')(P, r).map(x => Object.assign({}, x, { idx: +x.idx, owner: undefined,   // times go out as HHMM (the app sends HH:mm)
      start_time: String(x.start_time || '').replace(':', ''), end_time: String(x.end_time || '').replace(':', '') })) });
  // ---------- do-not-disturb: the always flag in settings, up to three weekly periods in dnd_times, checked in each period's time zone ----------
  const DAYS = ['sunday', 'monday', 'tuesday', 'wednesday', 'thurday', 'friday', 'saturday'], HM = /^([01]\d|2[0-3]):[0-5]\d$/;
  const dndAlways = id => +((settings(id).dnd || {}).always || 0);
  const dndInfo = (x, id) => Object.assign({ idx: +x.idx || 0, always: dndAlways(id), use_time_dnd: x.idx ? 1 : 0 }, ...DAYS.map(d => ({ [d]: +x[d] || 0 })),
    { start_time: x.start_time || '', end_time: x.end_time || '', time_zone: x.time_zone || '' });
  const dndRows = id => table('dnd_times').filter(x => x.owner === id);
  function dndCheck(P, id, idx) {      // 440 no day, 441 time format, 442 time zone, 443 more than three periods
    if (!DAYS.some(d => +P[d] === 1)) return 440;
    if (!HM.test(P.start_time) || !HM.test(P.end_time)) return 441;
    try { new Intl.DateTimeFormat('en', { timeZone: P.time_zone }); if (!P.time_zone) return 442; } catch (e) { return 442; }
    return !idx && dndRows(id).length >= 3 ? 443 : 200;
  }
  function dndSave(P, r, modify) {
    const id = uid(P, r); if (!user(id)) return { code: 400 };
    const x = modify && dndRows(id).find(x => x.idx === String(P.idx)); if (modify && !x) return { code: 400 };
    const code = dndCheck(P, id, modify); if (code !== 200) return { code };
    const v = Object.assign(...DAYS.map(d => ({ [d]: +P[d] === 1 ? 1 : 0 })), { start_time: P.start_time, end_time: P.end_time, time_zone: P.time_zone });
    if (x) { Object.assign(x, v); c.save(); } else add('dnd_times', Object.assign({ owner: id }, v)); return { code: 200 };
  }
  function dndNow(id) {                // the period in force now, or the always flag
    if (dndAlways(id) === 1) return Object.assign(dndInfo({}, id), { always: 1 });
    return dndRows(id).find(x => {
      const f = new Intl.DateTimeFormat('en-US', { timeZone: x.time_zone, weekday: 'short', hour: '2-digit', minute: '2-digit', hourCycle: 'h23' }).formatToParts(new Date());
      const g = t => (f.find(p => p.type === t) || {}).value, day = ['Sun', 'Mon', 'Tue', 'Wed', 'Thu', 'Fri', 'Sat'].indexOf(g('weekday')), hm = g('hour') + ':' + g('minute');
      const on = d => +x[DAYS[(d + 7) % 7]] === 1, s = x.start_time, e = x.end_time;
      return s === e ? on(day) : s < e ? on(day) && hm >= s && hm < e : (on(day) && hm >= s) || (on(day - 1) && hm < e);
    });
  }
  function dndFrame(uid0) {
    const u = user(uid0), d = u && dndNow(u.user_id); if (!d) return { nowDND: false };
    const i = d.idx ? dndInfo(d, u.user_id) : d;
    return Object.assign({ nowDND: true, dnd_always: i.always, dnd_use_time: i.use_time_dnd, dnd_start_time: i.start_time, dnd_end_time: i.end_time }, ...DAYS.map(k => ({ ['dnd_' + k]: i[k] })));
  }

  // ---------- the table ----------
  const T = {
    // account (:9798)
    '9798 /post/sign_in.json': signIn, '9798 /post/sign_in_for_ext.json': signIn,
    '9798 /post/sign_out.json': (P, r) => { const u = user(P.user_id); if (!u || u.password !== P.password) return FAIL(400);
      for (const k of Object.keys(db.tokens)) if (db.tokens[k] === u.user_id) delete db.tokens[k]; c.save(); fb('PATCH', `USERS/${u.company}/${u.user_id}`, { mobile_status: '0' }); return OKK; },
    '9798 /get/get_pending_call.json': (P, r) => pendingCall(P, r, true),
    '9798 /get/get_pending_bridge_call.json': (P, r) => { const x = table('pending').find(x => x.to === (P.user_id || uid(P, r)) && x.bridge);   // the app asks with its SIP id
      return x ? { code: 200, response: 'yes', status: 'pending', from: x.from, display: x.from } : { code: 200, response: 'no', status: 'none', display: '' }; },
    '9798 /post/reject_pending_calls.json': (P, r) => { remove('pending', x => x.to === uid(P, r)); return OK; },
    '9798 /post/reject_bridge_calls.json': (P, r) => { remove('pending', x => [uid(P, r), P.sip_id, (r.me || {}).sip_id].includes(x.to) && x.bridge); return OK; },
    '9798 /get/get_site_meta.json': () => ({ code: 200, result: 'ok', SIGN_UP: '1' }),
    '9798 /post/check_dup_id.json': P => user(P.user_id) ? R1('duplicated') : R0,
    '9798 /post/request_signup.json': signUp,
    '9798 /post/change_password.json': changePassword,
    '9798 /post/customer_check.json': P => db.users.some(u => u.user_name === P.user_name && (u.mobile === P.phone || u.email === P.email)) ? R1('already a member') : R0,  // success: this person may sign up
    '9798 /post/update_email.json': (P, r) => { const u = r.me || user(P.user_id); if (!u) return R1('no user'); u.email = P.email; c.save(); return R0; },
    '9798 /post/call_forward.json': callForward, '9798 /post/call_forwardv2.json': callForward,
    '9798 /post/get_record_flag.json': cfgGet('rec', { rec_flag: '0' }, v => Object.assign({}, R0, v)), '9798 /post/set_record_flag.json': cfgSet('rec', ['rec_flag'], R0),
    '9798 /post/get_vms_flag.json': cfgGet('vmsflag', { vms_flag: '0' }, v => Object.assign({}, R0, v, { result_code: 200, result_message: String(v.vms_flag) })),  // the app reads 200 and the flag as the message
    '9798 /post/set_vms_flag.json': cfgSet('vmsflag', ['vms_flag'], R0),
    '9798 /post/update_dtmf_flag.json': (P) => { const u = user(P.sip_id); if (!u) return R1('no user'); settings(u.user_id).dtmf_flag = P.flag; c.save(); return R0; },
    '9798 /get/get_oversea_bridge_config.json': cfgGet('bridge', { bridge_mode: 0, bridge_phonecode: '82', bridge_phonenum: 'x' }, v => Object.assign({}, OK, v, { bridge_mode: +v.bridge_mode })),
    '9798 /post/set_oversea_bridge_config.json': (P, r) => { const u = user(P.user_id); if (!u || u.password !== P.password || !['0', '1'].includes(String(P.bridge_mode))) return { code: 400, response: 'fail' };
      settings(u.user_id).bridge = { bridge_mode: +P.bridge_mode, bridge_phonecode: P.bridge_phonecode || '', bridge_phonenum: P.bridge_phonenum || 'x' }; c.save(); return { code: 200, response: 'ok' }; },
    '9798 /post/request_bridge_dial.json': (P, r) => { add('bridge_dials', Object.assign(clean(P), { owner: uid(P, r) })); return { code: 200, response: 'ok' }; },
    '9798 /get/get_countries.json': P => COUNTRIES.map(([iso, phonecode, en, ko]) => ({ iso_code: iso, name: P.lan === 'ko' ? ko : en, phonecode,
      flag_url: fs.existsSync(path.join(c.filesDir, 'flags', iso.toLowerCase() + '.png')) ? `/flags/${iso.toLowerCase()}.png` : '' }))
      .sort((a, b) => a.name.localeCompare(b.name, P.lan || 'en')).map((x, i) => ({ iso_code: x.iso_code, country_name: String(i + 1).padStart(3, '0') + ') ' + x.name, phonecode: x.phonecode, flag_url: x.flag_url })),
    // billing: nothing is ever paid here
    '9798 /get/get_product_detail2.json': () => ({ result_code: '1', result_message: 'no product', Product_cod: '', Product_name: '' }),
    '9798 /post/allow_subscription.json': () => ({ result_code: '1', result_message: 'payment not available', subscription: 'N' }),
    '9798 /post/is_subscription.json': () => ({ result_code: '0', result_message: 'success', autopay_stat: 'N' }),
    '9798 /get/get_balance.json': () => ({ result_code: '0', result_message: 'success', Balance: '0', Exp_dt: '' }),
    '9798 /post/getcid.json': (P, r) => ({ result_code: '0', result_message: 'success', vas_list: [{ item_value1: settings(uid(P, r)).cid || (r.me || {}).sip_id || '' }] }),
    '9798 /get/check_allow.json': () => ({ result_code: '1', result_message: 'not allowed' }),
    '9798 /post/request_unsubscribe.json': async (P, r) => { const u = user(P.user_id) || r.me; if (!u || P.password !== u.password) return { code: 400, result: 'password mismatch' };
      db.users = db.users.filter(x => x !== u); for (const k of Object.keys(db.tokens)) if (db.tokens[k] === u.user_id) delete db.tokens[k]; delete db.settings[u.user_id];
      for (const t of ['favorites', 'contacts', 'groups', 'dnd_times', 'constant_msgs']) remove(t, x => x.owner === u.user_id); c.save();
      if (u.parse_id) await parse('DELETE', '/users/' + u.parse_id); await fb('DELETE', `USERS/${u.company}/${u.user_id}`); return { code: 200, result: 'ok' }; },

    // callbacks and GDN (:9807)
    '9807 /get_gdn_name.json': P => { const g = table('gdn').find(x => x.number === P.deviceID); return g ? { code: 200, gdnName: g.name } : { code: 404, gdnName: '' }; },
    // a callback row: status 0 unassigned, 1 in progress, 2 complete, 3 missed, 4 given up; reserving assigns the agent and answers the number to call
    '9807 /get_callback_count.json': (P, r) => ({ code: 200, cnt: cbRows(P, r).length }),
    '9807 /get_callback.json': callbacks,
    '9807 /set_callback.json': P => { const x = cbRow(P); if (!x) return FAIL(404); Object.assign(x, { status: +P.status || 0, status_reason: P.status_reason || '', agent_id: P.agentID || x.agent_id }); if (x.status >= 2) x.callback_end_time = now(); c.save(); return { code: 200 }; },
    '9807 /did_callback.json': P => { const x = cbRow(P); if (!x) return FAIL(404); Object.assign(x, { status: 2, agent_id: P.agentID || x.agent_id, callback_end_time: now() }); c.save(); return { code: 200 }; },
    '9807 /reserve_callback.json': P => { const x = cbRow(P); if (!x || x.status !== 0) return FAIL(x ? 409 : 404); Object.assign(x, { status: 1, agent_id: P.agentID || '', agent_name: P.agentName || '', callback_time: now() }); c.save();
      return { code: 200, callbacknum: x.callback_number }; },
    '9807 /processing_callback.json': P => { const x = cbRow(P); if (x) { x.status = 1; x.agent_id = P.agentID || x.agent_id; c.save(); } return { code: x ? 200 : 404 }; },

    // :9850 organisation, contacts, notices, calls, CRM
    '9850 /token': (P) => { const u = user(P.user_id); if (!u || u.user_id !== P.user_id || u.password !== P.password) return { code: '400', result: 'fail' }; return Object.assign({ code: '200', result: 'ok' }, c.issueTokens(u)); },
    '9850 /get/get_version.json': () => ({ code: 200, versions: '1.0.0', apk_version_code: 1, force_update: 'N' }),
    '9850 /get/get_ipv4.json': P => ({ code: 200, ipv4: /^::ffff:/.test(P.ipv6 || '') ? P.ipv6.slice(7) : (P.ipv6 === '::1' ? '127.0.0.1' : P.ipv6 || '') }),
    '9850 /get/get_menu_contents_value.json': P => { const v = ((db.companies[P.company] || {}).contents || {})[P.contents]; return { menucontents: P.contents || '', result: v || 'not defined' }; },
    '9850 /post/query_user_id.json': P => { const u = db.users.find(u => u.email && u.email === P.email); if (!u) return { code: 410 }; mail(u, 'Your ID is ' + u.user_id); return { code: 200, result: 'ok' }; },
    '9850 /post/get_temporary_password.json': P => { const u = user(P.user_id); if (!u) return { code: 410 }; u.password = crypto.randomBytes(4).toString('hex'); c.save(); ensureParseUser(u); mail(u, 'Temporary password: ' + u.password); return { code: 200, result: 'ok' }; },
    '9850 /get_admin_message': () => { const n = table('notices').filter(x => x.admin).pop(); return [{ message: n ? n.message : '' }]; },
    '9850 /post/get_organs.json': (P, r) => [...new Set(db.users.filter(u => u.company === co(P, r)).map(u => u.groups).filter(Boolean))].map((g, i) => ({ organ_name: g, orders: String(i + 1) })),
    '9850 /get/get_organ_search_userlist.json': (P, r) => db.users.filter(u => u.company === co(P, r) && has(u.user_name, P.username)).map(u => Object.assign(orgUser(u), { favorite_yn: isFav(uid(P, r), 'ORGAN', u.idx) ? 'Y' : 'N' })),
    '9850 /get/get_user_info.json': (P, r) => { const u = user(P.userid || P.myid); return u ? [orgUser(u)] : []; },
    '9850 /post/update_description.json': (P, r) => { const u = user(P.userid) || r.me; if (!u) return FAIL(404, 'no user'); u.description = P.description || ''; c.save(); fb('PATCH', `USERS/${u.company}/${u.user_id}`, { description: u.description }); return OK; },
    '9850 /post/set_avatar.json': (P, r) => { const u = user(P.userid) || r.me; if (!u) return FAIL(404, 'no user'); u.avatar_url = P.avatar_url || ''; c.save(); return OK; },
    '9850 /post/set_my_info.json': (P, r) => { const u = user(P.userid) || r.me; if (!u) return FAIL(404, 'no user'); Object.assign(u, { user_name: P.username || u.user_name, mobile: P.mobile || u.mobile, grade: P.grade || u.grade }); c.save(); return OK; },
    '9850 /post/get_mcid.json': (P, r) => { const n = P.num || ''; const u = db.users.find(u => [u.sip_id, u.mobile, u.ext].includes(n)); if (u) return [orgUser(u)];
      const x = contacts(P, r).find(x => x.main_num === n || x.nums.includes(n)); return x ? [{ userid: '', username: x.username, company: x.company_name, grade: '', avatar_url: x.avatar_url }] : []; },
    '9850 /get/get_mcid_list.json': (P, r) => db.users.filter(u => u.company === co(P, r)).map(u => Object.assign(orgUser(u), { types: 'callInfo' })),
    '9850 /post/get_videoYn.json': P => [{ cnt: user(P.num) ? 1 : 0 }],
    '9850 /get/get_callList.json': callList,
    '9850 /post/hidden_callList.json': (P, r) => { const l = P.idx_list && typeof P.idx_list === 'object' && !Array.isArray(P.idx_list) ? Object.keys(P.idx_list) : ids(P.idx_list); for (const x of table('calls')) if (l.includes(x.idx)) x.hidden = true; c.save(); return OK; },
    '9850 /post/saveCallHistoryMemo.json': (P, r) => { const x = table('calls').find(x => x.idx === String(P.idx)); if (!x) return FAIL(404); x.memo = P.memo || ''; c.save(); return OK; },
    '9850 /get/get_record_log.json': (P, r) => table('calls').filter(x => x.local_device_id === P.local_device_id && x.record_file)   // the recorder's log: files under /record/<local_device_id>/
      .map(x => ({ caller_id: x.local_device_id, called_id: x.remote_device_id, starttime: x.call_start_time, unix_start_time: Math.floor(secs(x.call_start_time)), unix_end_time: Math.floor(secs(x.call_end_time)),
        filename: x.record_file, path: '/record/' + c.safeName(x.local_device_id) + '/' + c.safeName(x.record_file), callcenterseq: x.call_sequence })),
    '9850 /post/put_rtc_stats.json': ins('rtc_stats'),
    '9850 /post/query_storage_status.json': (P, r) => { const n = table('contacts').filter(x => x.company === co(P, r)).length, m = table('crm_users').filter(x => x.company === co(P, r)).length;
      return { code: 200, address_noti: n > 9000 ? 'Y' : 'N', address_noti_msg: n > 9000 ? 'address book almost full' : '', crm_noti: m > 9000 ? 'Y' : 'N', crm_noti_msg: m > 9000 ? 'CRM almost full' : '' }; },
    // contacts
    '9850 /get/get_address_list.json': contacts, '9850 /post/get_address_list.json': contacts,
    '9850 /post/delete_address.json': (P, r) => { const l = ids(P.idx); remove('contacts', x => x.owner === uid(P, r) && l.includes(x.idx)); remove('favorites', f => f.types === 'ADDRESS' && l.includes(f.p_idx)); return { code: '200', result: 'success' }; },
    '9850 /post/insert_address.json': addContact, '9850 /post/insert_address2.json': addContact, '9850 /post/set_address.json': addContact,
    '9850 /post/set_all_address.json': (P, r) => { const l = js(P.contacts || P.address_list || P._body); for (const x of Array.isArray(l) ? l : []) add('contacts', contactRow(x, r)); return { code: 200, result: 'success' }; },
    '9850 /post/update_address.json': modContact, '9850 /post/modify_address.json': modContact,
    '9850 /get/get_contact_groups.json': (P, r) => table('groups').filter(g => g.owner === uid(P, r)).sort((a, b) => (+a.ordernum) - (+b.ordernum)).map(g => Object.assign({}, g, { owner: undefined })),
    '9850 /post/add_contact_group.json': (P, r) => { const g = addGroup(P, r); return { code: '200', result: 'success', id: g.group_id }; },
    '9850 /post/add_contact_group2.json': addGroup2,
    '9850 /post/update_contact_group.json': (P, r) => { const g = table('groups').find(g => g.group_id === String(P.group_id) && g.owner === uid(P, r)); if (!g) return FAIL(404);
      Object.assign(g, pick(P, ['group_name', 'ordernum', 'types']), { update_date: now() }); c.save(); return { code: '200', result: 'success' }; },
    '9850 /post/delete_contact_group.json': (P, r) => { const l = ids(P.group_id); remove('groups', g => g.owner === uid(P, r) && l.includes(g.group_id));
      for (const x of table('contacts')) x.groups = ids(x.groups).filter(g => !l.includes(g)).join(','); c.save(); return { code: '200', result: 'success' }; },
    '9850 /post/get_address_in_group.json': (P, r) => groupMembers(P, r, true), '9850 /post/get_address_out_group.json': (P, r) => groupMembers(P, r, false),
    '9850 /get/get_address_in_group.json': (P, r) => groupMembers(P, r, true), '9850 /get/get_address_out_group.json': (P, r) => groupMembers(P, r, false),
    '9850 /post/add_contact_in_group.json': (P, r) => setGroup(P, r, true), '9850 /post/remove_contact_in_group.json': (P, r) => setGroup(P, r, false),
    '9850 /post/insert_favorite.json': (P, r) => setFav(P, r, true), '9850 /post/delete_favorite.json': (P, r) => setFav(P, r, false),
    '9850 /get/get_favorite_list.json': favorites, '9850 /post/get_favorite_list.json': favorites,
    '9850 /get/get_address_view.json': (P, r) => contacts(P, r).filter(x => x.idx === String(P.idx || P.p_idx)), '9850 /post/get_address_view.json': (P, r) => contacts(P, r).filter(x => x.idx === String(P.idx || P.p_idx)),
    // block list
    '9850 /post/get_deny_list.json': (P, r) => lst('deny', (x, P) => has(x.phone_num, P.phone_num))(P, r).map(x => ({ idx: x.idx, phone_num: x.phone_num, reg_time: x.reg_time, userid: x.owner, to_phone_num: x.to_phone_num || '' })),
    '9850 /post/set_deny.json': (P, r) => { for (const n of ids(P.phone_num)) if (!table('deny').some(x => x.owner === uid(P, r) && x.phone_num === n)) add('deny', { owner: uid(P, r), phone_num: n, to_phone_num: P.to_phone_num || '', reg_time: now() }); return OK; },
    '9850 /post/delete_deny.json': del('deny', 'idx'),
    // notices
    '9850 /get/get_notice_NewCnt.json': (P, r) => [{ cnt: table('notices').filter(n => !(n.read || []).includes(uid(P, r))).length }],
    '9850 /get/get_notice_list.json': (P, r) => page(table('notices').filter(n => has(n[P.srch_type === 'message' ? 'message' : 'subject'], P.srch_word)).slice().reverse(), P)
      .map((n, i) => ({ rnum: String(i + 1), idx: n.idx, subject: n.subject, start_time: n.start_time, end_time: n.end_time, reg_time: n.reg_time, check_yn: (n.read || []).includes(uid(P, r)) ? 'Y' : 'N', auth_id: n.auth_id })),
    '9850 /get/get_notice_view.json': (P, r) => { const n = table('notices').find(n => n.idx === String(P.idx)); if (!n) return [];
      n.read = [...new Set([...(n.read || []), uid(P, r)])]; c.save(); return [Object.assign({}, n, { read: undefined, files: undefined, contents: n.contents || n.message || '', file_cnt: (n.files || []).length })]; },
    '9850 /get/get_notice_file_list.json': P => (table('notices').find(n => n.idx === String(P.idx)) || { files: [] }).files || [],
    // CRM
    '9850 /post/getCrmUser.json': (P, r) => page(crmUsers(P, r), P), '9850 /post/getCrmUserInfo.json': (P, r) => table('crm_users').filter(x => x.addr_member_no === String(P.addr_member_no)),
    '9850 /post/getCrmUserInfoForMobileService.json': (P, r) => { const keys = ids(P.srch_keys); return table('crm_users').filter(x => x.company === co(P, r) && keys.some(k => [x.addr_mobile, x.addr_tel, x.customer_key].includes(k))); },
    '9850 /post/getCrmUserInfoForMoService.json': (P, r) => table('crm_users').filter(x => x.company === co(P, r) && ids(P.srch_keys || P.numbers).some(k => k === x.addr_mobile)),
    '9850 /post/setCtiUser.json': saveCrm, '9850 /post/mdoifyCtiUser.json': saveCrm,
    '9850 /post/getCtiCode.json': (P, r) => table('cti_codes').filter(x => x.company === co(P, r) && (!P.codes || x.codes === P.codes)),
    '9850 /post/getCtiSubCode.json': (P, r) => table('cti_sub_codes').filter(x => x.company === co(P, r) && x.user_code === P.user_code),
    '9850 /post/setCounselInsert.json': counsel,
    '9850 /post/setCounselUpdate_counsel_desc.json': P => { const x = table('counsel').find(x => x.idx === String(P.idx)); if (!x) return FAIL(404); x.counsel_desc = P.counsel_desc; c.save(); return OK; },
    '9850 /post/getCrmCounselList.json': (P, r) => page(counsels(P, r).slice().reverse(), P),
    '9850 /post/getCrmCounselProcList.json': (P, r) => page(counsels(Object.assign({}, P, { proc: 1 }), r).slice().reverse(), P),
    '9850 /post/getCrmCounselProcCount.json': (P, r) => [{ cnt: counsels(Object.assign({}, P, { proc: 1 }), r).filter(x => x.return_yn !== 'Y').length }],
    '9850 /post/setCounselProcUpdate.json': (P, r) => { const x = table('counsel').find(x => x.idx === String(P.idx)); if (!x) return FAIL(404);
      Object.assign(x, pick(P, ['proc_code', 'proc_desc', 'proc_name', 'return_yn']), { proc_username: nameOf(uid(P, r)), proc_time: Math.floor(ms() / 1000) }); c.save(); return OK; },
    '9850 /get/get_age.json': P => { const y = +String(P.birthday || '').slice(0, 4); return { code: 200, age: y ? new Date().getFullYear() - y + 1 : 0 }; },
    '9850 /get/get_sms_word.json': async (P, r) => search((await parse('GET', `/classes/SMS_ROOMS/${encodeURIComponent(P.room_id || P.roomid || '')}`) || {}).objectId ? 'SMS_Messages' : 'MOA_Messages', P, r, true),   // SMS and MO rooms both search here

    // :9852 Firebase-writing proxy
    '9852 /patch': fbPatch,
    '9852 /delete_chat_msg': async P => { for (const k of ids(js(P.msg_id))) await fb('PATCH', `${fbPath(P.url)}${P.room_id}/messages/${k}`, { message: '', message_type: 'delete' }); return OK; },
    '9852 /delete_conference_msg': async P => { for (const k of ids(js(P.msg_id))) await fb('DELETE', `${fbPath(P.url)}${P.room_id}/messages/${k}`); return OK; },
    '9852 /update_chatroom_title': async P => { await fb('PATCH', `${fbPath(P.url)}${P.roomid}`, { title: P.title }); return OK; },
    '9852 /chat': fbChat,
    // admin_control/<member>: the controls of each member named (comma list), as ConferenceActivity reads them.
    '9852 /admin_control_conference': async P => { for (const m of String(P.members || '').split(',').filter(Boolean)) await fb('PATCH', `${fbPath(P.url)}${P.room_id}/admin_control/${m}`, pick(P, ['mute_disable', 'video_disable', 'screen_share', 'shared_board', 'board_write', 'resolution'])); return OK; },
    '9852 /change_admin_conference': async P => { await fb('PATCH', `${fbPath(P.url)}${P.room_id}`, { admin: P.new_admin }); return OK; },
    '9852 /ban_conference': async P => { await fb('PATCH', `${fbPath(P.url)}${P.room_id}/ban`, { [P.ban_user]: P.ban_name || P.ban_user }); await fb('DELETE', `ROOMS/${P.room_id}/members/${P.ban_user}`); await fb('DELETE', `USERS/${P.group_root}/${P.ban_user}/video_rooms/${P.room_id}`); return OK; },

    // :9811 name card, VMS/RBT TTS, Parse chat, speed dial, DND, constant messages
    '9811 /insert_namecard_info': (P, r) => { add('namecards', Object.assign(clean(P), { owner: uid(P, r), confirm: '0', reg_time: now() })); return OK; },
    '9811 /confirm_namecard': cfgSet('namecard', ['confirm'], OK),
    '9811 /get_namecard_enable': (P, r) => ({ code: 200, namecard_enable: String((settings(uid(P, r)).namecard || {}).confirm) === '1' ? 1 : 0 }),
    '9811 /getNamecardCheckMsgInfo': (P, r) => { const l = lst('namecards')(P, r); return { code: 200, info: JSON.stringify({ TO_NUMBER: l.length ? l[l.length - 1].recipient : '', CHECK_CNT: l.length }) }; },
    '9811 /checkLastNamecardExist': (P, r) => ({ code: 200, result: lst('namecards', x => x.recipient === P.recipient)(P, r).length ? 'exist' : 'none' }),
    '9811 /login/rooting_login': ins('rooting_logins'),
    '9811 /csta/reset_fax_vms_badge': (P, r) => { settings(uid(P, r))['badge_' + P.type] = 0; c.save(); return OK; },
    '9811 /vms/vmsInfo': (P, r) => ({ code: 200, vms_list: lst('tts_vms')(P, r).map(x => ({ idx: x.idx, title: x.title, ment: x.ment, file_path: x.file_path })) }),
    '9811 /vms/preview': P => Object.assign({ code: 200 }, ttsFile(P.vms_text, 'vms')),
    '9811 /vms/save': (P, r) => { const f = ttsFile(P.vms_text, 'vms'); remove('tts_vms', x => x.owner === uid(P, r)); add('tts_vms', { owner: uid(P, r), title: P.vms_title, ment: P.vms_text, file_path: f.file_path });
      return { code: 200, file_path: f.file_path, title: P.vms_title, ment: P.vms_text }; },
    '9811 /vms/delete': (P, r) => { remove('tts_vms', x => x.owner === uid(P, r) && (!P.idx || x.idx === String(P.idx))); return OK; },
    '9811 /vms/deleteVMS': (P, r) => { remove('vms', x => ids(P.sq || P.idx).includes(x.sq)); return OK; },
    '9811 /vms/uploadFile': (P, r) => { const o = upload(Object.assign({}, P, { uploadFolder: 'vms/' }), r); if (o.file_name) { remove('tts_vms', x => x.owner === uid(P, r)); add('tts_vms', { owner: uid(P, r), title: P.vms_title || o.file_name, ment: '', file_path: cfg.publicBase + 'vms/' + o.file_name }); } return o; },
    '9811 /rbt/preview': P => Object.assign({ code: 200 }, ttsFile(P.rbt_text, 'rbt')),
    '9811 /rbt/save': (P, r) => { if (lst('rbt')(P, r).length >= 3) return { code: 450 };   // at most three texts; the app reads the lists back from the answer
      const f = ttsFile(P.rbt_text, 'rbt'); const x = add('rbt', { owner: uid(P, r), title: P.rbt_title || '', ment: P.rbt_text || '', file_path: f.file_path });
      x.scenario_idx = +x.idx; c.save(); return Object.assign(rbtInfo(P, r), { idx: +x.idx, file_path: f.file_path }); },
    '9811 /rbt/rbtInfo': (P, r) => rbtInfo(P, r),
    '9811 /rbt/delete': (P, r) => { del('rbt', 'idx')(P, r); return rbtInfo(P, r); },
    '9811 /rbt/schedule/save': ins('rbt_schedule'), '9811 /rbt/schedule/modify': upd('rbt_schedule', 'idx'), '9811 /rbt/schedule/delete': del('rbt_schedule', 'idx'),
    '9811 /speed_dial/numbers': (P, r) => ({ code: 200, list: lst('speed_dial')(P, r).map(x => ({ dial_idx: x.dial_idx, phone_number: x.phone_number })) }),
    '9811 /speed_dial/save': (P, r) => { remove('speed_dial', x => x.owner === uid(P, r) && x.dial_idx === String(P.dial_idx)); add('speed_dial', { owner: uid(P, r), dial_idx: String(P.dial_idx), phone_number: P.phone_number }); return OK; },
    '9811 /speed_dial/delete': del('speed_dial', 'dial_idx'),
    '9811 /dnd/getDND': (P, r) => { const id = uid(P, r); return user(id) ? { code: 200, always: dndAlways(id), list: dndRows(id).map(x => dndInfo(x, id)) } : { code: 400 }; },
    '9811 /dnd/add/dndTime': (P, r) => dndSave(P, r, false), '9811 /dnd/setDND': (P, r) => dndSave(P, r, true),
    '9811 /dnd/setAlaways': (P, r) => { const id = uid(P, r); if (!user(id) || !['0', '1'].includes(String(P.always))) return { code: 400 };
      settings(id).dnd = { always: +P.always }; c.save(); return { code: 200 }; },
    '9811 /dnd/delete/dndTime': (P, r) => ({ code: remove('dnd_times', x => x.owner === uid(P, r) && x.idx === String(P.idx)) ? 200 : 400 }),
    '9811 /dnd/isDND': (P, r) => { const id = uid(P, r); if (!user(id)) return { code: 400 }; const d = dndNow(id);
      return { code: 200, nowDND: d ? 1 : 0, dnd_info: d ? (d.idx ? dndInfo(d, id) : d) : dndInfo({}, id) }; },
    '9811 /constant/message': (P, r) => ({ code: 200, list: lst('constant_msgs', (x, P) => !P.m_type || x.m_type === P.m_type)(P, r).map(x => ({ idx: x.idx, message: x.message })) }),
    '9811 /constant/message/create': (P, r) => String(P.message || '').trim() ? ins('constant_msgs', { code: 200 })(P, r) : { code: 400 },
    '9811 /constant/message/modify': (P, r) => { const x = lst('constant_msgs', x => x.idx === String(P.idx))(P, r)[0]; if (!x || !String(P.message || '').trim()) return { code: 400 };
      x.message = P.message; x.update_time = now(); c.save(); return { code: 200 }; },
    '9811 /constant/message/delete': (P, r) => ({ code: remove('constant_msgs', x => x.owner === uid(P, r) && x.idx === String(P.idx)) ? 200 : 400 }),
    '9811 /control/receive_native_call': ins('native_calls', OK, () => ({ kind: 'received' })), '9811 /control/missed_native_call': ins('native_calls', OK, () => ({ kind: 'missed' })),
    '9811 /bug_report': ins('bug_reports'),
    '9811 /push/send_web_push_msg_by_parse': (P, r) => { for (const u of ids(js(P.to_array) || P.numbers)) if (user(u)) push(user(u).user_id, Object.assign({ type: P.type || 'consult_talk' }, js(P.msg_obj) || {})); return OK; },
    '9811 /parse_chat/create_single_room': async (P, r) => { const m = [P.from_user || uid(P, r), ...ids(P.to_user)];
      await room('ROOMS', P.room_id || m.slice().sort().reverse().join('_'), { room_type: 'single', members: m, member_list: unreadList(m), group_root: P.group_root || '' }, m, ['chat']); return OK; },
    '9811 /parse_chat/create_multiple_room': async (P, r) => { const key = key10(), m = [...new Set([P.from_user || uid(P, r), ...ids(js(P.members))])];
      await room('ROOMS', key, { room_type: P.room_type || 'multiple', title: P.title || '', members: m, member_list: unreadList(m), group_root: P.group_root || '' }, m, ['chat', 'conf']);
      return Object.assign({}, OK, { key }); },
    '9811 /parse_chat/invite_room': async (P, r) => { const o = await parse('GET', `/classes/ROOMS/${P.room_id}`); if (!o || !o.objectId) return FAIL(404);
      const m = [...new Set([...(o.members || []), ...ids(js(P.members))])]; await room('ROOMS', P.room_id, { members: m, member_list: Object.assign(unreadList(m), o.member_list) }, ids(js(P.members)), ['chat', 'conf']); return OK; },
    '9811 /parse_chat/send_single_chat': (P, r) => chatSend(P, r, false), '9811 /parse_chat/single/reply': (P, r) => chatSend(P, r, false),
    '9811 /parse_chat/send_multiple_chat': (P, r) => chatSend(P, r, true), '9811 /parse_chat/multiple/reply': (P, r) => chatSend(P, r, true),
    '9811 /parse_chat/confirm_msg': (P, r) => confirm('Messages', P, r), '9811 /parse_chat/all/confirm_msg': (P, r) => confirm('Messages', P, r),
    '9811 /parse_chat/leave_room': (P, r) => leave('ROOMS', ['chat', 'conf'], P, r),
    '9811 /parse_chat/delete_chat': async P => { for (const k of ids(js(P.msg_id))) await parse('PUT', `/classes/Messages/${k}`, { message: '', message_type: 'delete' }); return OK; },
    '9811 /parse_chat/update_title': async P => { await parse('PUT', `/classes/ROOMS/${P.room_id || P.roomid}`, { title: P.title }); return OK; },
    '9811 /parse_chat/search_chat': (P, r) => search('Messages', P, r, true),
    '9811 /backup/chat': (P, r) => backup('Messages', P, r), '9811 /backup/sms': async (P, r) => backup(P.db_type === 'mo' || await parse('GET', `/classes/MOA_ROOMS/${encodeURIComponent(P.roomid || P.room_id)}`) ? 'MOA_Messages' : 'SMS_Messages', P, r),   // the MO page sends no db_type: its room is an MO room
    '9811 /mo/search.json': async (P, r) => ({ code: 200, search_list: await search('MOA_Messages', P, r, false) }),
    '9811 /sms/search.json': async (P, r) => ({ code: 200, search_list: await search('SMS_Messages', P, r, false) }),

    // :9808 SMS, MO SMS, biz SMS, consult talk, charges, bridge auth
    '9808 /get_usable_charge': (P, r) => { const u = r.me || {}, pre = u.payment_type === '1';   // a prepaid user (payment_type "1") has usable_duration messages left
      return { code: '200', result: 'success', usable_duration: pre ? String(u.sms_balance || 0) : '0', destination_num: '', contents: pre ? 'prepaid' : 'postpaid' }; },
    '9808 /push_to_sms_charge': ins('sms_charge_requests'),
    '9808 /get_sms_callback_list': (P, r) => Object.assign({}, R0, { call_back1: (r.me || {}).sms_dn || '', call_back2: settings(uid(P, r)).sms_cid_dn || '', call_back3: '' }),
    '9808 /update_sms_cid': (P, r) => { settings(uid(P, r)).sms_cid_dn = P.sms_cid_dn; c.save(); return OK; },
    '9808 /checkServiceItem': (P, r) => { const u = user(P.svcno) || r.me, on = !!u && String((settings(u.user_id).service_items || {})[P.svcne_item_cod]) === '1';   // the line's paid items, set only through the internal port
      return { code: 200, result: { result_code: 0, vas_list: [{ item_value1: on ? 1 : 0 }] } }; },
    '9808 /request_bridge_authorize.json': (P, r) => { const v = String(crypto.randomInt(100000, 999999)); settings(P.user_id).bridge_verify = v; c.save(); return { code: 200, result: 'Ok', verify_number: v }; },
    '9808 /confirm_bridge_authorize.json': P => ({ code: 200, result: settings(P.user_id).bridge_verify === P.verify_number ? 'Ok' : 'fail' }),
    '9808 /set_bridge_authroize.json': P => { Object.assign(settings(P.user_id), { bridge_phone: P.phone_num, bridge_udid: P.udid }); c.save(); return { code: 200, result: 'Ok' }; },
    '9808 /parse/create_single_sms_room': async (P, r) => { const o = await smsRoom(P, r, false); return Object.assign({}, OK, { key: o }); },
    '9808 /parse/create_sms_room': async (P, r) => { const o = await smsRoom(Object.assign({}, P, { to_user: P.members }), r, false); return Object.assign({}, OK, { key: o }); },
    '9808 /parse/single_sms': (P, r) => smsSend(P, r, false, false), '9808 /parse/sms': (P, r) => smsSend(P, r, false, false),
    '9808 /parse/single_mms': (P, r) => smsSend(P, r, false, true), '9808 /parse/mms': (P, r) => smsSend(P, r, false, true),
    '9808 /parse/confirm_sms_msg': (P, r) => confirm('SMS_Messages', P, r), '9808 /parse/leave_sms_room': (P, r) => leave('SMS_ROOMS', ['sms'], P, r),
    '9808 /parse/mo/get_rep_number': (P, r) => ({ code: 200, rep_number: [(r.me || {}).sms_dn || ''], rep_infos: [{ rep_name: (db.companies[co(P, r)] || {}).name || 'Company', rep_num: (r.me || {}).sms_dn || '', rep_number: (r.me || {}).sms_dn || '' }] }),
    '9808 /parse/mo/create_single_sms_room': moRoom, '9808 /parse/mo/create_multiple_sms_room': moRoom, '9808 /parse/mo/create_multiple_sms_room_v2': moRoom,
    '9808 /parse/mo/single_sms': (P, r) => smsSend(P, r, true, false), '9808 /parse/mo/sms': (P, r) => smsSend(P, r, true, false),
    '9808 /parse/mo/single_mms': (P, r) => smsSend(P, r, true, true), '9808 /parse/mo/mms': (P, r) => smsSend(P, r, true, true),
    '9808 /parse/mo/confirm_sms_msg': (P, r) => confirm('MOA_Messages', P, r), '9808 /parse/mo/leave_sms_room': (P, r) => leave('MOA_ROOMS', ['mo'], P, r),
    '9808 /parse/mo/delete_sms_msg': async P => { for (const k of ids(js(P.msg_keys || P.msg_id))) await parse('DELETE', `/classes/MOA_Messages/${k}`); return OK; },
    '9808 /biz/get_config': cfgGet('biz', { bizSmsEnable: '0', bizSmsInterval: '0', bizSmsIOFlag: '0', bizSmsEnable_missed: '0', bizSmsInterval_missed: '0' }),
    '9808 /biz/set_config': cfgSet('biz', ['bizSmsEnable', 'bizSmsInterval', 'bizSmsIOFlag']),
    '9808 /biz/missed/set_config': (P, r) => { const s = settings(uid(P, r)); s.biz = Object.assign(s.biz || {}, { bizSmsEnable_missed: P.bizSmsUseFlag, bizSmsInterval_missed: P.bizSmsInterval }); c.save(); return OK; },
    '9808 /biz/get_message': cfgGet('bizmsg', { bizSmsTitle: '', bizSmsBody: '', bizSmsImage: '', bizSmsTitle_missed: '', bizSmsBody_missed: '', bizSmsImage_missed: '' }),
    '9808 /biz/set_message': (P, r) => { const s = settings(uid(P, r)); s.bizmsg = Object.assign(s.bizmsg || {}, { bizSmsTitle: P.msg_title, bizSmsBody: P.msg_body, bizSmsImage: P.msg_filename || '' }); c.save(); return OK; },
    '9808 /biz/missed/set_message': (P, r) => { const s = settings(uid(P, r)); s.bizmsg = Object.assign(s.bizmsg || {}, { bizSmsTitle_missed: P.msg_title, bizSmsBody_missed: P.msg_body, bizSmsImage_missed: P.msg_filename || '' }); c.save(); return OK; },
    '9808 /biz/check_enable': (P, r) => { const last = table('biz_sent').filter(x => x.owner === uid(P, r) && x.to_user === P.dest_num).pop(), iv = +P.interval || 0;
      return last && Date.now() - last.t < iv * 3600e3 ? { code: 200, result: 'denied' } : { code: 200, result: 'allowed' }; },
    '9808 /biz/send_sms': bizSend, '9808 /biz/send_mms': bizSend,
    '9808 /biz/send_list': (P, r) => ({ code: 200, list: lst('biz_sent')(P, r).reverse().map(x => ({ to_user: x.to_user || '', title: x.title || '', msg: x.msg || '', send_time: x.reg_time })) }),
    '9808 /consult_talk/roomList': async (P, r) => { const q = await parse('GET', '/classes/MOA_ROOMS?order=-last_update_time&limit=1000'); const l = ((q && q.results) || []).filter(x => x.service_type && x.service_type !== 'mo' || x.consultant);
      const fixed = ids(P.top_fixed_rooms); return { code: 200, message: 'success', room_list: l.filter(x => !fixed.includes(x.objectId)), top_fixed_room_list: fixed.map(id => l.find(x => x.objectId === id)).filter(Boolean) }; },   // the app sends its pinned rooms, in pinned order
    '9808 /consult_talk/getServiceAssign': (P, r) => ({ code: 200, service_list: (settings(uid(P, r)).consult_services || [{ service_id: (r.me || {}).sms_dn || 'mo', service_name: 'MO', service_type: 'mo' }]).map(s => Object.assign({ recv_mobile_push: ((settings(uid(P, r)).consult_push || {})[s.service_id]) || 'Y' }, s)) }),
    '9808 /consult_talk/mobile/pushManage': (P, r) => { const s = settings(uid(P, r)); s.consult_push = Object.assign(s.consult_push || {}, { [P.service_id]: P.recv_push }); c.save(); return OK; },
    '9808 /consult_talk/getBlockUserList': (P, r) => ({ code: 200, block_list: table('consult_block').filter(x => x.company === co(P, r)).map(x => ({ idx: x.idx, customer_key: x.customer_key, reg_date: x.reg_time, reg_user_id: x.owner })) }),
    '9808 /consult_talk/setBlockUser': (P, r) => { add('consult_block', { owner: uid(P, r), company: co(P, r), customer_key: P.customer_key, reg_time: now() }); return T['9808 /consult_talk/getBlockUserList'](P, r); },
    '9808 /consult_talk/deleteBlockUser': (P, r) => { remove('consult_block', x => x.company === co(P, r) && (x.customer_key === P.customer_key || ids(P.customer_key_array).includes(x.customer_key) || x.idx === String(P.idx))); return T['9808 /consult_talk/getBlockUserList'](P, r); },
    '9808 /consult_talk/backup': async (P, r) => backup('MOA_Messages', P, r),
    '9808 /consult_talk/getConsultTalkMsg': async (P, r) => { const q = await parse('GET', `/classes/MOA_Messages?order=-createdAt&limit=${+P.msg_cnt || +P.limit || 100}&where=` + encodeURIComponent(JSON.stringify(Object.assign({ room_id: P.room_id }, P.base_time ? { createdAt: { $lt: { __type: 'Date', iso: P.base_time } } } : {})))); return { code: 200, message_list: ((q && q.results) || []).reverse().map(m => Object.assign({ _id: m.objectId, _created_at: m.createdAt }, m)) }; },
    '9808 /consult_talk/confirm_msg': (P, r) => confirm('MOA_Messages', P, r),
    '9808 /consult_talk/set_all_read_room': async (P, r) => { const q = await parse('GET', '/classes/MOA_ROOMS?limit=1000'); for (const x of (q && q.results) || []) await confirm('MOA_Messages', { room_id: x.objectId, user_number: P.sms_dn || uid(P, r) }, r); return OK; },
    '9808 /consult_talk/change_counseling_status': async P => { await parse('PUT', `/classes/MOA_ROOMS/${P.room_id}`, { counseling_status: P.counseling_status || P.status }); return OK; },
    '9808 /consult_talk/sendMsg': async (P, r) => { if (table('consult_block').some(x => x.customer_key === P.user_key)) return { code: 403, error: 'blocked', error_subcode: 1 };
      const attach = Object.fromEntries(Object.keys(P).filter(k => /^attach([1-9]|10)$/.test(k)).map(k => ['message_' + k, js(P[k])]));   // attach1..N, read back as message_attach1..10
      const o = await message('MOA_Messages', 'MOA_ROOMS', P.room_id, P, r, Object.assign({ from_customer: false, service_type: P.service_type || '' }, Object.keys(attach).length ? { message_type: 'mms' } : {}, attach)); delete o.to; return Object.assign(o, { error: '', error_subcode: 0 }); },
    '9808 /consult_talk/searchChatWord': async (P, r) => ({ code: 200, search_list: await search('MOA_Messages', P, r, true) }),
    '9808 /consult_talk/getMemoHistory': (P, r) => ({ code: 200, memo_list: table('consult_memo').filter(x => (P.room_id && x.room_id === P.room_id) || (P.customer_key && x.customer_key === P.customer_key)
      || (P.customer_number && x.customer_number === P.customer_number)).reverse().map(x => Object.assign({ ch_id: '', customer_key: '', customer_number: '', rep_number: '', room_id: '', service_type: '', memo: '' }, x, { user_id: x.owner, reg_date: x.reg_time })) }),
    '9808 /consult_talk/save_memo': async (P, r) => { const o = (P.room_id && await parse('GET', `/classes/MOA_ROOMS/${encodeURIComponent(P.room_id)}`)) || {};   // the room gives the channel and numbers
      add('consult_memo', Object.assign(pick(o, ['ch_id', 'service_type', 'rep_number', 'customer_key', 'customer_number']), clean(P), { owner: uid(P, r), user_name: nameOf(uid(P, r)), reg_time: now() })); if (P.room_id) await parse('PUT', `/classes/MOA_ROOMS/${P.room_id}`, { memo: P.memo || '' }); return OK; },
    '9808 /consult_talk/setCustomerNumberByCustomerKey': async P => { const q = await parse('GET', '/classes/MOA_ROOMS?where=' + encodeURIComponent(JSON.stringify({ customer_key: P.customer_key })));
      for (const x of (q && q.results) || []) await parse('PUT', `/classes/MOA_ROOMS/${x.objectId}`, { customer_number: P.customer_number }); return OK; },

    // :9854 voicemail boxes
    '9854 /vms/get_messages': P => table('vms').filter(x => x.user_e164 === P.user_e164 && x.del_yn !== 'Y'),
    '9854 /vms/update': P => { const x = table('vms').find(x => x.sq === String(P.sq) && x.user_e164 === P.user_e164); if (!x) return FAIL(404); x.save_box_yn = P.save_box_yn || 'Y'; c.save(); return OK; },
    '9854 /vms/delete': P => { for (const x of table('vms')) if (ids(P.sq).includes(x.sq) && x.user_e164 === P.user_e164) x.del_yn = 'Y'; c.save(); return OK; },

    // :9815 direct WebRTC calls (reached through the internal port from the socket.io server)
    '* /api/createCall': (P, r) => createCall(P, r, 'app'), '* /api/createCallBySms': (P, r) => createCall(P, r, 'sms'), '* /api/createCallByShare': (P, r) => createCall(P, r, 'share'),
    '* /api/rejectCall': (P, r) => endCall(P, r, 'reject'), '* /api/busyCall': (P, r) => endCall(P, r, 'busy'),
    // 2302 call check (VOIPService): "yes" while the call in roomKey to this number is still ringing.
    '* /api/get_pending_call': (P, r) => { const x = table('video_calls').find(x => x.roomKey === P.roomKey && x.remote_device_id === (P.local_device_id || uid(P, r)) && !x.call_end_time); return { code: 200, response: x ? 'yes' : 'no' }; },
    '* /api/callLog': (P, r) => ({ code: 200, log: table('video_calls').filter(x => !x.deleted && (x.local_device_id === P.local_device_id || x.remote_device_id === P.local_device_id)).reverse()
      .map(x => Object.assign({}, x, { call_type: x.local_device_id === P.local_device_id ? 'O' : x.status === 'reject' ? 'R' : x.status === 'busy' ? 'BR' : x.call_connected === '1' ? 'I' : 'M', owner: undefined },
        x.local_device_id === P.local_device_id ? {} : { local_device_id: x.remote_device_id, remote_device_id: x.local_device_id })) }),   // each row from the asking user's side
    '* /api/deleteCallLog': P => { for (const x of table('video_calls')) if (ids(js(P.idxs)).includes(x.idx)) x.deleted = true; c.save(); return OK; },
    '* /api/connected': P => { const x = table('video_calls').find(x => x.roomKey === P.roomKey); if (x) { x.call_connected = '1'; x.call_connect_time = now(); c.save(); } return OK; },
    'internal /api/ended': P => { const x = table('video_calls').find(x => x.roomKey === P.roomKey && !x.call_end_time); if (x) { x.call_end_time = now();   // the signalling server's end of the room
      x.call_duration = String(x.call_connect_time ? Math.round(secs(x.call_end_time) - secs(x.call_connect_time)) : 0); c.save(); } return OK; },

    // internal hooks for the local SIP peer and tests (plain HTTP on 127.0.0.1 only)
    'internal /internal/call_log': P => { const x = add('calls', Object.assign({ call_start_time: now(), call_connect_time: '', call_end_time: now(), call_duration: '0', call_type: 'O', transferred_device_id: '',
      CallerName: '', TransferringName: '', avatar_url: '', av_type: 'audio', memo: '', call_sequence: '' }, clean(P)));
      if (x.record_file) { const d = path.join(c.filesDir, 'record', c.safeName(x.local_device_id || '')); fs.mkdirSync(d, { recursive: true });   // the switch's recording of the call: a second of silence
        const w = Buffer.alloc(44 + 8000); w.write('RIFF', 0); w.writeUInt32LE(36 + 8000, 4); w.write('WAVEfmt ', 8); w.writeUInt32LE(16, 16); w.writeUInt16LE(1, 20); w.writeUInt16LE(1, 22);
        w.writeUInt32LE(8000, 24); w.writeUInt32LE(8000, 28); w.writeUInt16LE(1, 32); w.writeUInt16LE(8, 34); w.write('data', 36); w.writeUInt32LE(8000, 40); w.fill(128, 44); fs.writeFileSync(path.join(d, c.safeName(x.record_file)), w); }
      return { code: 200, idx: x.idx }; },
    // a customer's callback request left at the company's hunt number (the ARS would store it)
    'internal /internal/callback': P => { const cm = db.companies[P.company || Object.keys(db.companies)[0]], x = add('callbacks', { company: cm.id, callback_number: P.callback_number || '', callback_customer_name: P.callback_customer_name || '',
      hunt_name: P.hunt_name || '', hunt_number: P.hunt_number || '', create_date: now(), callback_time: '', callback_end_time: '', callback_duration: '', agent_id: '', agent_name: '', status: 0, status_reason: '' });
      x.index_id = x.idx; c.save(); return { code: 200, index_id: x.index_id }; },
    'internal /internal/pending_call': P => { add('pending', { to: P.to, from: P.from, bridge: !!P.bridge }); const u = user(P.to); if (u) push(u.user_id, { type: 'call', key1: P.from }); return OK; },
    'internal /internal/voicemail': P => { const x = add('vms', Object.assign({ msg_stime: now(), msg_etime: now(), save_box_yn: 'N', del_yn: 'N', vm_enc_yn: 'N', msg_file_size: '0' }, clean(P))); x.sq = x.idx; c.save();
      const u = user(P.user_e164); if (u) push(u.user_id, { type: 'vms', from_id: P.other_e164 || '', from_name: P.other_e164 || '', message: 'voicemail' }); return OK; },
    'internal /internal/notice': (P, r) => { const n = add('notices', Object.assign({ reg_time: now(), start_time: now(), end_time: '', auth_id: 'admin' }, clean(P)));
      fs.mkdirSync(path.join(c.filesDir, 'notice'), { recursive: true });   // attachments (multipart) are served from /notice/
      n.files = r.files.map((f, i) => { const name = n.idx + '_' + c.safeName(f.filename); fs.writeFileSync(path.join(c.filesDir, 'notice', name), f.data);
        return { idx: String(i + 1), file_name: name, message_origin: f.filename, file_type: path.extname(f.filename).slice(1).toLowerCase() }; }); c.save();
      for (const u of db.users) push(u.user_id, { type: 'notice', notice_idx: n.idx, from_id: 'admin' }); return OK; },
    // a customer's message from a consult channel (kind "consult": kakao, naver, ...) or an outside sender's SMS/MO SMS to the company number
    'internal /internal/inbound': async (P, r) => { const kind = P.kind || 'consult', cm = db.companies[P.company || Object.keys(db.companies)[0]], dn = P.rep_number || cm.sms_dn, from = P.from || P.customer_key;
      const ct = kind === 'consult', roomId = P.room_id || (ct ? 'CT_' + (P.ch_id || '') + '_' + from : (kind === 'mo' ? '' : 'SMS_') + dn + '_' + from);
      const staff = db.users.filter(u => u.company === cm.id).map(u => u.user_id), st = ct ? P.service_type || 'kakao' : kind;
      await room(kind === 'sms' ? 'SMS_ROOMS' : 'MOA_ROOMS', roomId, Object.assign({ room_type: 'single', members: { [dn]: 1, [from]: 0 }, customer_number: P.customer_number || (ct ? '' : from), member_list: { [from]: from },
        sms_dn: dn, rep_number: dn, service_type: st }, ct ? { ch_id: P.ch_id || '', customer_key: from, counseling_status: 0, consultant: '', memo: '' } : {}), ct ? [] : staff, [kind], dn);
      const attach = P.upload_file ? { message_attach1: { type: 'image', origin_name: P.upload_file, upload_path: cfg.publicBase + 'mms/' + P.upload_file, upload_file: P.upload_file } } : {};
      const o = await message(kind === 'sms' ? 'SMS_Messages' : 'MOA_Messages', kind === 'sms' ? 'SMS_ROOMS' : 'MOA_ROOMS', roomId, { from_user: from, from_name: P.from_name || from, to_user: dn, msg: P.msg, msg_type: P.upload_file ? 'mms' : 'text' }, r,
        Object.assign({ from_customer: true, service_type: st, sms_dn: dn }, attach));
      delete o.to; return Object.assign(o, { room_id: roomId }); },
    'internal /internal/bug_reports': P => table('bug_reports').filter(x => x.owner === P.userid),   // what an admin reads of the bug reports
    'internal /internal/service_item': cfgSet('service_items', ['RBT', 'VMS', 'TTS_RBT']),   // a test subscribes a user's line to paid service items ("1"); nothing else does
    'internal /internal/company_meta': P => { const cm = db.companies[P.company || Object.keys(db.companies)[0]]; Object.assign(cm.meta, js(P.meta) || {}); c.save(); return OK; },

    // files (:443 and :9810)
    '443 /upload/': upload, '9810 /upload/': upload, '443 /upload': upload, '9810 /upload': upload,
    static: serveStatic,
  };
  cfg.publicBase = process.env.API_PUBLIC_BASE || 'https://rtc.partner-one.example/';
  // country table of get_countries.json: ISO code, phone code, English and Korean names
  const COUNTRIES = ['KR,82,South Korea,대한민국', 'US,1,United States,미국', 'JP,81,Japan,일본', 'CN,86,China,중국', 'VN,84,Vietnam,베트남', 'PH,63,Philippines,필리핀',
    'TH,66,Thailand,태국', 'ID,62,Indonesia,인도네시아', 'MY,60,Malaysia,말레이시아', 'SG,65,Singapore,싱가포르', 'IN,91,India,인도', 'TW,886,Taiwan,대만', 'HK,852,Hong Kong,홍콩',
    'AU,61,Australia,호주', 'NZ,64,New Zealand,뉴질랜드', 'CA,1,Canada,캐나다', 'MX,52,Mexico,멕시코', 'BR,55,Brazil,브라질', 'GB,44,United Kingdom,영국', 'DE,49,Germany,독일',
    'FR,33,France,프랑스', 'IT,39,Italy,이탈리아', 'ES,34,Spain,스페인', 'RU,7,Russia,러시아', 'TR,90,Turkey,튀르키예', 'AE,971,United Arab Emirates,아랍에미리트',
    'SA,966,Saudi Arabia,사우디아라비아', 'EG,20,Egypt,이집트', 'ZA,27,South Africa,남아프리카 공화국', 'MN,976,Mongolia,몽골'].map(l => l.split(','));

  function callForward(P, r) {
    const s = settings(P.user_id || uid(P, r)); if (!s.cfw) s.cfw = { FORWARD_ALL: 0, FORWARD_BUSY: 0, FORWARD_TIMEOUT: 0, FORWARD_UNREGISTER: 0, FORWARD_NO: '' };
    const job = js(P.job_type);                  // "S" reads; an object of FORWARD_* flags (0 off, 1 on, 2 voice mail) sets
    if (job && typeof job === 'object') {
      for (const k of ['FORWARD_ALL', 'FORWARD_BUSY', 'FORWARD_TIMEOUT', 'FORWARD_UNREGISTER']) if (job[k] !== undefined) s.cfw[k] = +job[k];
      if (P.forward_number !== undefined) s.cfw.FORWARD_NO = P.forward_number; c.save();
    }
    const type = Object.keys(s.cfw).find(k => k !== 'FORWARD_NO' && s.cfw[k]) || '';
    return Object.assign({}, R0, { current_cfw_type: type, current_cfw_no: s.cfw.FORWARD_NO, current_cfw_item: s.cfw });
  }
  function modContact(P, r) { const x = table('contacts').find(x => x.idx === String(P.idx) && (x.owner === uid(P, r) || x.types === 'PUB')); if (!x) return FAIL(404); contactRow(P, r, x); c.save(); return { code: '200', result: 'success' }; }
  async function smsRoom(P, r, mo) { const to = ids(js(P.to_user)), dn = (r.me || {}).sms_dn || ''; const id = P.room_id || (mo ? '' : 'SMS_') + [dn, ...to].join('_');
    await room(mo ? 'MOA_ROOMS' : 'SMS_ROOMS', id, { room_type: to.length > 1 ? 'multiple' : 'single', members: smsMembers(P.rep_number || dn, to), customer_number: to.join(','), member_list: memberList(to), sms_dn: dn, rep_number: P.rep_number || dn, service_type: mo ? 'mo' : 'sms' },
      [P.from_user || uid(P, r)], [mo ? 'mo' : 'sms'], P.rep_number || dn); return id; }
  async function moRoom(P, r) { const id = await smsRoom(P, r, true); return Object.assign({}, OK, { room_id: id, roomInfo: await parse('GET', `/classes/MOA_ROOMS/${encodeURIComponent(id)}`) }); }   // consult talk reads the new room
  function bizSend(P, r) { add('biz_sent', Object.assign(clean(P), { owner: uid(P, r), to_user: P.to_user, t: Date.now(), reg_time: now() })); return OK; }
  function mail(u, text) { add('outbox', { to: u.email, user_id: u.user_id, text, reg_time: now() }); console.log('[api] mail to', u.email + ':', text); }
  return T;
};
