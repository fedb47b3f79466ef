// The admin page: edits feeds, webhooks and settings through the JSON API and shows the poller's state.
'use strict';
const PAGE = 25;
let config = { feeds: [], webhooks: [], publicUrl: '' };
let status = {};
let entriesOffset = 0;
let deliveriesOffset = 0;

function el(tag, attributes, ...children) {
  const element = document.createElement(tag);
  for (const [name, value] of Object.entries(attributes || {})) {
    if (name.startsWith('on')) element.addEventListener(name.substring(2), value);
    else if (typeof value === 'boolean') element[name] = value;
    else element.setAttribute(name, value);
  }
  for (const child of children) if (child !== null && child !== undefined) element.append(child);
  return element;
}

function show(text, failed) {
  const message = document.getElementById('message');
  message.textContent = text || '';
  message.className = failed ? 'error' : 'ok';
}

function time(millis) { return millis ? new Date(millis).toLocaleString() : ''; }

async function api(path, method, body) {
  const options = { method: method || 'GET', headers: {} };
  if (body !== undefined) { options.headers['Content-Type'] = 'application/json'; options.body = JSON.stringify(body); }
  const response = await fetch(path, options);
  if (response.status === 401) { location.reload(); throw new Error('Signed out'); }
  const result = await response.json().catch(() => ({}));
  if (!response.ok) throw new Error(result.error || ('HTTP ' + response.status));
  return result;
}

// The stored public URL stays as it is: the config is sent without it.
async function saveConfig(next) {
  const body = { feeds: next.feeds, webhooks: next.webhooks };
  config = await api('api/config', 'PUT', body);
  renderConfig();
  show('Saved.');
}

function feedName(url) {
  const feed = config.feeds.find(f => f.url === url);
  return feed && feed.title ? feed.title : url;
}

function renderConfig() {
  const icons = status.feedIcons || {};
  const feeds = document.getElementById('feeds');
  feeds.replaceChildren(...config.feeds.map((feed, index) => {
    const state = (status.feeds || {})[feed.url] || {};
    return el('tr', {},
      el('td', {}, icons[feed.url] ? el('img', { class: 'icon', src: icons[feed.url], alt: '' }) : ''),
      el('td', {}, el('div', {}, feed.title || '(untitled)'), el('div', { class: 'small' }, feed.url)),
      el('td', {}, el('input', { type: 'checkbox', checked: feed.enabled, onchange: event => change(next => { next.feeds[index].enabled = event.target.checked; }) })),
      el('td', {}, el('input', { type: 'number', value: String(feed.intervalSeconds),
        onchange: event => change(next => { next.feeds[index].intervalSeconds = Number(event.target.value); }) })),
      el('td', {}, el('div', {}, time(state.lastCheckedAt)), el('div', { class: 'small' }, state.seenCount !== undefined ? state.seenCount + ' seen' : ''),
        state.error ? el('div', { class: 'error' }, state.error) : null),
      el('td', {}, el('button', { type: 'button', onclick: () => change(next => {
        next.feeds.splice(index, 1);
        next.webhooks.forEach(webhook => { webhook.feeds = (webhook.feeds || []).filter(url => url !== feed.url); });
      }) }, 'Remove')));
  }));
  const webhooks = document.getElementById('webhooks');
  webhooks.replaceChildren(...config.webhooks.map((webhook, index) => el('tr', {},
    el('td', {}, webhook.url),
    el('td', {}, el('input', { type: 'checkbox', checked: webhook.enabled, onchange: event => change(next => { next.webhooks[index].enabled = event.target.checked; }) })),
    el('td', {}, (webhook.feeds || []).length ? webhook.feeds.map(feedName).join(', ') : 'All feeds'),
    el('td', {}, el('button', { type: 'button', onclick: () => change(next => { next.webhooks.splice(index, 1); }) }, 'Remove')))));
  document.getElementById('webhook-feeds').replaceChildren(...config.feeds.map(feed =>
    el('label', {}, el('input', { type: 'checkbox', value: feed.url }), ' ' + (feed.title || feed.url) + ' ')));
  document.getElementById('test-webhook').replaceChildren(...config.webhooks.map(webhook => el('option', { value: webhook.url }, webhook.url)));
}

async function change(edit) {
  const next = JSON.parse(JSON.stringify(config));
  edit(next);
  try { await saveConfig(next); } catch (error) { show(error.message, true); renderConfig(); }
}

function renderStatus() {
  const box = document.getElementById('status');
  const failures = status.failures || [];
  box.replaceChildren(
    el('p', {}, (status.pendingCount || 0) + ' deliveries pending'),
    status.error ? el('p', { class: 'error' }, status.error) : '',
    ...failures.map(failure => el('p', { class: 'failed' }, failure.webhookUrl + ': ' + failure.error + ' (next attempt ' + time(failure.nextAttemptAt) + ')')));
}

