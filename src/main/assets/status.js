poll('status', d => section(d.issues ? d.issues + ' with issues' : 'All services', table(['service', 'state', 'detail'],
  d.services.map(s => [esc(s.name) + (s.part ? ' <span class="dim">' + esc(s.part) + '</span>' : ''), '<span class="' + esc(s.state) + '">' + esc(s.state) + '</span>',
    esc(s.title || '') + (s.since ? ' <span class="dim">since ' + time(s.since) + '</span>' : '')]))), 60000);
