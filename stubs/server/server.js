// Stand-in for the app's back end, which cannot be had: a small server on 127.0.0.1 that keeps its
// state in memory, starts from data.json beside it, and answers every path that the app posts to
// under /Gapi/ with the keys that the app reads. The pay part never reports an order paid.
// Run: node stubs/server/server.js [port]   (default 8808)
'use strict';
const http = require('http');
const zlib = require('zlib');
const crypto = require('crypto');
const data = JSON.parse(require('fs').readFileSync(__dirname + '/data.json', 'utf8'));

const port = Number(process.argv[2] || process.env.PORT || 8808);
const users = {};            // skey -> user
const captchas = {};         // uuid -> code
const uploads = [];          // uploaded file bytes
const state = Object.assign({need_capt: 'yes', store: [], orders: 0}, data.counters);
const items = data.items.map(i => Object.assign({}, i));
const COST = 168;            // per draw, from the app's draw labels
const TIERS = [{id: 1, tab: 1, income: '0.8'}, {id: 10, tab: 2, income: '1'},
  {id: 50, tab: 3, income: '1.5'}, {id: 100, tab: 4, income: '2'}];

function slice(list, body) {
  const offset = Number(body.offset || 0);
  return list.slice(offset, offset + Number(body.limit || 20));
}

// 3x5 digit glyphs, one string of 15 pixels each
const GLYPHS = ['111101101101111', '010110010010111', '111001111100111', '111001111001111', '101101111001001',
  '111100111001111', '111100111101111', '111001001001001', '111101111101111', '111101111001111'];

function captchaPng(code) {
  const scale = 6, w = (code.length * 4 + 1) * scale, h = 7 * scale;
  const raw = Buffer.alloc((w * 3 + 1) * h, 255);
  for (let y = 0; y < h; y++) {
    raw[y * (w * 3 + 1)] = 0;
    for (let x = 0; x < w; x++) {
      const cx = Math.floor(x / scale) - 1, cy = Math.floor(y / scale) - 1, d = Math.floor(cx / 4), gx = cx % 4;
      if (cx >= 0 && cy >= 0 && cy < 5 && gx < 3 && d < code.length && GLYPHS[code[d]][cy * 3 + gx] === '1') {
        raw.fill(0, y * (w * 3 + 1) + 1 + x * 3, y * (w * 3 + 1) + 4 + x * 3);
      }
    }
  }
  const chunk = (type, body) => {
    const len = Buffer.alloc(4); len.writeUInt32BE(body.length);
    const crc = Buffer.alloc(4); crc.writeUInt32BE(crc32(Buffer.concat([Buffer.from(type), body])));
    return Buffer.concat([len, Buffer.from(type), body, crc]);
  };
  const ihdr = Buffer.alloc(13); ihdr.writeUInt32BE(w, 0); ihdr.writeUInt32BE(h, 4); ihdr[8] = 8; ihdr[9] = 2;
  return Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]), chunk('IHDR', ihdr),
    chunk('IDAT', zlib.deflateSync(raw)), chunk('IEND', Buffer.alloc(0))]);
}

function crc32(buf) {
  let c = ~0;
  for (const b of buf) { c ^= b; for (let k = 0; k < 8; k++) c = (c >>> 1) ^ (0xEDB88320 & -(c & 1)); }
  return (~c) >>> 0;
}

