function spark(p) {
  if (p.length < 2) return '';
  const lo = Math.min(...p), hi = Math.max(...p), w = 180, h = 36;
  const pts = p.map((v, i) => (i * w / (p.length - 1)).toFixed(1) + ',' + (h - (hi == lo ? h / 2 : (v - lo) / (hi - lo) * h)).toFixed(1));
  return '<svg width="' + w + '" height="' + h + '"><polyline fill="none" stroke="#58a6ff" stroke-width="1.5" points="' + pts.join(' ') + '"/></svg>';
}
poll('crypto', d => table(['coin', 'price', '24h', 'today'], d.coins.map(c => [c.symbol,
  esc(d.suffix) + c.price.toLocaleString(undefined, c.price < 1 ? {maximumSignificantDigits: 21} : {}), '<span class="' + (c.change < 0 ? 'major' : 'ok') + '">' + c.change.toFixed(2) + '%</span>',
  spark(c.points)])), 120000);
