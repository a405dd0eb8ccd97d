function hours(s) { return Math.floor(s / 3600) + 'h ' + String(Math.floor(s % 3600 / 60)).padStart(2, '0') + 'm'; }
poll('sky', d => !d.sun ? '<p class="dim">No location set.</p>' :
  section('Sun', table(['', ''], [['dawn', time(d.sun.dawn)], ['rise', time(d.sun.rise)], ['golden hour ends', time(d.sun.goldenEnd)],
    ['noon', time(d.sun.noon)], ['golden hour', time(d.sun.goldenStart)], ['set', time(d.sun.set)], ['dusk', time(d.sun.dusk)],
    ['day length', hours(d.sun.dayLength)], ['now', d.sun.elevation + '° up, ' + d.sun.azimuth + '°']])) +
  section('Moon', table(['', ''], [['phase', esc(d.moon.name) + ' (' + Math.round(d.moon.illumination * 100) + '% lit, ' + d.moon.age + ' days)'],
    ['rise', time(d.moon.rise)], ['set', time(d.moon.set)], ['next full', time(d.moon.nextFull)], ['next new', time(d.moon.nextNew)],
    ['now', d.moon.elevation + '° up, ' + d.moon.azimuth + '°'], ['distance', d.moon.distanceKm.toLocaleString() + ' km']])), 60000);
