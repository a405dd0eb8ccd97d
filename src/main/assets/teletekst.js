let shown = 0;
function plain(html) { const e = document.createElement('div'); e.innerHTML = html; return e.textContent; }
poll('teletekst', d => {
  const missing = d.missing.length ? '<p class="dim">missing: ' + d.missing.join(', ') + '</p>' : '';
  if (!d.pages.length) return missing;
  const p = d.pages[shown++ % d.pages.length];
  return section(p.page + (p.subs > 1 ? ' (' + p.sub + '/' + p.subs + ')' : '') + (p.from ? ' from ' + p.from : ''), '<pre>' + esc(plain(p.content)) + '</pre>') + missing;
}, 20000);
