// Local replacement of the company's Parse server: the real parse-server package on PostgreSQL,
// serving the Parse REST API at https://<company host>:1337/parse and its LiveQuery WebSocket on
// the same port (wss://<company host>:1337), for the classes the app subscribes to. The app only
// reads Parse; the local API (stubs/api) writes with the master key.
'use strict';
const fs = require('fs'), path = require('path'), https = require('https');
const express = require('express');
const { ParseServer } = require('parse-server');

const E = process.env, TLS = path.join(__dirname, '..', 'tls');
const port = +(E.PARSE_PORT || 1337);
const config = {
  databaseURI: E.PARSE_DATABASE_URI || 'postgres://postgres@127.0.0.1:5433/parse',
  appId: E.PARSE_APP_ID || 'YOUR_PARSE_APP_ID',
  masterKey: E.PARSE_MASTER_KEY || 'pridania-local-master-key',
  masterKeyIps: ['127.0.0.1', '::1', '::ffff:127.0.0.1'],
  serverURL: `https://127.0.0.1:${port}/parse`,
  publicServerURL: `https://${E.COMPANY_HOST || 'rtc.partner-one.example'}:${port}/parse`,
  // The app creates no classes; the API creates them (with the master key) as it writes.
  allowClientClassCreation: false,
  // The API writes rooms under the app's own room keys (single chat rooms are "a_b").
  allowCustomObjectId: true,
  // LiveQuery reads session tokens through the SDK; its in-process route (directAccess) fails here, so it asks over HTTPS
  directAccess: false,
  liveQuery: { classNames: ['_User', 'ROOMS', 'Messages', 'SMS_ROOMS', 'SMS_Messages', 'MOA_ROOMS', 'MOA_Messages'] },
  logLevel: E.PARSE_LOG_LEVEL || 'info',
  logsFolder: path.join(__dirname, '..', 'logs', 'parse-server'),
};

(async () => {
  const parse = new ParseServer(config);
  await parse.start();
  const app = express();
  app.use('/parse', parse.app);
  const server = https.createServer({ cert: fs.readFileSync(path.join(TLS, 'server.crt')), key: fs.readFileSync(path.join(TLS, 'server.key')) }, app);
  await new Promise(resolve => server.listen(port, resolve));
  await ParseServer.createLiveQueryServer(server, { appId: config.appId, masterKey: config.masterKey, serverURL: config.serverURL });
  // The app queries these classes, by these fields, before the API has written to them; clients
  // may not query a class or a column that does not exist yet: create them (103 = already there).
  for (const name of config.liveQuery.classNames.filter(n => n !== '_User')) {
    const keys = name.endsWith('ROOMS') ? ['sms_dn', 'rep_number'] : ['room_id'];
    const fields = Object.fromEntries(keys.map(k => [k, { type: 'String' }]));
    const res = await fetch(`${config.serverURL}/schemas/${name}`, { method: 'POST',
      headers: { 'X-Parse-Application-Id': config.appId, 'X-Parse-Master-Key': config.masterKey, 'Content-Type': 'application/json' },
      body: JSON.stringify({ className: name, fields }) });
    if (!res.ok && (await res.json()).code !== 103) throw new Error(`schema ${name}: ${res.status}`);
  }
  console.log(`[parse] REST https://0.0.0.0:${port}/parse and LiveQuery wss on ${port} (app id ${config.appId})`);
})().catch(e => { console.error('[parse] failed to start:', e); process.exit(1); });
