function rows(list) { return list.map(m => [time(m.t), '<span class="' + (m.prio == 1 ? 'major' : '') + '">' + esc(m.code) + '</span>', esc(m.disc), esc(m.text)]); }
poll('p2000', d => !d.terms ? '<p class="dim">No places or words set.</p>' :
  section('For ' + d.places.join(', ') + ': ' + d.today + ' today (since ' + time(d.since) + ')', table(['time', 'code', 'kind', 'message'], rows(d.mine))) +
  section('Latest', table(['time', 'code', 'kind', 'message'], rows(d.latest))), 60000);
