package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pritelin._Application;

/**
 * Loads and sends the messages of one chat; the result is a {@link MessagesResult} for action 7
 * (first load, then older pages) or 8 (send what waits, then fetch new ones).
 * <p>
 * Server methods (ApiRequest URLs, args as p=... in this order):
 * <ul>
 * <li>{@code getmessages} GET p=corrType, p=corrId, p=before (a message id; 0 = the newest page),
 * p=count. Reply {@code {retval: 0, messages: [...], refs: [...], more: bool}}: at most count
 * messages with an id below before, oldest first; more = older messages exist. A message is
 * {@code {id, text, date: "dd.MM.yyyy HH:mm:ss", isAuthor: bool, viewed: bool (read by the other
 * side, or by the seller for incoming ones), viewedDate: text when viewed, fileName: text when a
 * file is attached (served by msgfile), kind: 8 for a command message the seller may delete
 * (else 0 or absent), visible: false for a hidden message (absent = true)}}. A ref is a product
 * named in a message: {@code {messageId, itemId, itemName, itemUrl}}.</li>
 * <li>{@code sendmessage} POST p=corrType, p=corrId, body {@code {"text": "..."}} (UTF-8 JSON).
 * Reply {@code {retval: 0, id, date}}.</li>
 * <li>{@code sendfile} POST p=corrType, p=corrId, p=file name; the body is the file's bytes
 * (Content-Type application/octet-stream). Reply {@code {retval: 0, id, date, fileName}}: the
 * name under which msgfile serves it; the message text is "" for a picture, else the file's name.</li>
 * </ul>
 * Every reply with a retval other than 0 carries {@code desc}.
 * Files are fetched with {@code msgfile} GET p=fileName (p=corrType may follow): the bytes.
 * Other chat screens: CommentFragment sends {@code SetComment} GET p=invoice id, p=text, reply
 * {@code {retval: 0}}; ProductInfoFragment shows the "productinfo" reply's productinfo
 * {@code {name, price, currency, info, url}}.
 */
public class MessagesLoader extends ApiRequest {

    /**
     * Page size for getmessages and for the stored messages read back.
     */
    public static final int PAGE_SIZE = 50;

    /** What a load brings back to ChatFragment. */
    public static class MessagesResult {
        /** Nothing to show again. */
        public boolean finished;
        /** messages replace the shown list. */
        public boolean reloaded;
        /** Older pages remain on the server. */
        public boolean hasPrevious;
        /** Read marks or send states changed. */
        public boolean changed;
        /** 1 = no chat, nothing loaded. */
        public int status;
        public int newCount;
        public ArrayList<Message> messages;
        public ArrayList<Attachment> refs;
        public Chat chat;
    }

    public final _Application app;
    public final Chat chat;
    public final ArrayList<Message> current;
    public final boolean rebuild;

    public MessagesLoader(ChatCallback cb, _Application app, Chat chat, ArrayList<Message> current,
                          ArrayList<Attachment> refs, boolean supportChat, boolean rebuild, int action) {
        super(cb, action);
        this.app = app;
        this.chat = chat;
        // A copy: the fragment keeps adding to its list while this runs.
        this.current = (current != null) ? new ArrayList<>(current) : new ArrayList<>();
        this.rebuild = rebuild;
    }

