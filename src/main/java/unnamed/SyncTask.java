package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.collection.LongSparseArray;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import ru.pritelin._Application;

/**
 * The chat list sync (Main.startSync, request id 19): the chats of the four groups (tabs) visitor, buyer, user and
 * admin, kept in the database (page index = group index).
 * <ul>
 * <li>mode 0, the first full load: every group from the server; status 0, code 0, or the failing retval / ApiException
 * code (Main then shows the alert that ends the app).</li>
 * <li>mode 1, a start after a first load: the stored lists from the database; status 1 (Main chains a mode 2).</li>
 * <li>mode 2, incremental: every group is asked with the "time" of its last reply and stored again only when it
 * changed; status 2. A failure goes to onError, or, in a background sync, comes back as code.</li>
 * </ul>
 * With reSync the chats waiting in CHATS_NEED_SET_VIEWED are sent again first. When the result is handed over, the
 * MainListener gets onProgress(19, ...) (a new sync may start), then the callback gets onResult(19, SyncResult, tag).
 * <p>
 * Server methods (ApiRequest URL, arguments as p= in this order):
 * <ul>
 * <li>{@code getchats} p=group ("visitor" | "buyer" | "user" | "admin"), p=since (the group's "time" from the last
 * reply, 0 = none). Reply: {@code {"retval":0, "time":<long, the group's last change>, "count":<int, chats of the
 * group with unread messages>, "chats":[{"id":<long, the chat's key>, "corrId":<long>, "corrType":"visitor" |
 * "anonym" | "buyer" | "user" | "admin" | "support", "name":"...", "text":"<last message>", "ip":"<the visitor's
 * address, or empty>", "date":"dd.MM.yyyy HH:mm:ss", "isAuthor":<bool, the last message is ours>,
 * "isViewed":<bool>, "isGroup":<bool>}, ...]}}, newest first, at most 100. "chats" may be left out when the
 * group's "time" equals since. On error: {@code {"retval":<not 0>, "desc":"..."}}.</li>
 * <li>{@code setviewmessages} p=corrId, p=corrType (as ChatFragment sends it): retval 0 removes the chat from
 * CHATS_NEED_SET_VIEWED.</li>
 * </ul>
 */
public class SyncTask extends ApiRequest {

    /**
     * Index i is the group, its database page and its tab; the server names follow this order.
     */
    public static final String[] GROUPS = {"visitor", "buyer", "user", "admin"};
    public static final int PAGE_SIZE = 100;

    public static class SyncResult {
        public long[] timestamps;
        public long[] offsets;
        public int status;
        public Integer code;
        public int[] unreadCounts;
        public ArrayList<Chat>[] chatGroups;
        public boolean groupsChanged;
        public boolean countsChanged;
        public boolean refreshMessages;
    }

    public final MainListener listener;
    public final ArrayList<Chat>[] groups;
    public final int[] unreadCounts;
    public final int mode;
    public final boolean updateCounts;
    public final StringBuilder textBuffer;
    public final LongSparseArray<Chat> chats;
    public final long[] timestamps;
    public final long[] offsets;
    public final boolean reSync;
    public boolean background;

    public SyncTask(ChatCallback callback, MainListener listener, ArrayList<Chat>[] groups, int[] unreadCounts, int mode,
                    boolean updateCounts, StringBuilder textBuffer, LongSparseArray<Chat> chats, long[] timestamps,
                    long[] offsets, boolean reSync, int id) {
        super(callback, id);
        this.listener = listener;
        this.groups = groups;
        this.unreadCounts = unreadCounts;
        this.mode = mode;
        this.updateCounts = updateCounts;
        this.textBuffer = textBuffer;
        this.chats = chats;
        this.timestamps = timestamps;
        this.offsets = offsets;
        this.reSync = reSync;
    }

    @Override
    public SyncTask withArg(Object tag) {
        // Overridden only so chaining keeps the SyncTask type.
        super.withArg(tag);
        return this;
    }

    /**
     * A background sync (polling, push): a failure comes back as the result's code instead of onError.
     */
    public SyncTask withFlag(boolean background) {
        this.background = background;
        return this;
    }

