// Stand-in for the TordaVex ingest API (see README), plain JDK. Start it with
//   java stubs/ingest/com/tordavex/stubs/IngestServer.java PORT KEY
// It takes POSTs with header x-tordavex-key: an unknown key gets 401; a body that is not a JSON
// object with source, date, timezone and reset_hour gets 400; otherwise the payload is kept,
// printed as one JSON line, and answered 200 {"success": true, "message": ...}.
package com.tordavex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class IngestServer {
    private static final List<String> REQUIRED = List.of("source", "date", "timezone", "reset_hour");

    private final HttpServer server;
    private final String key;
    /** The bodies of the accepted payloads, in the order they came. */
    public final List<String> payloads = Collections.synchronizedList(new ArrayList<>());

    public IngestServer(int port, String key) throws IOException {
        this.key = key;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "{\"error\": \"POST only\"}");
        } else if (!key.equals(exchange.getRequestHeaders().getFirst("x-tordavex-key"))) {
            answer(exchange, 401, "{\"error\": \"Key not recognized\"}");
        } else {
            Map<String, Object> payload;
            try {
                payload = new Json(body).object();
            } catch (IllegalArgumentException e) {
                answer(exchange, 400, "{\"error\": \"Body is not a JSON object\"}");
                return;
            }
            for (String field : REQUIRED) {
                if (!payload.containsKey(field)) {
                    answer(exchange, 400, "{\"error\": \"Missing " + field + "\"}");
                    return;
                }
            }
            String line = body.replaceAll("\\s*\\R\\s*", " ");
            payloads.add(line);
            System.out.println(line);
            answer(exchange, 200, "{\"success\": true, \"message\": \"Stored " + (payload.size() - REQUIRED.size())
                + " metric(s) for " + payload.get("date") + "\"}");
        }
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Just enough JSON to read a payload: objects, arrays, strings, numbers, true, false, null. */
    private static final class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Map<String, Object> object() {
            Object value = value();
            skipSpace();
            if (!(value instanceof Map) || at != text.length()) throw new IllegalArgumentException("not an object");
            @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) value;
            return map;
        }

        private Object value() {
            skipSpace();
            if (at >= text.length()) throw new IllegalArgumentException("end of input");
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                if (peek() == '}') { at++; return map; }
                do {
                    skipSpace();
                    if (peek() != '"') throw new IllegalArgumentException("key expected");
                    String name = string();
                    expect(':');
                    map.put(name, value());
                } while (next(',', '}'));
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                if (peek() == ']') { at++; return list; }
                do {
                    list.add(value());
                } while (next(',', ']'));
                return list;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, at)) { at += word.length(); return word; }
            }
            int start = at;
            while (at < text.length() && "+-.eE0123456789".indexOf(text.charAt(at)) >= 0) at++;
            try {
                return Double.parseDouble(text.substring(start, at));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("bad value at " + start);
            }
        }

        private String string() {
            StringBuilder out = new StringBuilder();
            at++;
            while (at < text.length()) {
                char c = text.charAt(at++);
                if (c == '"') return out.toString();
                if (c == '\\' && at < text.length()) {
                    char e = text.charAt(at++);
                    if (e == 'u' && at + 4 <= text.length()) {
                        out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                        at += 4;
                    } else {
                        out.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
                    }
                } else {
                    out.append(c);
                }
            }
            throw new IllegalArgumentException("unterminated string");
        }

        private char peek() {
            skipSpace();
            return at < text.length() ? text.charAt(at) : 0;
        }

        private void expect(char c) {
            if (peek() != c) throw new IllegalArgumentException("'" + c + "' expected");
            at++;
        }

        /** After an element: true on [more], false on [end]. */
        private boolean next(char more, char end) {
            char c = peek();
            if (c != more && c != end) throw new IllegalArgumentException("'" + end + "' expected");
            at++;
            return c == more;
        }

        private void skipSpace() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java IngestServer.java PORT KEY");
            System.exit(2);
        }
        IngestServer server = new IngestServer(Integer.parseInt(args[0]), args[1]);
        System.err.println("TordaVex ingest stand-in on http://127.0.0.1:" + server.port() + "/api/v1/health-ingest/");
    }
}
