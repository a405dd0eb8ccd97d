poll('weather', d => section(d.place || 'Here', '<p style="font-size:28px;margin:0">' + d.temp + d.unit + ' ' + esc(d.sky) + (d.isDay ? '' : ' (night)') + '</p>' +
    '<p>humidity ' + d.humidity + '% · wind ' + d.wind + ' ' + esc(d.windUnit) + '</p>') +
  section('Next days', table(['day', 'sky', 'max', 'min', 'rain'],
    d.days.map(x => [esc(x.date), esc(x.sky), x.max + d.unit, x.min + d.unit, x.rain + '%']))), 900000);
