// Posts the sign-in form and goes where the server's answer points (its Location header): the
// page signed in to, or the form again with the reason the sign in failed.
document.addEventListener('DOMContentLoaded', function () {
  var form = document.querySelector('form[action="check"]');
  if (!form) {
    return;
  }
  form.addEventListener('submit', function (event) {
    event.preventDefault();
    fetch(form.action, { method: 'POST', body: new URLSearchParams(new FormData(form)), credentials: 'same-origin' })
      .then(function (response) {
        window.location.assign(response.headers.get('Location') || window.location.href);
      });
  });
});
