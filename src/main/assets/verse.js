poll('verse', d => '<section><p style="font-size:22px">' + esc(d.text) + '</p><p>' + esc(d.reference) +
  ' <span class="dim">' + esc(d.translation) + ' · ' + esc(d.date) + '</span></p></section>', 3600000);
