// Stand-in for the app's backend, which can't be had: a small working server on 127.0.0.1 that answers the app's requests from its own state, seeded from stubs/server/data.json.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Wire format (the app's ApiRequest): GET /api/METHOD?p=ARG&p=ARG...&session=ID[&sign=HASH], where
 * HASH = sha256 hex of the URL from "/api/" up to "&sign"; logins are POSTs of a JSON body. Every reply is a JSON
 * object with retval (0 = ok) and desc, except msgfile and GET /files/NAME (a delivered product's fileLink), which send
 * the file's bytes.
 */
public final class StubServer {

    /** One request: the method, its positional args, the JSON body (logins, uploads) and the session's login. */
    static final class Req {
        String method;
        List<String> args = new ArrayList<>();
        Map<String, Object> body;
        byte[] raw;
        String login;
        String remote;

        String arg(int i) {
            return i < args.size() ? args.get(i) : "";
        }

        long num(int i) {
            try {
                return Long.parseLong(arg(i));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    static final String[] GROUPS = {"visitor", "buyer", "user", "admin"};
    static final SimpleDateFormat DATE = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US);

    final HttpServer http;
    final Map<String, Object> state;
    final Map<String, String> sessions = new HashMap<>();
    final Map<String, Handler> handlers = new HashMap<>();
    /** Per chat group: the time of its last change (getchats "time"). */
    final Map<String, Long> groupTimes = new HashMap<>();
    long clock = System.currentTimeMillis();
    long nextId;

    /** Starts on 127.0.0.1 with the data file named by the property stubserver.data, else stubs/server/data.json. */
    public static StubServer start(int port) throws IOException {
        return start(port, Paths.get(System.getProperty("stubserver.data", "stubs/server/data.json")));
    }

    public static StubServer start(int port, Path data) throws IOException {
        return new StubServer(port, Files.readString(data, StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    StubServer(int port, String data) throws IOException {
        state = (Map<String, Object>) Json.parse(data);
        for (String g : GROUPS) groupTimes.put(g, clock);
        for (Map<String, Object> c : list("chats"))
            for (Map<String, Object> m : messages(c)) nextId = Math.max(nextId, num(m, "id"));
        register();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    /** For tests: a new chat in its group, with one unread message from the other side. */
    public synchronized void addChat(String corrType, long corrId, String name, String text) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("id", 1000L + corrId);
        c.put("corrType", corrType);
        c.put("corrId", corrId);
        c.put("name", name);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", ++nextId);
        m.put("text", text);
        m.put("date", now());
        messages(c).add(m);
        list("chats").add(c);
        touch(c);
    }

    /** For tests: the method answers every request with an error. */
    public synchronized void fail(String method) {
        handlers.put(method, r -> error(-1000, "Server error"));
    }

    /** For tests: empties a list of the state (e.g. "notifications"). */
    public synchronized void clear(String key) {
        list(key).clear();
    }

    /** For tests: sets a field of a chat (e.g. "online", "typing"). */
    public synchronized void setChat(String corrType, long corrId, String key, Object value) {
        chat(corrType, String.valueOf(corrId)).put(key, value);
    }

    /** For tests: a field of a chat (e.g. "sellerTyping", set by usertyping). */
    public synchronized Object chatField(String corrType, long corrId, String key) {
        return chat(corrType, String.valueOf(corrId)).get(key);
    }

    /** For tests: the other side reads the seller's messages of the chat. */
    public synchronized void readBySender(String corrType, long corrId) {
        for (Map<String, Object> m : messages(chat(corrType, String.valueOf(corrId))))
            if (Boolean.TRUE.equals(m.get("isAuthor")) && !Boolean.TRUE.equals(m.get("viewed"))) {
                m.put("viewed", true);
                m.put("viewedDate", now());
            }
    }

    /** For tests: a copy of the chat's messages. */
    public synchronized List<Map<String, Object>> chatMessages(String corrType, long corrId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : messages(chat(corrType, String.valueOf(corrId)))) out.add(new LinkedHashMap<>(m));
        return out;
    }

    /** For tests: sets a field of an invoice (e.g. "state"). */
    public synchronized void setPurchase(long id, String key, Object value) {
        find("purchases", "id", String.valueOf(id)).put(key, value);
    }

    /** For tests: whether the server still lists the chat. */
    public synchronized boolean hasChat(String corrType, long corrId) {
        return chat(corrType, String.valueOf(corrId)) != null;
    }

    /** For tests: the bytes of a stored file, or null. */
    public synchronized byte[] file(String name) {
        Object f = obj(state, "files").get(name);
        return f == null ? null : Base64.getDecoder().decode(f.toString());
    }

    // ---------------------------------------------------------------- HTTP

    void serve(HttpExchange ex) throws IOException {
        Object reply;
        try {
            synchronized (this) {
                reply = dispatch(ex);
            }
        } catch (Exception e) {
            reply = error(-1000, "Server error: " + e);
        }
        byte[] out = reply instanceof byte[] ? (byte[]) reply : Json.write(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply instanceof byte[] ? "application/octet-stream" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    @SuppressWarnings("unchecked")
    Object dispatch(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        if (path.startsWith("/files/")) return fileReply(URLDecoder.decode(path.substring(7), StandardCharsets.UTF_8));
        if (!path.startsWith("/api/")) return error(-1000, "Unknown path");
        Req r = new Req();
        r.method = path.substring(5);
        r.remote = ex.getRemoteAddress().getAddress().getHostAddress();
        String session = null, sign = null;
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                if (k.equals("p")) r.args.add(v);
                else if (k.equals("session")) session = v;
                else if (k.equals("sign")) sign = v;
            }
        }
        r.raw = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (r.raw.length > 0 && (type == null || type.contains("json")))
            r.body = (Map<String, Object>) Json.parse(new String(r.raw, StandardCharsets.UTF_8));
        Handler h = handlers.get(r.method);
        System.out.println("stub server: " + ex.getRequestMethod() + " " + r.method + " " + r.args);
        if (h == null) return error(-1000, "Unknown method " + r.method);
        if (!r.method.contains("login") && !r.method.equals("myip")) {
            r.login = session == null ? null : sessions.get(session);
            if (r.login == null) return error(-1, "The session has expired, log in again");
        }
        if (sign != null) {
            String signed = path + "?" + query.substring(0, query.lastIndexOf("&sign="));
            if (!sign.equals(hash(signed))) return error(-3, "Bad request signature");
        }
        if (r.method.equals("returnmoney") && sign == null) return error(-3, "The request must be signed");
        return h.handle(r);
    }

    // ---------------------------------------------------------------- helpers

    /** The app's StringHasher.hash: SHA-256 of the UTF-8 text, lowercase hex. */
    static String hash(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)))
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    static Map<String, Object> ok() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("retval", 0);
        return m;
    }

    static Map<String, Object> ok(String key, Object value) {
        Map<String, Object> m = ok();
        m.put(key, value);
        return m;
    }

    static Map<String, Object> error(int retval, String desc) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("retval", retval);
        m.put("desc", desc);
        return m;
    }

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> list(String key) {
        return (List<Map<String, Object>>) (List<?>) state.computeIfAbsent(key, k -> new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Map<String, Object> m, String key) {
        return (Map<String, Object>) m.computeIfAbsent(key, k -> new LinkedHashMap<>());
    }

    static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? "" : v.toString();
    }

    static long num(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v instanceof Number ? ((Number) v).longValue() : 0;
    }

    Map<String, Object> find(String key, String field, String value) {
        for (Map<String, Object> m : list(key))
            if (str(m, field).equals(value)) return m;
        return null;
    }

    Map<String, Object> account(String login) {
        for (Map<String, Object> a : list("accounts"))
            if (str(a, "login").equalsIgnoreCase(login)) return a;
        return null;
    }

    Map<String, Object> chat(String corrType, String corrId) {
        for (Map<String, Object> c : list("chats"))
            if (str(c, "corrType").equals(corrType) && str(c, "corrId").equals(corrId)) return c;
        return null;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> messages(Map<String, Object> chat) {
        return (List<Map<String, Object>>) (List<?>) chat.computeIfAbsent("messages", k -> new ArrayList<>());
    }

    /** The purchase by invoice id, item id or code. */
    Map<String, Object> purchase(String key) {
        for (Map<String, Object> p : list("purchases"))
            if (str(p, "id").equals(key) || str(p, "itemID").equals(key) || str(obj(p, "extInfo"), "Code").equals(key)) return p;
        return null;
    }

    static String group(Map<String, Object> chat) {
        String t = str(chat, "corrType");
        return t.equals("anonym") ? "visitor" : t.equals("support") ? "admin" : t;
    }

    /** Marks the chat's group as changed. */
    void touch(Map<String, Object> chat) {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        groupTimes.put(group(chat), clock);
    }

    static Date date(String text) {
        synchronized (DATE) {
            try {
                return DATE.parse(text);
            } catch (Exception e) {
                return new Date(0);
            }
        }
    }

    static boolean unread(Map<String, Object> m) {
        return !Boolean.TRUE.equals(m.get("isAuthor")) && !Boolean.TRUE.equals(m.get("viewed"));
    }

    static String now() {
        synchronized (DATE) {
            return DATE.format(new Date());
        }
    }

    // ---------------------------------------------------------------- handlers

    void register() {
        for (String m : new String[] {"login", "loginmobile", "v2/loginmobile"})
            handlers.put(m, this::login);
        handlers.put("myip", r -> ok("ip", r.remote));
        handlers.put("getonlinesetting", r -> ok("setting", num(account(r.login), "online")));
        handlers.put("setonlinesetting", r -> {
            account(r.login).put("online", r.num(0) == 1 ? 1 : 0);
            return ok();
        });
        handlers.put("balance", r -> ok("balance", account(r.login).get("balance")));
        handlers.put("getnotifications", this::notifications);
        handlers.put("productinfo", r -> {
            Map<String, Object> p = find("products", "id", r.arg(0));
            return p == null ? error(-1, "No such product") : ok("productinfo", p);
        });
        // purchase/v2 p=invoice id (a buyer chat's corrId): retval 0 without "purchase" when the chat has no invoice
        handlers.put("purchase/v2", r -> {
            Map<String, Object> p = find("purchases", "id", r.arg(0));
            return p == null ? ok() : purchaseReply(p);
        });
        // purchaseforcode/v2 p=code, invoice id or invoice link; a code found this way is checked (IsChecked 1)
        handlers.put("purchaseforcode/v2", r -> {
            String key = r.arg(0).replaceAll(".*id_i=", "").trim();
            Map<String, Object> p = find("purchases", "id", key);
            for (Map<String, Object> q : list("purchases"))
                if (p == null && !key.isEmpty() && str(obj(q, "extInfo"), "Code").equalsIgnoreCase(key)) {
                    p = q;
                    obj(q, "extInfo").put("IsChecked", 1);
                }
            return purchaseReply(p);
        });
        handlers.put("GetProductContent", r -> {
            Map<String, Object> p = purchase(r.arg(0));
            if (p == null) return error(-1, "No such invoice");
            Map<String, Object> m = ok();
            m.putAll(obj(p, "content"));
            // a delivered file is handed out as an address of this server
            if (m.containsKey("fileName")) m.put("fileLink", url() + "/files/" + m.get("fileName"));
            return m;
        });
        handlers.put("SetViewComment", r -> {
            Map<String, Object> p = purchase(r.arg(0));
            if (p != null) p.put("commentViewed", true);
            return ok();
        });
        // approvedelivery p=item id (or invoice id), p=code: a delivered invoice (invState 5) is closed (3)
        handlers.put("approvedelivery", r -> {
            Map<String, Object> p = null;
            for (Map<String, Object> q : list("purchases"))
                if ((str(q, "itemID").equals(r.arg(0)) || str(q, "id").equals(r.arg(0)))
                        && !r.arg(1).isEmpty() && str(obj(q, "extInfo"), "Code").equals(r.arg(1))) p = q;
            if (p == null) return error(-2, "Wrong code");
            if (num(p, "invState") != 5) return error(-1, "The delivery of this invoice can't be approved");
            p.put("invState", 3);
            return ok("state", 3);
        });
        // returnmoney p=invoice id, p=no problem (1/0), p=sha256 hex of the PIN of money returns + invoice id + device id
        handlers.put("returnmoney", r -> {
            Map<String, Object> p = purchase(r.arg(0));
            if (p == null) return error(-3, "No such invoice");
            Map<String, Object> a = account(r.login);
            if (!r.arg(2).equals(hash(str(a, "returnPin") + r.arg(0) + str(a, "pushDevice"))))
                return error(-4, "Wrong PIN of money returns");
            long pay = num(p, "payState");
            if (pay == 5 || pay == 35 || num(p, "state") == -1) return error(-1, "The money of this invoice can't be returned");
            p.put("state", -1);
            p.put("payState", 35);
            return purchaseReply(p);
        });
        handlers.put("salesstatistics", r -> statistics(r, false));
        handlers.put("salesagentstatistics", r -> statistics(r, true));
        handlers.put("addtoblacklist", r -> {
            Map<String, Object> c = chat(r.arg(0), r.arg(1));
            if (c == null) return error(-1, "No such chat");
            list("chats").remove(c);
            list("blacklist").add(c);
            touch(c);
            return ok();
        });
        handlers.put("DeleteGuestChat", r -> {
            Map<String, Object> c = chat(r.arg(0), r.arg(1));
            if (c == null) return error(-1, "No such chat");
            list("chats").remove(c);
            touch(c);
            return ok();
        });
        handlers.put("setviewmessages", r -> {
            Map<String, Object> c = chat(r.arg(1), r.arg(0));
            if (c == null) return error(-1, "No such chat");
            for (Map<String, Object> m : messages(c))
                if (unread(m)) {
                    m.put("viewed", true);
                    m.put("viewedDate", now());
                }
            touch(c);
            return ok();
        });
        handlers.put("debates/delete", r -> {
            for (Map<String, Object> c : list("chats"))
                if (str(c, "corrId").equals(r.arg(0)) && messages(c).removeIf(m -> str(m, "id").equals(r.arg(1)) && num(m, "kind") == 8)) {
                    touch(c);
                    return ok();
                }
            return error(-1, "No such message");
        });
        handlers.put("usertyping", r -> {
            Map<String, Object> c = chat(r.arg(0), r.arg(1));
            if (c != null) c.put("sellerTyping", now());
            return ok();
        });
        handlers.put("getonlinestatus", r -> {
            Map<String, Object> c = chat(r.arg(0), r.arg(1));
            return ok("status", c == null ? 0 : num(c, "online"));
        });
        handlers.put("typingstatus", r -> {
            Map<String, Object> c = chat(r.arg(0), r.arg(1));
            return ok("status", c == null ? 0 : num(c, "typing"));
        });
        handlers.put("registerpush", r -> {
            account(r.login).put("pushDevice", r.num(1) == 1 ? r.arg(0) : "");
            return ok();
        });
        handlers.put("SetComment", r -> {
            Map<String, Object> p = purchase(r.arg(0));
            if (p == null) return error(-1, "No such invoice");
            p.put("comment", r.arg(1)); // the seller's review; "feedback" stays the buyer's
            p.put("state", -1 == num(p, "state") ? -1 : 2);
            return purchaseReply(p);
        });
        handlers.put("getchats", this::chats);
        handlers.put("getmessages", this::getMessages);
        handlers.put("sendmessage", r -> send(r, r.body == null ? "" : str(r.body, "text"), null));
        handlers.put("sendfile", r -> {
            String name = (nextId + 1) + "_" + r.arg(2);
            obj(state, "files").put(name, Base64.getEncoder().encodeToString(r.raw));
            // A picture goes without text; another file is shown by its name.
            return send(r, r.arg(2).matches("(?i).*\\.(jpe?g|png|gif|bmp|webp)") ? "" : r.arg(2), name);
        });
        handlers.put("msgfile", r -> fileReply(r.arg(0)));
    }

    /** A stored file's bytes (msgfile, /files/NAME), or an error. */
    Object fileReply(String name) {
        byte[] f = file(name);
        return f == null ? error(-1, "No such file") : f;
    }

    Object login(Req r) throws Exception {
        if (r.body == null) return error(-1000, "No login data");
        Map<String, Object> a = account(str(r.body, "login"));
        if (a == null || !str(r.body, "passwordHash").equals(hash(str(a, "password").toLowerCase())))
            return error(-2, "Wrong login or password");
        String session = UUID.randomUUID().toString();
        sessions.put(session, str(a, "login"));
        Map<String, Object> m = ok("sessionID", session);
        m.put("userID", str(a, "userID"));
        return m;
    }

    /** getchats p=group, p=since: the group's chats, newest first, with its time and unread count. */
    Object chats(Req r) {
        String g = r.arg(0);
        long time = groupTimes.getOrDefault(g, 0L);
        List<Map<String, Object>> out = new ArrayList<>();
        int count = 0;
        for (Map<String, Object> c : list("chats")) {
            if (!group(c).equals(g)) continue;
            List<Map<String, Object>> ms = messages(c);
            Map<String, Object> last = ms.isEmpty() ? new LinkedHashMap<>() : ms.get(ms.size() - 1);
            boolean viewed = ms.stream().noneMatch(StubServer::unread);
            if (!viewed) count++;
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", c.get("id"));
            item.put("corrId", c.get("corrId"));
            item.put("corrType", c.get("corrType"));
            item.put("name", c.get("name"));
            item.put("text", str(last, "text"));
            item.put("ip", str(c, "ip"));
            item.put("date", str(last, "date"));
            item.put("isAuthor", Boolean.TRUE.equals(last.get("isAuthor")));
            item.put("isViewed", viewed);
            item.put("isGroup", Boolean.TRUE.equals(c.get("isGroup")));
            out.add(item);
        }
        out.sort((a, b) -> date(str(b, "date")).compareTo(date(str(a, "date"))));
        Map<String, Object> m = ok("time", time);
        m.put("count", count);
        if (r.num(1) != time) m.put("chats", out.subList(0, Math.min(100, out.size())));
        return m;
    }

    /** getmessages p=corrType, p=corrId, p=before, p=count: a page of messages, oldest first, and their product refs. */
    Object getMessages(Req r) {
        Map<String, Object> c = chat(r.arg(0), r.arg(1));
        if (c == null) return error(-1, "No such chat");
        long before = r.num(2), count = r.num(3) > 0 ? r.num(3) : 50;
        List<Map<String, Object>> older = new ArrayList<>();
        for (Map<String, Object> m : messages(c))
            if (before <= 0 || num(m, "id") < before) older.add(m);
        List<Map<String, Object>> page = older.subList((int) Math.max(0, older.size() - count), older.size());
        List<Map<String, Object>> refs = new ArrayList<>();
        for (Map<String, Object> m : page)
            for (Map<String, Object> p : list("products"))
                if (str(m, "text").contains(str(p, "url"))) {
                    Map<String, Object> ref = new LinkedHashMap<>();
                    ref.put("messageId", m.get("id"));
                    ref.put("itemId", p.get("id"));
                    ref.put("itemName", p.get("name"));
                    ref.put("itemUrl", p.get("url"));
                    refs.add(ref);
                }
        Map<String, Object> out = ok("messages", new ArrayList<>(page));
        out.put("refs", refs);
        out.put("more", older.size() > page.size());
        return out;
    }

    /** sendmessage / sendfile p=corrType, p=corrId: the seller's new message. */
    Object send(Req r, String text, String fileName) {
        Map<String, Object> c = chat(r.arg(0), r.arg(1));
        if (c == null) return error(-1, "No such chat");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", ++nextId);
        m.put("text", text);
        m.put("date", now());
        m.put("isAuthor", true);
        m.put("viewed", false);
        if (fileName != null) m.put("fileName", fileName);
        messages(c).add(m);
        touch(c);
        Map<String, Object> out = ok("id", m.get("id"));
        out.put("date", m.get("date"));
        if (fileName != null) out.put("fileName", fileName);
        return out;
    }

    Object notifications(Req r) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> n : list("notifications"))
            if (r.arg(0).equals("0") || r.arg(0).isEmpty() || str(n, "NotifID").equals(r.arg(0)) || str(n, "origin").equals(r.arg(0)))
                out.add(n);
        return ok("notifications", out);
    }

    static Object purchaseReply(Map<String, Object> p) {
        if (p == null) return error(-1, "No invoice with this code");
        Map<String, Object> copy = new LinkedHashMap<>(p);
        copy.remove("content");
        return ok("purchase", copy);
    }

    /**
     * Rows of {date, count, sum} computed from the invoices (agent ones for salesagentstatistics) in the currency
     * sent (arg 2): per day for a period key (arg 0) starting with 'd' (type 30), per month ("yyyy-MM") for 'm'
     * (type 11), else one "Total" row (type 12). A type (arg 1) that doesn't fit the key is refused.
     */
    Object statistics(Req r, boolean agent) {
        String period = r.arg(0);
        char kind = period.isEmpty() ? ' ' : period.charAt(0);
        int len = kind == 'd' ? 10 : kind == 'm' ? 7 : 0;
        if (r.num(1) != (kind == 'd' ? 30 : kind == 'm' ? 11 : 12)) return error(-2, "Wrong type for the period " + period);
        String coin = r.arg(2);
        Map<String, double[]> rows = new TreeMap<>();
        for (Map<String, Object> p : list("purchases")) {
            if (Boolean.TRUE.equals(p.get("agent_invoice")) != agent || !str(p, "currType").equals(coin)) continue;
            String key = len == 0 ? "Total" : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date(str(p, "dateInv"))).substring(0, len);
            double[] row = rows.computeIfAbsent(key, k -> new double[2]);
            row[0]++;
            row[1] += Double.parseDouble(str(p, "amount"));
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map.Entry<String, double[]> e : rows.entrySet()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("date", e.getKey());
            row.put("count", (long) e.getValue()[0]);
            row.put("sum", e.getValue()[1]);
            out.add(row);
        }
        return ok("rows", out);
    }

    /** JSON objects are LinkedHashMaps, arrays ArrayLists, numbers Long or Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.ws();
            if (p.i != p.s.length()) throw p.error();
            return v;
        }

        private RuntimeException error() {
            return new IllegalArgumentException("bad JSON at " + i);
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private Object value() {
            ws();
            if (i >= s.length()) throw error();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    ws();
                    String k = string();
                    ws();
                    if (s.charAt(i++) != ':') throw error();
                    m.put(k, value());
                    ws();
                    c = s.charAt(i++);
                    if (c == '}') return m;
                    if (c != ',') throw error();
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value());
                    ws();
                    c = s.charAt(i++);
                    if (c == ']') return l;
                    if (c != ',') throw error();
                }
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(start, i);
            if (num.isEmpty()) throw error();
            if (num.contains(".") || num.contains("e") || num.contains("E")) return Double.valueOf(num);
            return Long.valueOf(num);
        }

        private String string() {
            if (s.charAt(i++) != '"') throw error();
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                c = s.charAt(i++);
                switch (c) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: sb.append(c);
                }
            }
        }

        static String write(Object v) {
            StringBuilder sb = new StringBuilder();
            write(sb, v);
            return sb.toString();
        }

        @SuppressWarnings("unchecked")
        private static void write(StringBuilder sb, Object v) {
            if (v == null || v instanceof Boolean || v instanceof Number) {
                sb.append(v);
            } else if (v instanceof Map) {
                sb.append('{');
                String sep = "";
                for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                    sb.append(sep);
                    write(sb, e.getKey());
                    sb.append(':');
                    write(sb, e.getValue());
                    sep = ",";
                }
                sb.append('}');
            } else if (v instanceof List) {
                sb.append('[');
                String sep = "";
                for (Object o : (List<Object>) v) {
                    sb.append(sep);
                    write(sb, o);
                    sep = ",";
                }
                sb.append(']');
            } else {
                sb.append('"');
                for (char c : v.toString().toCharArray()) {
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c == '\n') sb.append("\\n");
                    else if (c == '\r') sb.append("\\r");
                    else if (c == '\t') sb.append("\\t");
                    else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                sb.append('"');
            }
        }
    }
}