    @Override
    public Object runInBackground(Object... params) throws Throwable {
        MessagesResult r = new MessagesResult();
        r.chat = chat;
        // No chat means no request at all: status 1, finished.
        if (chat == null) {
            r.status = 1;
            r.finished = true;
            return r;
        }

        // Action 8 sends what waits before fetching, so the fetched page already holds those
        // messages.
        int sentCount = (8 == id) ? sendPending() : 0;

        // 0 asks for the newest page; that is always the case for action 8.
        long before = 0;
        // Action 7 asks for the page older than the oldest shown message, skipping id 0 (not on
        // the server yet). Shown ids 120, 0, 95 give before 95.
        if (7 == id) {
            for (Message m : current) {
                if ((m.id > 0) && ((before == 0) || (m.id < before))) before = m.id;
            }
        }

        ArrayList<Message> page = new ArrayList<>();
        Exception failure = null;
        try {
            JSONObject reply = call("getmessages", "GET", null, chat.corrType, chat.corrId, before, PAGE_SIZE);
            JSONArray list = reply.optJSONArray("messages");
            ArrayList<Message> plain = new ArrayList<>();
            ArrayList<Message> commands = new ArrayList<>();
            for (int i = 0; (list != null) && (i < list.length()); i++) {
                Message m = parseMessage(list.getJSONObject(i));
                page.add(m);
                (8 == m.kind ? commands : plain).add(m);
            }
            // Command messages are stored as state 8 so they stay apart from plain ones (state 0).
            DbDataAccess.insertMessages(app, chat, plain, 0);
            DbDataAccess.insertMessages(app, chat, commands, 8);

            JSONArray refs = reply.optJSONArray("refs");
            ArrayList<Attachment> found = new ArrayList<>();
            for (int i = 0; (refs != null) && (i < refs.length()); i++) {
                JSONObject o = refs.getJSONObject(i);
                Attachment a = new Attachment();
                a.messageId = o.optLong("messageId");
                a.itemId = o.optLong("itemId");
                a.itemName = o.optString("itemName", "");
                a.itemUrl = o.optString("itemUrl", "");
                found.add(a);
            }
            if (!found.isEmpty()) DbDataAccess.insertMessageRefs(app, chat, found);
            // An empty page never claims more, so paging stops even if the server says otherwise.
            r.hasPrevious = (7 == id) && reply.optBoolean("more") && !page.isEmpty();
        } catch (Exception e) {
            // Held back: stored and shown messages are still returned, and the failure is thrown
            // only when there is nothing to show.
            failure = e;
        }

        // What is shown, then the stored page (fresh states), then the server's page.
        Map<Object, Message> all = new LinkedHashMap<>();
        // Ids shown before this load, used to count new messages and spot read changes.
        Map<Long, Message> old = new HashMap<>();
        for (Message m : current) {
            if (m.id != 0) {
                all.put(m.id, m);
                old.put(m.id, m);
            } else if ((m.rowId == 0) && !m.sent) {
                all.put(m, m); // picked file not uploaded yet
            }
        }
        ArrayList<Message> stored = DbDataAccess.getMessages(app, chat, PAGE_SIZE);
        if (stored != null) {
            for (Message m : stored) {
                // Only state 2 rows are unsent; every other stored row has reached the server.
                m.sent = (2 != m.kind);
                // Rows without an id get a "row"+rowId key, a String that never equals a Long id
                // key.
                all.put((m.id != 0) ? (Object) m.id : "row" + m.rowId, m);
            }
        }
        // Put last, so the server's copy wins for the same id.
        for (Message m : page) all.put(m.id, m);

        ArrayList<Message> messages = new ArrayList<>(all.values());
        // Dates must not be null here; parseMessage and sendPending always set one.
        Collections.sort(messages, (a, b) -> a.date.compareTo(b.date));
        if ((failure != null) && messages.isEmpty()) throw failure;

        for (Message m : messages) {
            Message was = (m.id != 0) ? old.get(m.id) : null;
            // New means it has an id and was not shown before; unsent messages never count.
            if ((m.id != 0) && (was == null)) r.newCount++;
            // Only read marks of messages already shown are compared.
            if ((was != null) && (was.read != m.read)) r.changed = true;
        }
        ArrayList<Attachment> refs = DbDataAccess.getMessageRefs(app, chat);

        r.messages = messages;
        r.refs = (refs != null) ? refs : new ArrayList<>();
        // Anything sent also counts as a change, so the list reloads.
        r.changed |= sentCount > 0;
        // Action 7 always reloads; action 8 only on a change or new messages, otherwise finished
        // tells the screen to keep its list.
        r.reloaded = (7 == id) || rebuild || r.changed || (r.newCount > 0);
        r.finished = !r.reloaded;
        return r;
    }

