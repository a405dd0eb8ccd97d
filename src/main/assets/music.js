function mmss(s) { return Math.floor(s / 60) + ':' + String(Math.floor(s % 60)).padStart(2, '0'); }
poll('music', d => '<img width="160" height="160" src="/music/art.jpg?t=' + encodeURIComponent(d.title) + '">' +
  section(d.title, '<p>' + esc(d.artist) + ' <span class="dim">' + esc(d.album) + '</span></p><p>' + esc(d.state) + ' ' +
    mmss(d.position) + ' / ' + mmss(d.duration) + '</p><p><button onclick="post(\'/music/cmd/previous\')">Previous</button> ' +
    '<button onclick="post(\'/music/cmd/play\')">Play</button> <button onclick="post(\'/music/cmd/next\')">Next</button></p>'), 5000);
