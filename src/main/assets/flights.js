function tiles(lat, lon) {
  const z = 11, n = 1 << z, r = lat * Math.PI / 180;
  const x = Math.floor((lon + 180) / 360 * n), y = Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * n);
  let html = '<div style="display:grid;grid-template-columns:repeat(3,128px)">';
  for (let dy = -1; dy <= 1; dy++) for (let dx = -1; dx <= 1; dx++)
    html += '<img width="128" height="128" src="/flights/tile/' + z + '/' + (x + dx) + '/' + (y + dy) + '.png">';
  return html + '</div>';
}
function airport(a) { return a ? esc(a.iata) + ' <span class="dim">' + esc(a.city) + '</span>' : '–'; }
poll('flights', d => {
  const map = d.lat != null ? section(d.place, tiles(d.lat, d.lon)) : '<p class="dim">' + esc(d.place) + '</p>';
  return map + section('Aircraft within ' + d.radius + ' km', table(['flight', 'type', 'route', 'alt', 'speed', 'distance'],
    d.aircraft.map(a => [esc(a.callsign || a.reg) + (a.airline ? ' <span class="dim">' + esc(a.airline) + '</span>' : ''), esc(a.type),
      airport(a.from) + ' → ' + airport(a.to), a.ground ? 'ground' : a.alt == null ? '–' : a.alt + ' m',
      a.speed == null ? '–' : a.speed + ' km/h', '<span class="' + (a.inside ? '' : 'dim') + '">' + a.km + ' km ' + a.dir + '</span>'])));
}, 10000);
