/*
 * Curation pages (/annotation/): sends a form or a link to its action without leaving the page and
 * shows the answer (an HTML fragment, a plain text result or the JSON of an AJAX error) in a box.
 */
function curationShow(box, status, text) {
  var shown = text;
  try {
    var json = JSON.parse(text);
    shown = json.errMsg ? "Error: " + json.errMsg : JSON.stringify(json, null, 1);
  } catch (e) {
    // not JSON: an HTML fragment or plain text
  }
  box.className = status >= 400 ? "ajaxBox errors" : "ajaxBox";
  if (shown === text && /^\s*</.test(text)) {
    box.innerHTML = text;
  } else {
    box.textContent = shown;
  }
}

/** Posts the form (empty fields left out) and shows the answer in the element with id boxId. */
function curationPost(form, boxId, onDone) {
  var data = new URLSearchParams();
  for (var i = 0; i < form.elements.length; i++) {
    var el = form.elements[i];
    if (!el.name || el.disabled || el.value === "") continue;
    if ((el.type === "checkbox" || el.type === "radio") && !el.checked) continue;
    if (el.tagName === "SELECT" && el.multiple) {
      for (var j = 0; j < el.options.length; j++) {
        if (el.options[j].selected) data.append(el.name, el.options[j].value);
      }
      continue;
    }
    data.append(el.name, el.value);
  }
  var box = document.getElementById(boxId);
  fetch(form.action, {method: "POST", body: data, credentials: "same-origin"})
    .then(function (resp) {
      return resp.text().then(function (text) {
        curationShow(box, resp.status, text);
        if (onDone && resp.status < 400) onDone(text);
      });
    });
  return false;
}

/** Gets the URL and shows the answer in the element with id boxId. */
function curationGet(url, boxId) {
  var box = document.getElementById(boxId);
  fetch(url, {credentials: "same-origin"}).then(function (resp) {
    return resp.text().then(function (text) { curationShow(box, resp.status, text); });
  });
  return false;
}
