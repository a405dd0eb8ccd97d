function ago(s) { return s == null ? '' : s < 3600 ? Math.round(s / 60) + ' min ago' : Math.round(s / 3600) + ' h ago'; }
poll('news', d => section(d.source, d.items.map(i => '<p><b>' + esc(i.title) + '</b> <span class="dim">' + (i.day ? esc(i.day) : ago(i.ago)) +
  '</span>' + (i.summary ? '<br>' + esc(i.summary) : '') + '</p>').join('')), 600000);