const routes = {
  'Member/login': (b) => {
    if (!b.mobile || !b.password) return {success: 'no', str: '请输入手机号和密码'};
    const skey = crypto.randomBytes(16).toString('hex');
    const n = Object.keys(users).length + 1;
    const user = {skey, uuid: 'U' + (1000 + n), mcode: 'M' + (1000 + n), nickname: '用户' + String(b.mobile).slice(-4),
      avator: '', mobile: String(b.mobile), wgt_name: data.wgt_name};
    users[skey] = user;
    return Object.assign({success: 'yes', str: '登录成功'}, user);
  },
  'Member/logout': (b, u, skey) => { delete users[skey]; return {success: 'yes', str: '已退出'}; },
  'User/getinfo': (b, u) => u
    ? {need_login: 'no', nickname: u.nickname, mobile: u.mobile, userid: u.uuid,
      list0: data.list0, list01: data.list01, list02: data.list02, list03: data.list03, list04: data.list04}
    : {need_login: 'yes', nickname: '', mobile: '', userid: '', list0: [], list01: [], list02: [], list03: [], list04: []},
  'JJ/getlist': () => ({list: items, num_gmd: state.num_gmd, num_jj: state.num_jj, num_ad: state.num_ad,
    num_ad2: state.num_ad2, need_capt: state.need_capt}),
  'JJ/duihuan': () => {
    if (items.some(i => i.num < 1)) return {success: 'no', str: '道具不足'};
    items.forEach(i => i.num--);
    state.num_jj++;
    return {success: 'yes', str: '兑换成功'};
  },
  'JJ/uplev': (b) => {
    const tier = TIERS.find(t => t.id === Number(b.id));
    if (!tier) return {success: 'no', str: '参数错误'};
    if (state.num_gmd < tier.id * COST) return {success: 'no', str: '余额不足'};
    state.num_gmd -= tier.id * COST;
    items[state.store.length % items.length].num += 1;
    state.store.push({tab: tier.tab, income: tier.income, num_day: 30, num_gmd: tier.id * COST, status_name: '释放中'});
    return {success: 'yes', str: '开启成功，抽中' + tier.income};
  },
  'JJ/getstore': (b) => ({list: state.store.filter(r => !Number(b.tab) || r.tab === Number(b.tab)),
    can_task: 'yes', can_task_msg: ''}),
  'JJ/redeem': () => {
    const open = state.store.filter(r => r.status_name === '释放中');
    if (!open.length) return {success: 'no', str: '没有可赎回的仓库'};
    open.forEach(r => { r.status_name = '已赎回'; state.num_gmd += r.num_gmd; });
    return {success: 'yes', str: '赎回成功'};
  },
  'Xcode/verifyCaptcha2': (b, u) => {
    const uuid = u ? u.uuid : '';
    if (captchas[uuid] && String(b.capt) === captchas[uuid]) {
      delete captchas[uuid];
      state.need_capt = 'no';
      return {success: 'yes', str: '验证成功'};
    }
    return {success: 'no', str: '验证码错误'};
  },
  'Zibo/getlist': (b) => ({list: slice(data.zibo, b)}),
  'Game/getlist': (b) => ({list: slice(data.games, b)}),
  'Week_myinfo': (b, u) => ({list: slice(data.games, b), list_mem: data.week.list_mem, money_my: '0',
    my_ph: u ? '未上榜' : '', rule: data.week.rule}),
  'Order/alipay': (b) => ({success: 'yes', need_pay: 'yes', orderid: 'O' + (++state.orders), pay_type: 'alipay',
    sign_info: 'order=' + encodeURIComponent(String(b.pay_data || ''))}),
  'Order/getstatus': () => ({success: 'no', str: '未支付'}),
};

http.createServer((req, res) => {
  const url = new URL(req.url, 'http://127.0.0.1');
  const chunks = [];
  req.on('data', c => chunks.push(c));
  req.on('end', () => {
    const path = url.pathname.replace(/^\/Gapi\//, '');
    const skey = url.searchParams.get('skey') || '';
    const send = (type, body) => { res.writeHead(200, {'Content-Type': type}); res.end(body); };
    if (path === 'Xcode/getCaptcha') {
      const code = String(Math.floor(1000 + Math.random() * 9000));
      captchas[url.searchParams.get('uuid') || ''] = code;
      return send('image/png', captchaPng(code));
    }
    if (path.startsWith('/uploads/')) {
      const file = uploads[Number(path.slice(9))];
      if (!file) { res.writeHead(404); return res.end(); }
      return send('application/octet-stream', file);
    }
    if (path === 'Article/upload_img') {
      const body = Buffer.concat(chunks);
      const files = body.toString('latin1').split(/\r\n--/).filter(p => /filename="/.test(p));
      if (!files.length) return send('application/json', JSON.stringify({success: 'no', str: '没有图片'}));
      const urls = files.map(p => {
        uploads.push(Buffer.from(p.slice(p.indexOf('\r\n\r\n') + 4), 'latin1'));
        return 'http://127.0.0.1:' + port + '/uploads/' + (uploads.length - 1);
      });
      return send('application/json', JSON.stringify({success: 'yes', url: urls.join(',')}));
    }
    let body = {};
    try { body = JSON.parse(Buffer.concat(chunks).toString('utf8') || '{}'); } catch (e) { body = {}; }
    const route = routes[path];
    if (!route) { res.writeHead(404); return res.end('{}'); }
    send('application/json', JSON.stringify(route(body, users[skey], skey)));
  });
}).listen(port, '127.0.0.1', () => console.log('server stand-in on http://127.0.0.1:' + port + '/Gapi/'));
