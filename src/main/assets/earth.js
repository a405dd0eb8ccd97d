poll('earth', d => {
  const a = d.aircraft, q = d.quakes, sats = d.sats || [];
  let html = section('Aircraft', a ? table(['total', 'airborne', 'on the ground', 'as of'], [[a.total, a.airborne, a.ground, time(a.at)]]) +
    '<p class="dim">' + (a.pos.length / 2) + ' positions sampled</p>' : '<p class="dim">no aircraft data</p>');
  html += section('Map', '<p>centre: ' + esc(d.center) + '</p>' +
    (d.home ? '<p>home: ' + esc(d.home.place) + ' (' + d.home.lat.toFixed(2) + ', ' + d.home.lon.toFixed(2) + ')</p>' : ''));
  if (q) html += section('Quakes of M' + q.minMag + '+ (' + q.count + ')', table(['mag', 'place', 'time', 'depth'],
    q.list.slice(0, 12).map(e => [e.mag.toFixed(1) + (e.tsunami ? ' ⚠' : ''), esc(e.place), time(e.time), e.depth + ' km'])));
  html += section('Satellites', table(['name', 'NORAD', 'incl.', 'period'],
    sats.map(s => [esc(s.name) + (s.station ? ' ★' : ''), s.id, s.inc.toFixed(1) + '°', (1440 / s.mm).toFixed(1) + ' min'])));
  return html;
}, 60000);