    /**
     * Writes the keys (Chat.id) of the indexed chats, comma-separated, into sb.
     */
    public static void appendChats(LongSparseArray<Chat> chats, StringBuilder sb) {
        // Replaces sb's contents. LongSparseArray keeps its keys sorted, so keys 12 and 5 give
        // "5,12"; no chats give an empty text.
        sb.setLength(0);
        for (int i = 0, n = chats.size(); i < n; i++) {
            if (i > 0)
                sb.append(',');
            sb.append(chats.keyAt(i));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object runInBackground(Object... params) throws Throwable {
        final _Application app = (_Application) params[0];

        SyncResult r = new SyncResult();
        // Any mode other than 0 and 1 runs as incremental (status 2).
        r.status = 0 == mode ? 0 : 1 == mode ? 1 : 2;
        // Copies, so Main's arrays are not changed from this thread; the lists in them are
        // replaced, never edited.
        r.timestamps = null != timestamps ? timestamps.clone() : new long[4];
        r.offsets = null != offsets ? offsets.clone() : new long[4];
        ArrayList<Chat>[] lists = null != groups ? groups.clone() : new ArrayList[4];
        int[] counts = null != unreadCounts ? unreadCounts.clone() : new int[4];

        if (1 == mode) {
            for (int i = 0; i < 4; i++) {
                ArrayList<Chat> stored = DbDataAccess.getChats(app, i, PAGE_SIZE);
                lists[i] = null != stored ? stored : new ArrayList<Chat>();
                // Counted from the stored rows only when Main has no counts yet; otherwise Main's
                // counts are kept.
                if (null == unreadCounts) {
                    for (Chat c : lists[i])
                        if (!c.isViewed)
                            counts[i]++;
                }
                // offsets[i] is always the size of group i's list.
                r.offsets[i] = lists[i].size();
            }
            // Always set, because the lists are read fresh from the database.
            r.groupsChanged = true;
        } else {
            try {
                // Inside the try, so an ApiException from it ends the sync like a failing
                // getchats.
                if (reSync)
                    retryViewed(app);

                for (int i = 0; i < 4; i++) {
                    // 0 asks for the whole group: always in mode 0, and for a group that has no
                    // list yet.
                    final long since = 0 == mode || null == lists[i] ? 0 : r.timestamps[i];
                    Object[] args = {app, "getchats", new ApiParams(), GROUPS[i], since};
                    JSONObject jo = (JSONObject) get(args);
                    // A reply without retval is treated as a failure (-1002).
                    int retval = jo.optInt("retval", -1002);
                    if (0 != retval)
                        throw new ApiException(retval, jo.optString("desc", null));

                    // An incremental sync takes the server's counts only with updateCounts; a
                    // missing count keeps the old one.
                    if (2 != r.status || updateCounts)
                        counts[i] = jo.optInt("count", counts[i]);

                    JSONArray items = jo.optJSONArray("chats");
                    // No "chats" means the group is unchanged, and its list and stored page stay
                    // as they are.
                    if (null != items) {
                        ArrayList<Chat> list = readChats(items);
                        store(app, i, list);
                        lists[i] = list;
                        r.groupsChanged = true;
                    } else if (null == lists[i]) {
                        lists[i] = new ArrayList<Chat>();
                        r.groupsChanged = true;
                    }
                    // A missing time becomes 0, so the next sync asks for the whole group.
                    r.timestamps[i] = jo.optLong("time", 0L);
                    r.offsets[i] = lists[i].size();
                }
            } catch (ApiException e) {
                // Mode 0 and background syncs never throw; they return the failure as code. A
                // foreground mode 2 throws to onError.
                if (0 != mode && !background)
                    throw e;
                // Nothing of this sync is handed over: Main keeps its lists, counts and times.
                SyncResult failed = new SyncResult();
                failed.status = r.status;
                failed.code = e.code;
                // These are Main's own arrays, not the copies, which may already hold times from
                // this sync.
                failed.timestamps = timestamps;
                failed.offsets = offsets;
                return failed;
            }
        }

        // code 0 marks success. A failed result has no chatGroups.
        r.code = 0;
        r.chatGroups = lists;
        r.unreadCounts = counts;
        // Always true when Main passed no counts, since Arrays.equals with null is false.
        r.countsChanged = !Arrays.equals(counts, unreadCounts);
        // Only an incremental sync that changed a group asks for the messages to be reloaded.
        r.refreshMessages = 2 == r.status && r.groupsChanged;
        return r;
    }

    public static ArrayList<Chat> readChats(JSONArray items) {
        ArrayList<Chat> list = new ArrayList<>(items.length());
        for (int i = 0, n = items.length(); i < n; i++) {
            JSONObject jo = items.optJSONObject(i);
            if (null == jo)
                continue;
            Chat c = new Chat();
            c.id = jo.optLong("id", 0L);
            c.corrId = jo.optLong("corrId", 0L);
            c.corrType = jo.optString("corrType", "");
            c.name = jo.optString("name", "");
            c.lastMessage = jo.optString("text", "");
            c.ip = jo.optString("ip", "");
            c.dateText = jo.optString("date", "");
            Date date = DateFormats.parse(c.dateText);
            // A missing or unreadable date becomes the current time; dateText keeps the server's
            // text.
            c.setDate(null != date ? date : new Date());
            c.isAuthor = jo.optBoolean("isAuthor", false);
            c.isViewed = jo.optBoolean("isViewed", false);
            c.isGroup = jo.optBoolean("isGroup", false);
            list.add(c);
        }
        return list;
    }

    /**
     * Stores the group's list as page `page`: chats no longer listed are deleted, the others written.
     */
    public static void store(_Application app, int page, ArrayList<Chat> list) {
        // Only the first PAGE_SIZE stored chats are compared.
        ArrayList<Chat> old = DbDataAccess.getChats(app, page, PAGE_SIZE);
        if (null != old) {
            for (Chat o : old) {
                boolean kept = false;
                for (Chat c : list)
                    if (c.corrId == o.corrId && c.corrType.equals(o.corrType)) {
                        kept = true;
                        break;
                    }
                if (!kept)
                    DbDataAccess.deleteChat(app, o);
            }
        }
        // Runs after the deletions and writes the whole new list to the page.
        DbDataAccess.insertChats(app, list, page);
    }

    /**
     * Sends setviewmessages again for the chats in CHATS_NEED_SET_VIEWED; an accepted one leaves the table.
     */
    public final void retryViewed(_Application app) {
        SQLiteDatabase db = app.getDbHelper().getWritableDatabase();
        // Columns are read by index below: 0 _id, 1 CORR_ID, 2 CORR_TYPE.
        Cursor cursor = db.rawQuery("SELECT _id, CORR_ID, CORR_TYPE FROM CHATS_NEED_SET_VIEWED", null);
        try {
            while (cursor.moveToNext()) {
                Object[] args = {app, "setviewmessages", new ApiParams(), cursor.getLong(1), cursor.getString(2)};
                JSONObject jo = (JSONObject) get(args);
                // A rejected chat stays in the table for the next reSync.
                if (0 == jo.optInt("retval", -1002))
                    db.delete("CHATS_NEED_SET_VIEWED", "_id=?", new String[]{Long.toString(cursor.getLong(0))});
            }
        } finally {
            // Closed even when a request throws.
            cursor.close();
        }
    }

    /**
     * On the main thread: re-indexes the listed chats, tells the listener the sync is over, then hands the result on.
     */
    @Override
    void deliver(Object result, ApiException error) {
        // Only a result with lists rebuilds the index; after a failure the old index stays.
        if (result instanceof SyncResult && null != ((SyncResult) result).chatGroups && null != chats) {
            chats.clear();
            for (ArrayList<Chat> list : ((SyncResult) result).chatGroups)
                if (null != list)
                    for (Chat c : list)
                        chats.put(c.id, c);
            if (null != textBuffer)
                appendChats(chats, textBuffer);
        }
        if (null != listener)
            listener.onProgress(id, this, 100, result);
        super.deliver(result, error);
    }
}
