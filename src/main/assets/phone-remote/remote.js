// MG Media's phone remote: pairs with the code the TV shows, then sends the TV's commands
// (POST /api/command) and follows what it plays (/api/events). Each TV keeps its own key.
(function () {
  'use strict';
  var $ = function (id) { return document.getElementById(id); };
  var tvs = JSON.parse(localStorage.getItem('mg-remote-tvs') || '{}');
  var tv = localStorage.getItem('mg-remote-tv') || location.host;
  var events = null;

  function base(host) { return host === location.host ? '' : 'http://' + host; }
  function key() { return tvs[tv] ? tvs[tv].key : ''; }
  function save() {
    localStorage.setItem('mg-remote-tvs', JSON.stringify(tvs));
    localStorage.setItem('mg-remote-tv', tv);
  }

  function call(method, path, body) {
    return fetch(base(tv) + path, {
      method: method,
      headers: {'Content-Type': 'application/json', 'X-MG-Key': key()},
      body: body === undefined ? undefined : JSON.stringify(body)
    }).then(function (response) {
      return response.json().catch(function () { return {}; }).then(function (data) {
        if (response.status === 401) forget();
        data.status = response.status;
        return data;
      });
    }).catch(function () { return {message: 'The TV can\u2019t be reached. Is it on?'}; });
  }

  function say(text) { $('note').textContent = text || ''; }

  function send(what, value) {
    return call('POST', '/api/command', {'do': what, value: String(value)}).then(function (answer) {
      say(answer.message);
      if (answer.choices) show($('channels'), answer.choices, channelRow);
      return answer;
    });
  }

  function pair(host, code, name) {
    return fetch(base(host) + '/api/pair', {method: 'POST', headers: {'Content-Type': 'application/json'},
        body: JSON.stringify({code: code, name: name})})
      .then(function (response) {
        return response.json().then(function (data) {
          if (!response.ok) throw new Error(data.message || 'That code didn\u2019t work.');
          tvs[host] = {key: data.key, name: data.tv};
          tv = host;
          save();
          start();
        });
      });
  }

  function forget() {
    delete tvs[tv];
    save();
    if (events) events.close();
    $('remote').hidden = true;
    $('pairing').hidden = false;
  }

  function render(state) {
    $('tv').textContent = state.tv || 'TV';
    var channel = state.channel ? state.channel.number + ' ' + state.channel.name : '';
    var more = [Math.round((state.volume === undefined ? 1 : state.volume) * 100) + '%'];
    if (state.sleepAt) more.push('sleeps ' + new Date(state.sleepAt).toLocaleTimeString([], {hour: 'numeric', minute: '2-digit'}));
    $('now').textContent = (state.playing ? state.playing : channel) + ' \u00b7 ' + more.join(' \u00b7 ');
    $('type-form').hidden = !state.typing;
  }

  function follow() {
    if (events) events.close();
    call('GET', '/api/state').then(render);
    if (!window.EventSource) return;
    events = new EventSource(base(tv) + '/api/events?k=' + encodeURIComponent(key()));
    events.addEventListener('state', function (event) { render(JSON.parse(event.data)); });
  }

  function show(list, rows, make) {
    list.innerHTML = '';
    rows.forEach(function (row) { list.appendChild(make(row)); });
  }

  function item(label, buttons) {
    var li = document.createElement('li');
    var text = document.createElement('span');
    text.textContent = label;
    li.appendChild(text);
    buttons.forEach(function (b) {
      var button = document.createElement('button');
      button.type = 'button';
      button.textContent = b[0];
      button.onclick = b[1];
      li.appendChild(button);
    });
    return li;
  }

  function channelRow(channel) {
    return item(channel.number + '  ' + channel.name, [
      ['Watch', function () { send('play_channel', channel.id); }],
      [channel.favorite ? '\u2605' : '\u2606', function () {
        send('favorite', channel.id).then(function (answer) {
          if (answer.ok) findChannels();
        });
      }]
    ]);
  }

  function titleRow(title) {
    if (title.series) return item(title.name, [['Episodes', function () {
      call('GET', '/api/episodes?series=' + encodeURIComponent(title.key.split(':')[1])).then(function (answer) {
        say(answer.message);
        show($('titles'), answer.episodes || [], titleRow);
      });
    }]]);
    return item(title.name + (title.year ? ' (' + title.year + ')' : ''), [
      ['Play', function () { send('play_vod', title.key + '|resume'); }],
      ['From start', function () { send('play_vod', title.key + '|start'); }]
    ]);
  }

  function findChannels() {
    call('GET', '/api/live?q=' + encodeURIComponent($('live-q').value)).then(function (answer) {
      show($('channels'), answer.channels || [], channelRow);
    });
  }

  function listTvs() {
    var select = $('tvs');
    select.innerHTML = '';
    Object.keys(tvs).forEach(function (host) {
      var option = document.createElement('option');
      option.value = host;
      option.textContent = (tvs[host].name || 'TV') + ' (' + host + ')';
      option.selected = host === tv;
      select.appendChild(option);
    });
  }

  function start() {
    $('pairing').hidden = true;
    $('remote').hidden = false;
    listTvs();
    follow();
    findChannels();
  }

  document.querySelectorAll('[data-key]').forEach(function (b) {
    b.onclick = function () { send('key', b.getAttribute('data-key')); };
  });
  document.querySelectorAll('[data-action]').forEach(function (b) {
    b.onclick = function () { send('action', b.getAttribute('data-action')); };
  });
  $('number-form').onsubmit = function (e) { e.preventDefault(); send('number', $('number').value); $('number').value = ''; };
  $('type-form').onsubmit = function (e) { e.preventDefault(); send('type', $('type').value); };
  $('voice-form').onsubmit = function (e) { e.preventDefault(); send('voice', $('voice').value); $('voice').value = ''; };
  $('sleep').onchange = function () { if ($('sleep').value) send('sleep', $('sleep').value); $('sleep').value = ''; };
  $('live-form').onsubmit = function (e) { e.preventDefault(); findChannels(); };
  $('vod-form').onsubmit = function (e) {
    e.preventDefault();
    call('GET', '/api/vod?what=' + $('vod-what').value + '&q=' + encodeURIComponent($('vod-q').value)).then(function (answer) {
      say(answer.message);
      show($('titles'), answer.items || [], titleRow);
    });
  };
  $('tvs').onchange = function () { tv = $('tvs').value; save(); start(); };
  $('add-form').onsubmit = function (e) {
    e.preventDefault();
    pair($('add-tv').value.trim(), $('add-code').value.trim(), $('pair-name').value || 'Phone')
      .catch(function (error) { say(error.message); });
  };
  $('unpair').onclick = function () { call('POST', '/api/unpair', {}).then(forget); };
  $('pair-form').onsubmit = function (e) {
    e.preventDefault();
    $('pair-note').textContent = '';
    pair(location.host, $('pair-code').value.trim(), $('pair-name').value.trim())
      .catch(function (error) { $('pair-note').textContent = error.message; });
  };

  // Speech where the phone's browser has it: the final phrase goes to the TV as a voice command.
  var Recognition = window.SpeechRecognition || window.webkitSpeechRecognition;
  if (Recognition) {
    $('listen').hidden = false;
    $('listen').onclick = function () {
      var listening = new Recognition();
      listening.onresult = function (event) { send('voice', event.results[0][0].transcript); };
      listening.start();
    };
  }

  // The TV's QR code carries its pairing code after #pair=.
  var given = /pair=(\d{4})/.exec(location.hash);
  if (given) $('pair-code').value = given[1];
  if (key()) start();
}());
