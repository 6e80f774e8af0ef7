// Stand-in for Microsoft Graph v1.0 (the Planner, group and user paths the driver calls) and for the
// Microsoft sign-in token endpoint, so the driver can be run and tested on this machine. It computes
// every answer from planner.json and what it has issued since it started. Node's own modules only.
// Usage: node stubs/graph.js PORT [PAGESIZE] (port 0 takes a free one). POST /throttle with a path (such as
// planner/buckets/b1/tasks) as its body makes the next request to that path answer 429 once.
const http = require('http'), fs = require('fs'), crypto = require('crypto');
const port = +process.argv[2], pageSize = +(process.argv[3] || 100);
const data = JSON.parse(fs.readFileSync(__dirname + '/planner.json', 'utf8'));
const tokens = { ...data.tokens }, refreshTokens = { ...data.refreshTokens }, throttled = new Set(), formats = {};
const FORMATS = ['bucketTaskBoardFormat', 'progressTaskBoardFormat', 'assignedToTaskBoardFormat'];

const fail = (status, code, message) => ({ status, body: { error: { code, message } } });
const notFound = () => fail(404, 'NotFound', 'The requested item is not found.');
const forbidden = () => fail(403, 'Forbidden', 'You do not have the required permissions to access this item.');
const find = (list, id) => list.find(x => x.id === id);
const pick = (o, ...keys) => Object.fromEntries(keys.map(k => [k, o[k]]));
const user = u => pick(u, 'id', 'displayName', 'mail', 'userPrincipalName');
const group = g => pick(g, 'id', 'displayName', 'description', 'mail');
const plan = p => ({ '@odata.etag': `W/"${p.id}"`, ...pick(p, 'id', 'title', 'owner', 'createdDateTime') });
const details = t => ({ '@odata.etag': `W/"${t.id}-details"`, id: t.id, ...t.details, references: {} });
function task(t, expand) {
  const assignments = Object.fromEntries(Object.entries(t.assignments).map(([u, at]) => [u, { assignedDateTime: at, orderHint: ' !' }]));
  const out = { '@odata.etag': `W/"${t.id}"`, ...pick(t, 'id', 'planId', 'bucketId', 'title', 'percentComplete', 'priority', 'appliedCategories'), orderHint: ' !', assignments };
  return expand ? { ...out, details: details(t) } : out;
}
function format(t, name) {
  if (!formats[t.id + name]) {
    const value = name === 'assignedToTaskBoardFormat'
      ? { unassignedOrderHint: ' !', orderHintsByAssignee: Object.fromEntries(Object.keys(t.assignments).map(u => [u, ' !'])) } : { orderHint: ' !' };
    formats[t.id + name] = { version: 1, value };
  }
  const f = formats[t.id + name];
  return { '@odata.etag': `W/"${t.id}-${name}-${f.version}"`, id: t.id, ...f.value };
}

// One Graph request: path relative to /v1.0/, its query, the signed-in user's id.
function graph(method, path, query, me, body, headers, base) {
  const isMember = g => g.members.includes(me);
  const planOf = p => { const g = find(data.groups, p && p.owner); return !p ? notFound() : isMember(g) ? null : forbidden(); };
  const expand = (query.get('$expand') || '') === 'details';
  const list = (items) => {
    const skip = +(query.get('$skip') || 0), body = { value: items.slice(skip, skip + pageSize) };
    if (skip + pageSize < items.length) {
      const next = new URLSearchParams(query); next.set('$skip', skip + pageSize);
      body['@odata.nextLink'] = `${base}${path}?${next}`;
    }
    return { status: 200, body };
  };
  const tasks = filter => list(data.tasks.filter(filter).map(t => task(t, expand)));
  const one = value => ({ status: 200, body: value });
  let m;
  if (path === 'me') return one(user(find(data.users, me)));
  if (path === 'me/planner/plans') return list(data.plans.filter(x => !planOf(x)).map(plan));
  if (path === 'me/planner/tasks') return tasks(t => me in t.assignments);
  if (path === 'me/memberOf/microsoft.graph.group') return list(data.groups.filter(isMember).map(group));
  if (path === 'groups') return list(data.groups.map(group));
  if (path === 'users') return list(data.users.map(user));
  if ((m = path.match(/^groups\/([^/]+)(\/planner\/plans)?$/))) {
    const g = find(data.groups, m[1]);
    return !g ? notFound() : !isMember(g) ? forbidden() : m[2] ? list(data.plans.filter(x => x.owner === g.id).map(plan)) : one(group(g));
  }
  if ((m = path.match(/^users\/([^/]+)(\/planner\/tasks)?$/))) {
    const u = find(data.users, m[1]);
    return !u ? notFound() : m[2] ? tasks(t => u.id in t.assignments) : one(user(u));
  }
  if ((m = path.match(/^planner\/plans\/([^/]+)(\/details|\/tasks)?$/))) {
    const pl = find(data.plans, m[1]);
    return planOf(pl) || (m[2] === '/details' ? one({ id: pl.id, categoryDescriptions: pl.categoryDescriptions })
      : m[2] ? tasks(t => t.planId === pl.id) : one(plan(pl)));
  }
  if ((m = path.match(/^planner\/buckets\/([^/]+)\/tasks$/))) {
    const b = find(data.buckets, m[1]);
    return !b ? notFound() : planOf(find(data.plans, b.planId)) || tasks(t => t.bucketId === b.id);
  }
  if ((m = path.match(/^planner\/tasks\/([^/]+)(?:\/(\w+))?$/))) {
    const t = find(data.tasks, m[1]);
    const denied = !t ? notFound() : planOf(find(data.plans, t.planId));
    if (denied) return denied;
    if (!m[2]) return one(task(t, expand));
    if (m[2] === 'details') return one(details(t));
    if (!FORMATS.includes(m[2])) return notFound();
    if (method === 'GET') return one(format(t, m[2]));
    const current = format(t, m[2]);
    if (headers['if-match'] !== current['@odata.etag']) return fail(412, 'PreconditionFailed', 'The etag in If-Match is not the current one.');
    const f = formats[t.id + m[2]];
    if (body.orderHint !== undefined) f.value.orderHint = body.orderHint;
    Object.assign(f.value.orderHintsByAssignee || {}, body.orderHintsByAssignee);
    f.version++;
    return one(format(t, m[2]));
  }
  return notFound();
}

