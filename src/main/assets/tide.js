function cm(v) { return v == null ? '–' : (v > 0 ? '+' : '') + v + ' cm'; }
poll('tide', d => d.stations.map(s => section(s.name,
  (s.error ? '<p class="err">' + esc(s.error) + '</p>' : '') +
  table(['now', 'trend', 'today', 'surge'], [[s.now ? cm(s.now.v) + ' <span class="dim">' + time(s.now.t) + '</span>' : '–',
    s.trend == null ? '–' : s.trend + ' cm/h', s.min != null ? cm(s.min) + ' … ' + cm(s.max) : '–', s.surge == null ? '–' : cm(s.surge)]]) +
  (s.extremes ? table(['', 'time', 'level'], s.extremes.map(e => [e.hw ? 'high' : 'low', time(e.t), cm(e.v)])) : ''))).join('') +
  (d.almanac.rise !== undefined ? section('Almanac ' + esc(d.almanac.place), table(['', ''], [['sunrise', time(d.almanac.rise)],
    ['sunset', time(d.almanac.set)], ['day change', d.almanac.dayChange + ' s'], ['moon', esc(d.almanac.moon.name) + ', ' +
    Math.round(d.almanac.moon.illumination * 100) + '% lit'], ['next full', time(d.almanac.moon.nextFull)]])) : ''), 600000);
