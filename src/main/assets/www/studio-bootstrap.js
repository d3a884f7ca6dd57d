// The cloud studio's bootstrap: runs at document start on the studio origin, after
// window.__MOBILE_STUDIO_CONFIG is set. It talks to the app through the MilenexCloud object that
// the app's web message listener gives the page, and saves the page's downloads through it.
(function () {
  const bridge = window.MilenexCloud;
  const waiting = new Map();
  const PART = 48 * 1024;
  let sequence = 0;

  function request(action, params) {
    return new Promise((resolve, reject) => {
      const id = 'studio-' + (++sequence);
      waiting.set(id, { resolve, reject });
      bridge.postMessage(JSON.stringify({ id, action, params }));
    });
  }

  bridge.onmessage = (event) => {
    let answer;
    try { answer = JSON.parse(event.data); } catch (error) { return; }
    const pending = waiting.get(answer.id);
    if (!pending) return;
    waiting.delete(answer.id);
    if (answer.ok) pending.resolve(answer.data);
    else pending.reject(new Error(answer.error));
  };

  function base64(bytes) {
    let text = '';
    for (let i = 0; i < bytes.length; i += 8192) text += String.fromCharCode.apply(null, bytes.subarray(i, i + 8192));
    return btoa(text);
  }

  // Called by the app's download listener with the URL that the page asked to download.
  window.__mobileStudioSave = async function (url) {
    let begun = false;
    try {
      const response = await fetch(url);
      if (!response.ok) throw new Error('HTTP ' + response.status);
      const blob = await response.blob();
      const name = decodeURIComponent(new URL(url).pathname.split('/').pop()) || undefined;
      const answer = await request('downloadBegin', { size: blob.size, name, type: blob.type || undefined });
      if (!answer.accepted) return;
      begun = true;
      const bytes = new Uint8Array(await blob.arrayBuffer());
      for (let offset = 0; offset < bytes.length; offset += PART) {
        await request('downloadPart', { offset, data: base64(bytes.subarray(offset, offset + PART)) });
      }
      await request('downloadEnd', {});
    } catch (error) {
      if (begun) request('downloadCancel', {}).catch(() => {});
    }
  };

  const ready = () => { window.__MOBILE_STUDIO_READY = true; };
  if (document.readyState === 'complete') ready();
  else window.addEventListener('load', ready);
})();
