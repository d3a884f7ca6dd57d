// Stand-in for the app's backend (https://api-backend.example/webApi) and its content server
// (https://content-config.example/getConfig): one HTTPS server on 127.0.0.1:443, no packages.
// Accounts, configs and content come from backend-data.json beside it; sessions are kept in
// memory, with tasks and uploads. Every answer is computed from the request and that data.
// Usage: node stubs/backend.js KEYSTORE.p12 PASSWORD   (stubs/hosts points both names here)
'use strict';
const https = require('https');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const data = JSON.parse(fs.readFileSync(path.join(__dirname, 'backend-data.json'), 'utf8'));
const sessions = new Map(), tasks = new Map(), uploads = new Map();

class Failure extends Error {
  constructor(status, msg) { super(msg); this.status = status; }
}

function account(appType, phone) {
  return data.accounts.find((a) => a.appType === appType && a.phone === phone);
}

function signedIn(body) {
  const session = sessions.get(body.token);
  if (!session || session.expiresAt < Date.now()) throw new Failure(401, '登录已过期，请重新登录');
  return session;
}

function profile(a) {
  const expired = Boolean(a.expiresAt) && Date.parse(a.expiresAt) < Date.now();
  return {
    appType: a.appType, accountType: a.appType, phone: a.phone, status: a.status,
    activated: a.activated, hasKey: a.hasKey, expired, planActive: a.planActive,
    expiresAt: a.expiresAt, quota: a.quota || [],
  };
}

function login(appType, body) {
  const a = account(appType, String(body.phone || ''));
  if (!a || a.password !== body.password) throw new Failure(401, '手机号或密码错误');
  const sessionToken = crypto.randomBytes(18).toString('hex');
  const expiresAt = Date.now() + 12 * 3600 * 1000;
  sessions.set(sessionToken, { account: a, expiresAt });
  return { appType, accountType: appType, phone: a.phone, sessionToken, sessionExpiresAt: new Date(expiresAt).toISOString() };
}

const actions = {
  'formal/login': (body) => login('formal', body),
  'trial/login': (body) => login('trial', body),
  me(body) {
    const session = signedIn(body);
    if (body.appType && body.appType !== session.account.appType) throw new Failure(401, '账号版本不一致');
    return profile(session.account);
  },
  'rh/run'(body) {
    const session = signedIn(body);
    if (typeof body.feature !== 'string' || typeof body.endpoint !== 'string' || typeof body.request !== 'object') throw new Failure(400, '任务参数无效');
    const taskId = 'task-' + crypto.randomBytes(8).toString('hex');
    tasks.set(taskId, { taskId, owner: session.account.phone, feature: body.feature, endpoint: body.endpoint, request: body.request, reads: 0 });
    return { taskId, feature: body.feature, endpoint: body.endpoint, status: 'QUEUED', progress: 0 };
  },
  // Each read advances the task. Billing is given at the first read only and usage from the
  // second on, so a later record lacks what an earlier one gave.
  'rh/task'(body) {
    const session = signedIn(body);
    const task = tasks.get(body.taskId);
    if (!task || task.owner !== session.account.phone) throw new Failure(404, '任务不存在');
    const reads = ++task.reads;
    const points = Math.ceil(JSON.stringify(task.request).length / 100);
    const record = { taskId: task.taskId, feature: task.feature, status: reads >= 2 ? 'SUCCESS' : 'RUNNING', progress: Math.min(100, 50 * reads), chargedPoint: points, usageVersion: reads };
    if (reads === 1) record.billing = { chargedPoint: points, unit: 'point', endpoint: task.endpoint };
    else record.usage = { reads, seconds: 3 * reads };
    return record;
  },
  config(body) {
    const config = data.configs[body.appType];
    if (!config) throw new Failure(400, '版本无效');
    return { appType: body.appType, config };
  },
};

// Chunks arrive in index order as raw bytes; the action and its fields travel in the query.
function uploadChunk(query, raw) {
  const session = signedIn({ token: query.get('token') });
  const uploadId = query.get('uploadId') || '';
  if (!/^[A-Za-z0-9-]{1,64}$/.test(uploadId)) throw new Failure(400, '上传编号无效');
  const upload = uploads.get(uploadId) || { owner: session.account.phone, next: 0, size: 0 };
  if (upload.owner !== session.account.phone || Number(query.get('index')) !== upload.next) throw new Failure(409, '素材分片顺序错误，请重新上传');
  upload.next += 1;
  upload.size += raw.length;
  uploads.set(uploadId, upload);
  return { uploadId, index: upload.next - 1, size: upload.size, path: 'openapi/uploads/' + uploadId };
}

function content(query) {
  const view = query.get('view');
  if (query.get('action') !== 'content/center') throw new Failure(400, '未知请求');
  if (view === 'catalog') {
    return { code: 0, view, boards: Object.entries(data.boards).map(([id, b]) => ({ id, name: b.name })) };
  }
  const board = data.boards[query.get('id')];
  if (!['trends', 'topics'].includes(view) || !board) throw new Failure(400, '榜单无效');
  const offset = Number(query.get('offset') || 0), limit = Number(query.get('limit') || 20);
  if (!Number.isInteger(offset) || offset < 0 || !Number.isInteger(limit) || limit < 1 || limit > 50) throw new Failure(400, '分页参数无效');
  const q = (query.get('q') || '').trim();
  const matched = board[view].filter((item) => item.title.includes(q));
  return { code: 0, view, id: query.get('id'), total: matched.length, offset, limit, items: matched.slice(offset, offset + limit) };
}

function send(res, status, body) {
  const text = JSON.stringify(body);
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(text) });
  res.end(text);
}

function handle(req, res, raw) {
  const url = new URL(req.url, 'https://' + (req.headers.host || 'localhost'));
  if (url.pathname === '/getConfig' && req.method === 'GET') return send(res, 200, content(url.searchParams));
  if (url.pathname !== '/webApi' || req.method !== 'POST') throw new Failure(404, '接口不存在');
  if (url.searchParams.get('action') === 'rh/upload-chunk') return send(res, 200, { code: 0, data: uploadChunk(url.searchParams, raw) });
  let body;
  try { body = JSON.parse(raw.toString('utf8')); } catch (e) { throw new Failure(400, '请求格式无效'); }
  const action = Object.hasOwn(actions, body.action) && actions[body.action];
  if (!action) throw new Failure(404, '接口不存在');
  send(res, 200, { code: 0, data: action(body) });
}

const [keyStore, passphrase] = process.argv.slice(2);
https.createServer({ pfx: fs.readFileSync(keyStore), passphrase }, (req, res) => {
  const chunks = [];
  req.on('data', (chunk) => chunks.push(chunk));
  req.on('end', () => {
    try { handle(req, res, Buffer.concat(chunks)); } catch (error) {
      const status = error instanceof Failure ? error.status : 500;
      // The code travels in the body; a 401 goes out as HTTP 200 because the JVM's
      // HttpURLConnection, which runs the app under Robolectric, drops the body of a 401 in
      // fixed-length streaming mode (Android's keeps it). The content server always answers 200.
      send(res, status === 401 || req.url.startsWith('/getConfig') ? 200 : status, { code: status, msg: error.message });
    }
  });
}).listen(443, '127.0.0.1', () => console.log('backend stand-in on https://127.0.0.1:443'));