async function loadEntries() {
  const page = await api('api/entries?offset=' + entriesOffset + '&limit=' + PAGE);
  document.getElementById('entries').replaceChildren(...page.entries.map(entry => el('tr', {},
    el('td', {}, entry.payload.link ? el('a', { href: entry.payload.link, rel: 'noreferrer', target: '_blank' }, entry.payload.title || entry.payload.link) : (entry.payload.title || '(untitled)')),
    el('td', {}, feedName(entry.feedUrl)),
    el('td', {}, time(entry.importedAt)),
    el('td', {}, el('button', { type: 'button', onclick: () => testSend(entry.id) }, 'Send test')))));
  document.getElementById('entries-page').textContent = page.total ? (page.offset + 1) + '-' + (page.offset + page.entries.length) + ' of ' + page.total : 'none';
  document.getElementById('entries-prev').disabled = entriesOffset === 0;
  document.getElementById('entries-next').disabled = entriesOffset + PAGE >= page.total;
}

async function loadDeliveries() {
  const failed = document.getElementById('failed-only').checked;
  const page = await api('api/deliveries?offset=' + deliveriesOffset + '&limit=' + PAGE + (failed ? '&failed=true' : ''));
  document.getElementById('deliveries').replaceChildren(...page.deliveries.map(item => el('tr', {},
    el('td', {}, time(item.at)),
    el('td', {}, (item.test ? '[test] ' : '') + (item.title || item.link || item.deliveryId)),
    el('td', {}, item.webhookUrl),
    el('td', {}, String(item.attempt)),
    el('td', { class: item.success ? 'ok' : 'failed' }, item.success ? 'HTTP ' + item.statusCode + ' in ' + item.durationMs + ' ms' : (item.error || 'failed')))));
  document.getElementById('deliveries-page').textContent = page.total ? (page.offset + 1) + '-' + (page.offset + page.deliveries.length) + ' of ' + page.total : 'none';
  document.getElementById('deliveries-prev').disabled = deliveriesOffset === 0;
  document.getElementById('deliveries-next').disabled = deliveriesOffset + PAGE >= page.total;
}

async function testSend(entryId) {
  const webhookUrl = document.getElementById('test-webhook').value;
  if (!webhookUrl) { show('Add a webhook first.', true); return; }
  try {
    const result = await api('api/test-send', 'POST', { entryId, webhookUrl });
    show('Test sent: HTTP ' + result.statusCode + ' (' + result.deliveryId + ')');
  } catch (error) { show(error.message, true); }
  loadDeliveries().catch(error => show(error.message, true));
}

async function refresh() {
  status = await api('api/status');
  renderStatus();
  renderConfig();
  await loadEntries();
  await loadDeliveries();
}

document.getElementById('add-feed').addEventListener('submit', async event => {
  event.preventDefault();
  const url = document.getElementById('feed-url').value.trim();
  let title = '';
  try { title = (await api('api/feed-title', 'POST', { url })).title; }
  catch (error) { show('Feed title not found: ' + error.message, true); }
  const next = JSON.parse(JSON.stringify(config));
  next.feeds.push({ url, title, enabled: true, intervalSeconds: Number(document.getElementById('feed-interval').value) });
  try { await saveConfig(next); event.target.reset(); } catch (error) { show(error.message, true); }
});

document.getElementById('add-webhook').addEventListener('submit', async event => {
  event.preventDefault();
  const feeds = [...document.querySelectorAll('#webhook-feeds input:checked')].map(input => input.value);
  const next = JSON.parse(JSON.stringify(config));
  next.webhooks.push({ url: document.getElementById('webhook-url').value.trim(), enabled: true, feeds });
  try { await saveConfig(next); event.target.reset(); } catch (error) { show(error.message, true); }
});

document.getElementById('settings').addEventListener('submit', async event => {
  event.preventDefault();
  try {
    const saved = await api('api/settings', 'PUT', { publicUrl: document.getElementById('public-url').value.trim() });
    document.getElementById('public-url').value = saved.publicUrl;
    show('Settings saved.');
  } catch (error) { show(error.message, true); }
});

document.getElementById('logout').addEventListener('click', async () => {
  await fetch('logout', { method: 'POST' });
  location.reload();
});
document.getElementById('entries-prev').addEventListener('click', () => { entriesOffset = Math.max(0, entriesOffset - PAGE); loadEntries(); });
document.getElementById('entries-next').addEventListener('click', () => { entriesOffset += PAGE; loadEntries(); });
document.getElementById('deliveries-prev').addEventListener('click', () => { deliveriesOffset = Math.max(0, deliveriesOffset - PAGE); loadDeliveries(); });
document.getElementById('deliveries-next').addEventListener('click', () => { deliveriesOffset += PAGE; loadDeliveries(); });
document.getElementById('failed-only').addEventListener('change', () => { deliveriesOffset = 0; loadDeliveries(); });

(async () => {
  try {
    const session = await api('api/session');
    document.getElementById('logout').hidden = !session.passwordProtected;
    config = await api('api/config');
    document.getElementById('public-url').value = (await api('api/settings')).publicUrl;
    await refresh();
  } catch (error) { show(error.message, true); }
  setInterval(() => refresh().catch(error => show(error.message, true)), 10000);
})();