function answer(method, path, query, me, body, headers, base) {
  if (throttled.delete(path)) {
    return { status: 429, headers: { 'Retry-After': '1' }, body: { error: { code: 'TooManyRequests', message: 'Too many requests.' } } };
  }
  return graph(method, path, query, me, body, headers, base);
}

function token(form) {
  const grant = form.get('grant_type');
  const me = grant === 'authorization_code' ? data.authCodes[form.get('code')] : grant === 'refresh_token' ? refreshTokens[form.get('refresh_token')] : undefined;
  if (!me) return { status: 400, body: { error: 'invalid_grant', error_description: `AADSTS70000: The provided ${grant || 'grant'} is invalid or has expired.` } };
  const access = 'access-' + crypto.randomUUID(), refresh = 'refresh-' + crypto.randomUUID();
  tokens[access] = me;
  refreshTokens[refresh] = me;
  return { status: 200, body: { token_type: 'Bearer', scope: form.get('scope') || '', expires_in: 3599, access_token: access, refresh_token: refresh } };
}

const server = http.createServer((req, res) => {
  let text = '';
  req.on('data', c => text += c);
  req.on('end', () => {
    const url = new URL(req.url, `http://${req.headers.host}`);
    const base = `http://${req.headers.host}/v1.0/`;
    const send = ({ status, headers, body }) => {
      res.writeHead(status, { 'Content-Type': 'application/json', ...headers });
      res.end(body === undefined ? '' : JSON.stringify(body));
    };
    if (req.method === 'POST' && url.pathname === '/throttle') { throttled.add(text.trim().replace(/^\/+/, '')); return send({ status: 204 }); }
    if (req.method === 'POST' && url.pathname === '/common/oauth2/v2.0/token') return send(token(new URLSearchParams(text)));
    if (!url.pathname.startsWith('/v1.0/')) return send(notFound());
    const me = tokens[(req.headers.authorization || '').replace(/^Bearer /, '')];
    if (!me) return send(fail(401, 'InvalidAuthenticationToken', 'Access token is empty or is not valid.'));
    const path = url.pathname.slice(6);
    let body = {};
    try { body = JSON.parse(text || '{}'); } catch (e) { }
    if (req.method === 'POST' && path === '$batch') {
      const responses = (body.requests || []).map(r => {
        const inner = new URL(r.url.replace(/^\/+/, ''), base);
        const a = answer((r.method || 'GET').toUpperCase(), inner.pathname.slice(6), inner.searchParams, me, r.body || {}, r.headers || {}, base);
        return { id: r.id, status: a.status, headers: { 'Content-Type': 'application/json', ...a.headers }, body: a.body };
      });
      return send({ status: 200, body: { responses } });
    }
    send(answer(req.method, path, url.searchParams, me, body, req.headers, base));
  });
}).listen(port, '127.0.0.1', () => console.log(`Graph stand-in on http://127.0.0.1:${server.address().port}/v1.0/`));
