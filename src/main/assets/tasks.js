poll('tasks', d => table(['task', 'list', 'due', ''], d.tasks.map(t => [esc(t.title), esc(t.list), time(t.due),
  '<button onclick="post(\'/tasks/done/' + esc(t.id) + '\')">Done</button>'])), 30000);
