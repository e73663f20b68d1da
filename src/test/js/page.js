// Test helper: a page of the given HTML (jsdom) that gets the dashboard's polyfill and then a
// test's script. The native bridges are recorders; it prints each bridge call, what the page logs
// and at last the page's body.
const {JSDOM} = require('jsdom');
const fs = require('fs');
const [polyfill, html, script] = process.argv.slice(2);
const page = new JSDOM(html, {runScripts: 'outside-only', url: 'https://www.pos.example/toko-a/admin/mobile.php'}).window;
for (const bridge of ['AndroidBT', 'AndroidScan', 'AndroidCamera', 'AndroidContact']) {
  page[bridge] = new Proxy({}, {get: (own, method) => own[method]
    || ((...args) => console.log(bridge + '.' + method + '(' + args.join(',') + ')'))});
}
page.prompt = (question) => console.log('prompt(' + question + ')');
Object.defineProperty(page.navigator, 'mediaDevices',
  {value: {getUserMedia: () => Promise.resolve('native stream')}});
page.eval(fs.readFileSync(polyfill, 'utf8'));
page.eval(script);
setTimeout(() => { console.log(page.document.body.innerHTML); process.exit(0); }, 100);
