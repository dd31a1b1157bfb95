# Stand-in for the city's data, editor and event servers (not available): serves stubs/data and keeps what is posted.
# Usage: python3 stubs/server.py [port]   (default 8080, binds 127.0.0.1)
import json, os, sys, xml.etree.ElementTree as ET
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlparse

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data')
TYPES = {'.xml': 'application/xml', '.png': 'image/png', '.pdf': 'application/pdf', '.gpx': 'application/gpx+xml',
         '.m3u8': 'application/vnd.apple.mpegurl', '.ts': 'video/mp2t', '.html': 'text/html; charset=utf-8'}
FIELDS = ('id', 'creator', 'title', 'text')
editor = {e.get('id'): {k: e.get(k) for k in FIELDS} for e in ET.parse(os.path.join(DATA, 'database.xml')).iter('editorItem')}
events = []


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *a):
        print(self.address_string(), fmt % a, flush=True)

    def send(self, code, body, ctype='application/json'):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        path = unquote(urlparse(self.path).path)
        if path == '/posted':
            return self.send(200, {'editorItems': list(editor.values()), 'events': events})
        full = os.path.realpath(os.path.join(DATA, path.lstrip('/')))
        if not full.startswith(os.path.realpath(DATA) + os.sep) or not os.path.isfile(full):
            return self.send(404, b'not found', 'text/plain')
        with open(full, 'rb') as f:
            self.send(200, f.read(), TYPES.get(os.path.splitext(full)[1].lower(), 'application/octet-stream'))

    def do_POST(self):
        path = urlparse(self.path).path
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        ctype = self.headers.get('Content-Type', '')
        if path == '/events':
            msg = BytesParser(policy=HTTP).parsebytes(b'Content-Type: ' + ctype.encode() + b'\r\n\r\n' + body)
            event, photo = {}, None
            for part in msg.iter_parts():
                name = part.get_param('name', header='content-disposition')
                data = part.get_payload(decode=True) or b''
                if name == 'photo':
                    photo = len(data)
                elif name:
                    event[name] = data.decode('utf-8', 'replace')
            if not event.get('title', '').strip():
                return self.send(400, {'error': 'title'})
            event['photoSize'] = photo
            events.append(event)
            return self.send(200, {'ok': True})
        form = {k: v[0] for k, v in parse_qs(body.decode('utf-8', 'replace'), keep_blank_values=True).items()}
        item_id, creator = form.get('id', ''), form.get('creator', '')
        if path == '/editor/delete':
            item = editor.get(item_id)
            if item and item['creator'] == creator:
                del editor[item_id]
                return self.send(200, {'errorCode': 200})
            return self.send(200, {'errorCode': 404})
        if path == '/editor/save':
            if not item_id or not creator:
                return self.send(200, {'errorCode': 400})
            item = editor.setdefault(item_id, {'id': item_id})
            item.update({k: form[k] for k in ('creator', 'section', 'title', 'text') if k in form})
            return self.send(200, {'errorCode': 200})
        self.send(404, {'error': 'not found'})


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print('Serving %s on http://127.0.0.1:%d' % (DATA, port), flush=True)
    ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
