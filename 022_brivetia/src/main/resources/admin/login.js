// Signs in with POST login and reloads the admin page, which the server then serves instead of this form.
document.getElementById('login').addEventListener('submit', async event => {
  event.preventDefault();
  const message = document.getElementById('message');
  message.textContent = '';
  try {
    const response = await fetch('login', { method: 'POST', headers: { 'Content-Type': 'application/json' },
      body: JSON.stringify({ password: document.getElementById('password').value }) });
    if (response.ok) { location.reload(); return; }
    const body = await response.json().catch(() => ({}));
    message.textContent = body.error || ('Sign-in failed (HTTP ' + response.status + ')');
  } catch (error) {
    message.textContent = 'Sign-in failed: ' + error.message;
  }
});