    /** Sends the stored messages waiting to be sent, then the picked files; returns how many went. */
    public final int sendPending() {
        int count = 0;
        // The first failure ends the run; count holds only what went before it.
        try {
            // State 2 rows from any chat; each goes to its own corrType and corrId, not this
            // chat's.
            ArrayList<Message> pending = DbDataAccess.getMessagesByState(app, 2);
            if (pending != null) {
                for (Message m : pending) {
                    JSONObject reply = send(m, m.corrType, m.corrId);
                    // The row stays (matched by rowId) and becomes state 0 with the server's id,
                    // date and file name.
                    DbDataAccess.updateMessageState(app, 0, reply.optLong("id"),
                            DateFormats.parse(reply.optString("date", null)), reply.optString("fileName", null), m.rowId);
                    count++;
                }
            }
            for (Message m : current) {
                // Only picked files held in memory: kind 2, not stored, unsent, with a local path.
                if ((2 != m.kind) || (m.rowId != 0) || m.sent || (m.fileName == null)) continue;
                JSONObject reply = send(m, chat.corrType, chat.corrId);
                m.id = reply.optLong("id");
                Date date = DateFormats.parse(reply.optString("date", null));
                m.date = (date != null) ? date : new Date();
                m.fileName = reply.optString("fileName", m.fileName);
                m.sent = true;
                // Stored only after the server has taken it, as state 0.
                DbDataAccess.insertMessage(app, chat, m, 0);
                count++;
            }
        } catch (Exception e) {
            // Not reachable or refused: what is left waits for the next send.
        }
        return count;
    }

    /** A text through sendmessage, a file (fileName is its local path) through sendfile. */
    public final JSONObject send(Message m, String corrType, long corrId) throws Exception {
        // A non-empty fileName means a file upload; otherwise the text is sent.
        if ((m.fileName != null) && (m.fileName.length() != 0)) {
            File file = new File(m.fileName);
            return call("sendfile", "POST", new FileBody(file), corrType, corrId, file.getName());
        }
        // JSONObject escapes the text, so quotes and newlines reach the server intact.
        String body = new JSONObject().put("text", (m.text != null) ? m.text : "").toString();
        return call("sendmessage", "POST", new RequestBodyWriter(body), corrType, corrId);
    }

    /** One request; a reply with retval other than 0 fails with its desc. */
    public final JSONObject call(String method, String httpMethod, BodyWriter body, Object... args) {
        // The p= values follow app, method and ApiParams, in call order; getmessages' four args
        // make 7 entries.
        Object[] all = new Object[args.length + 3];
        all[0] = app;
        all[1] = method;
        all[2] = new ApiParams();
        System.arraycopy(args, 0, all, 3, args.length);
        JSONObject reply = (JSONObject) request(app, buildUrl(all), httpMethod, body, (RequestCallback) all[2], 0, all);
        // No reply, or a retval that is missing (read as -1002) or not 0, is a failure.
        if ((reply == null) || (reply.optInt("retval", -1002) != 0)) {
            throw new ApiException(2, (reply != null) ? reply.optString("desc", "") : "");
        }
        return reply;
    }

    public final Message parseMessage(JSONObject o) {
        Message m = new Message();
        m.id = o.optLong("id");
        m.corrId = chat.corrId;
        m.corrType = chat.corrType;
        m.text = o.optString("text", "");
        Date date = DateFormats.parse(o.optString("date", null));
        m.date = (date != null) ? date : new Date();
        m.own = o.optBoolean("isAuthor");
        m.read = o.optBoolean("viewed");
        // isNull is true for a missing key as well as for JSON null, so both give null.
        m.readDate = o.isNull("viewedDate") ? null : DateFormats.parse(o.optString("viewedDate"));
        m.fileName = o.isNull("fileName") ? null : o.optString("fileName");
        // An empty name means no attachment.
        if ((m.fileName != null) && (m.fileName.length() == 0)) m.fileName = null;
        m.kind = o.optInt("kind", 0);
        m.isVisible = o.optBoolean("visible", true);
        // Everything that came from the server has been taken by it, so it counts as sent.
        m.sent = true;
        return m;
    }

    /** The bytes of a file as a POST body. */
    public static class FileBody implements BodyWriter {
        public final File file;

        public FileBody(File file) {
            this.file = file;
        }

        @Override
        public void writeBody(HttpURLConnection urlc) throws java.io.IOException {
            urlc.setRequestProperty("Content-Type", "application/octet-stream");
            // A fixed length streams the file without holding it all in memory; it must match the
            // bytes written.
            urlc.setFixedLengthStreamingMode(file.length());
            try (InputStream in = new FileInputStream(file); OutputStream out = urlc.getOutputStream()) {
                StreamUtils.copy(in, out);
            }
        }

        @Override
        public boolean isRepeatable() {
            // The file is opened again on every write, so the body can be sent more than once.
            return true;
        }
    }
}
