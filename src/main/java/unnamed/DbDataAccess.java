/*
 * Stores chats, messages and message attachments in the SQLite tables CHATS, MESSAGES,
 * MESSAGE_REFS and CHATS_NEED_SET_VIEWED through static helpers, each taking the _Application and
 * getting the database from its DbHelper. Batch inserts compile one INSERT OR REPLACE statement
 * and bind each item through bindChat or bindMessage. The batch runs in one transaction that is
 * marked successful only after every row has executed, and finally closes the statement and ends
 * the transaction. Chats are found by (CORR_ID, CORR_TYPE) or by their ID column, and messages by
 * the local _id, the server ID or STATE. Most writers catch any Throwable and return false, and
 * the list readers return null rather than an empty list when nothing matches.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

import ru.pritelin._Application;

/**
 * Every member is static and no field is kept, so callers share only the database behind
 * app.getDbHelper().
 */
public class DbDataAccess {

    /**
     * Fills the 12 placeholders of compileChatInsert in order. Positions follow that column list,
     * so chat.id goes to ID, lastMessage to LAST_MESSAGE, isAuthor to IS_AUTHOR, isViewed to IS_VIEWED, ip to
     * IP; getChat and getChats read the same columns back.
     */
    public static void bindChat(final SQLiteStatement sqLiteStatement,
                                final Chat chat,
                                final long inserted,
                                final int pageIndex) {
        sqLiteStatement.bindLong(1, chat.id);
        sqLiteStatement.bindLong(2, chat.corrId);
        // bindString does not accept null on Android, so chat.name and chat.corrType must be
        // non-null here.
        sqLiteStatement.bindString(3, chat.name);
        sqLiteStatement.bindString(4, chat.corrType);
        final String lastMessage = chat.lastMessage;
        // Null and empty strings are both stored as SQL NULL, and read back as null, so an empty
        // lastMessage does not survive a round trip.
        if (null == lastMessage || (0 == lastMessage.length())) {
            sqLiteStatement.bindNull(5);
        } else {
            sqLiteStatement.bindString(5, lastMessage);
        }
        // getDate() must be non-null here; getChat and getChats turn the stored millis back into a
        // Date, and a NULL column into a null date.
        sqLiteStatement.bindLong(6, chat.getDate().getTime());

        // Booleans are stored as 1 or 0, and the readers count only exactly 1 as true.
        sqLiteStatement.bindLong(7, chat.isAuthor ? 1L : 0L);
        sqLiteStatement.bindLong(8, chat.isViewed ? 1L : 0L);
        // PAGE_INDEX is the column getChats filters on. INSERTED is the batch time from
        // insertChats, so every chat written in one call has the same value.
        sqLiteStatement.bindLong(9, pageIndex);
        sqLiteStatement.bindLong(10, inserted);

        // IP and DATE_WRITE_SOURCE follow the same rule as LAST_MESSAGE: an empty string is stored
        // as NULL and read back as null.
        final String ip = chat.ip;
        if (null == ip || (0 == ip.length())) {
            sqLiteStatement.bindNull(11);
        } else {
            sqLiteStatement.bindString(11, ip);
        }

        final String dateText = chat.dateText;
        if (null == dateText || (0 == dateText.length())) {
            sqLiteStatement.bindNull(12);
        } else {
            sqLiteStatement.bindString(12, dateText);
        }
    }

    /**
     * Fills the 11 placeholders of compileMessageInsert in column order. CORR_ID and CORR_TYPE
     * come from corr and not from msg, so the row is filed under the given chat. msg.text and
     * corr.corrType must be non-null for bindString.
     */
    public static void bindMessage(final SQLiteStatement sqLiteStatement,
                                   final Message msg,
                                   final Chat corr,
                                   final int state) {
        // A message the server has not taken yet has no id: NULL, so that several of them don't
        // replace each other through the unique (CORR_TYPE, ID) index.
        if (0 == msg.id) {
            sqLiteStatement.bindNull(1);
        } else {
            sqLiteStatement.bindLong(1, msg.id);
        }
        sqLiteStatement.bindLong(2, corr.corrId);
        sqLiteStatement.bindString(3, msg.text);
        // msg.date must be non-null. Its millis become DATE_WRITE, which getMessages and
        // getMessagesByState sort on.
        sqLiteStatement.bindLong(4, msg.date.getTime());
        sqLiteStatement.bindString(5, corr.corrType);
        sqLiteStatement.bindLong(6, msg.own ? 1L : 0L);
        sqLiteStatement.bindLong(7, msg.read ? 1L : 0L);
        // The state argument overrides whatever msg.kind held before.
        msg.kind = state;
        sqLiteStatement.bindLong(8, state);

        // A null readDate is stored as NULL, and getMessages turns it back into null.
        final Date viewedDate = msg.readDate;
        if (null == viewedDate) {
            sqLiteStatement.bindNull(9);
        } else {
            sqLiteStatement.bindLong(9, viewedDate.getTime());
        }

        final String fileName = msg.fileName;
        if (null == fileName || (0 == fileName.length())) {
            sqLiteStatement.bindNull(10);
        } else {
            sqLiteStatement.bindString(10, fileName);
        }
        // IS_VISIBLE is always written here as 1 or 0, but the readers still treat a NULL column
        // as visible.
        sqLiteStatement.bindLong(11, msg.isVisible ? 1L : 0L);
    }

    /**
     * Moves every message whose STATE equals oldState to newState with a single UPDATE. For
     * example, oldState 1 and newState 2 give UPDATE MESSAGES set state=2 WHERE state=1. If
     * execSQL throws, the error is logged and false is returned.
     */
    public static boolean changeMessagesState(final _Application app,
                                              final int oldState,
                                              final int newState) {
        try {
            final StringBuilder query = new StringBuilder(41);
            query.append("UPDATE MESSAGES set ");
            query.append("state=");
            query.append(newState);
            query.append(" WHERE state=");
            query.append(oldState);

            app.getDbHelper().getWritableDatabase().execSQL(query.toString());
            return true;
        } catch (final Throwable th) {
            Log.e("DbDataAccess", "changeMessagesState", th);
            return false;
        }
    }

    /**
     * The column order here sets the placeholder positions that bindChat fills. The caller owns
     * the returned statement and must close it.
     */
    public static SQLiteStatement compileChatInsert(final SQLiteDatabase db) {
        return db.compileStatement("INSERT OR REPLACE INTO CHATS(" +
                "ID, CORR_ID, NAME, CORR_TYPE, LAST_MESSAGE, " +
                "DATE_WRITE, IS_AUTHOR, IS_VIEWED, PAGE_INDEX, INSERTED, " +
                "IP, DATE_WRITE_SOURCE) values(?,?,?,?,?,?,?,?,?,?,?,?)");
    }

    /**
     * The column order here sets the 11 positions that bindMessage fills. Callers reuse the
     * statement for each row, so each execute runs with the values bound last.
     */
    public static SQLiteStatement compileMessageInsert(final SQLiteDatabase db) {
        return db.compileStatement("INSERT OR REPLACE into MESSAGES(ID, CORR_ID, MESSAGE, DATE_WRITE, " +
                "CORR_TYPE, IS_AUTHOR, IS_VIEWED, STATE, VIEWED_DATE, FILE_NAME, " +
                "IS_VISIBLE) values(?,?,?,?,?,?,?,?,?,?,?)");
    }

    /**
     * Removes every chat row. Unlike the other deletes, a failure returns false without logging.
     */
    public static boolean deleteAllChats(final _Application app) {
        try {
            final SQLiteDatabase db = app.getDbHelper().getWritableDatabase();
            db.execSQL("DELETE FROM CHATS");
            return true;
        } catch (final Throwable th) {
            return false;
        }
    }

    /**
     * Matches by the pair (CORR_ID, CORR_TYPE) and not by the ID column, so every row for that
     * correspondent and type is removed. corrId is appended as a number, and corrType is bound as
     * an argument.
     */
    public static boolean deleteChat(final _Application app,
                                     final Chat item) {
        try {
            final SQLiteDatabase db = app.getDbHelper().getWritableDatabase();

            final StringBuilder query = new StringBuilder(40);
            query.append("DELETE from CHATS WHERE ");
            query.append("CORR_ID=");
            query.append(item.corrId);
            query.append(" AND ");
            query.append("CORR_TYPE=?");

            db.execSQL(query.toString(), new Object[]{item.corrType});
            return true;
        } catch (final Throwable th) {
            Log.e("DbDataAccess", "deleteChat", th);
            return false;
        }
    }

    public static boolean deleteChats(final _Application app,
                                      final long[] ids,
                                      final String type) {
        try {
            // This is only the initial capacity; the StringBuilder grows if longer ids need more
            // room.
            final StringBuilder query = new StringBuilder(ids.length * 10 + 42);
            query.append("DELETE from CHATS WHERE ");
            query.append("CORR_ID in (");
            // Each id is followed by a comma, and the last comma is then replaced by the closing
            // parenthesis. For ids {5, 7} the SQL is DELETE from CHATS WHERE CORR_ID in (5,7) AND
            // CORR_TYPE=? with type bound.
            for (final long id : ids) {
                query.append(id);
                query.append(',');
            }
            query.setCharAt(query.length() - 1, ')');
            query.append(" AND ");
            query.append("CORR_TYPE");
            query.append("=?");

            final SQLiteDatabase db = app.getDbHelper().getWritableDatabase();
            db.execSQL(query.toString(), new Object[]{type});
            return true;
        } catch (final Throwable th) {
            Log.e("DbDataAccess", "deleteChats", th);
            return false;
        }
    }

    /**
     * Deletes by the local _id row id, which is the value insertMessage stores in msg.rowId and
     * getMessages reads back.
     */
    public static boolean deleteMessage(final _Application app,
                                        final long rowId) {
        try {
            final SQLiteDatabase db = app.getDbHelper().getWritableDatabase();
            db.execSQL("DELETE from MESSAGES where _id=" + Long.toString(rowId));

            return true;
        } catch (final Throwable th) {
            Log.e("DbDataAccess", "deleteMessage", th);
            return false;
        }
    }

    public static boolean deleteAllMessages(final _Application app) {
        try {
            final SQLiteDatabase db = app.getDbHelper().getWritableDatabase();
            db.execSQL("DELETE from MESSAGES");
            return true;
        } catch (final Throwable th) {
            Log.e("DbDataAccess", "deleteMessages", th);
            return false;
        }
    }

    /**
     * Deletes by the server ID column. Messages saved with id 0 have NULL there and are never
     * matched.
     */
    public static boolean deleteMessageById(final _Application app, final long id) {
        try {
            final SQLiteDatabase db = app.getDbHelper().getWritableDatabase();
            db.execSQL("DELETE from MESSAGES where id=" + Long.toString(id));

            return true;
        } catch (final Throwable th) {
            Log.e("DbDataAccess", "deleteMsg", th);
            return false;
        }
    }

    /**
     * Counts the messages in one STATE using DatabaseHelper.queryLong, with 0L given as its last
     * argument.
     */
    public static long countMessagesByState(final _Application app,
                                            final int state) {
        final SQLiteDatabase db = app.getDbHelper().getReadableDatabase();

        return DatabaseHelper.queryLong(db, "select count(*) from MESSAGES WHERE state=" + state, 0L);
    }

    /**
     * Writes one page of chats in one transaction. The database is opened and the transaction
     * begun before the try, so an exception at that point propagates instead of returning false.
     */
    public static boolean insertChats(final _Application app,
                                      final ArrayList<Chat> chats,
                                      final int pageIndex) {
        final SQLiteDatabase db = app.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        SQLiteStatement sqLiteStatement = null;

        try {
            sqLiteStatement = compileChatInsert(db);
            // Read once, so every chat in this batch gets the same INSERTED value.
            final long inserted = System.currentTimeMillis();
            for (final Chat chat : chats) {
                bindChat(sqLiteStatement, chat, inserted, pageIndex);
                sqLiteStatement.execute();
            }

            // Reached only after every row has executed. If a row throws, catch returns false,
            // finally still closes the statement and ends the transaction, and
            // setTransactionSuccessful is never called.
            db.setTransactionSuccessful();
        } catch (final Throwable th) {
            return false;
        } finally {
            if (null != sqLiteStatement) {
                sqLiteStatement.close();
            }

            ChatDatabase.endTransactionQuietly(db);
        }

        return true;
    }

    /**
     * Stores attachment rows under one chat. corr supplies CORR_ID and CORR_TYPE for every row,
     * and msgref.messageId links each row to a message. itemName and itemUrl must be non-null for
     * bindString.
     */
    public static boolean insertMessageRefs(final _Application app,
                                            final Chat corr,
                                            final ArrayList<Attachment> msgRefs) {
        final SQLiteDatabase db = app.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        SQLiteStatement sqLiteStatement = null;
        try {
            sqLiteStatement = db.compileStatement("INSERT OR REPLACE INTO MESSAGE_REFS(" +
                    "CORR_ID, CORR_TYPE, MESSAGE_ID, ITEM_NAME, ITEM_URL, " +
                    "ITEM_ID) values(?,?,?,?,?,?)");

            for (final Attachment msgref : msgRefs) {
                sqLiteStatement.bindLong(1, corr.corrId);
                sqLiteStatement.bindString(2, corr.corrType);
                sqLiteStatement.bindLong(3, msgref.messageId);
                sqLiteStatement.bindString(4, msgref.itemName);
                sqLiteStatement.bindString(5, msgref.itemUrl);
                sqLiteStatement.bindLong(6, msgref.itemId);

                // The new row id returned by executeInsert is not kept.
                sqLiteStatement.executeInsert();
            }

            db.setTransactionSuccessful();
        } catch (final Throwable th) {
            return false;
        } finally {
            if (null != sqLiteStatement) {
                sqLiteStatement.close();
            }
            ChatDatabase.endTransactionQuietly(db);
        }

        return true;
    }

    /**
     * Inserts a batch of messages for one chat, all with the same state. Unlike insertMessage, it
     * does not set msg.rowId, so these objects have no local row id for updateMessageState or
     * deleteMessage until they are reloaded through getMessages.
     */
    public static boolean insertMessages(final _Application app,
                                         final Chat corr,
                                         final ArrayList<Message> msgs,
                                         final int state) {
        final SQLiteDatabase db = app.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        SQLiteStatement sqLiteStatement = null;
        try {
            // One statement is compiled for all messages and closed in finally.
            sqLiteStatement = compileMessageInsert(db);
            for (final Message msg : msgs) {
                bindMessage(sqLiteStatement, msg, corr, state);
                sqLiteStatement.execute();
            }

            db.setTransactionSuccessful();
        } catch (final Throwable th) {
            return false;
        } finally {
            if (null != sqLiteStatement) {
                sqLiteStatement.close();
            }
            ChatDatabase.endTransactionQuietly(db);
        }

        return true;
    }

    /**
     * Single-message form of insertMessages that also keeps the new local row id in msg.rowId, the
     * key that updateMessageState and deleteMessage use later.
     */
    public static boolean insertMessage(final _Application app,
                                        final Chat corr,
                                        final Message msg,
                                        final int state) {
        final SQLiteDatabase db = app.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        SQLiteStatement sqLiteStatement = null;
        try {
            sqLiteStatement = compileMessageInsert(db);

            bindMessage(sqLiteStatement, msg, corr, state);
            msg.rowId = sqLiteStatement.executeInsert(); // return the row ID of the last row inserted, if this insert is successful. -1 otherwise

            db.setTransactionSuccessful();

        } catch (final Throwable th) {
            // Unlike the other writers, this one sends the failure to standard error instead of
            // Log.
            System.err.print(th.toString());
            return false;
        } finally {
            if (null != sqLiteStatement) {
                sqLiteStatement.close();
            }
            ChatDatabase.endTransactionQuietly(db);
        }

        return true;
    }

    /**
     * Queues a chat in CHATS_NEED_SET_VIEWED using a plain INSERT rather than INSERT OR REPLACE.
     * If the table rejects the row, execSQL throws, the error is logged and false is returned.
     */
    public static boolean insertNeedSetViewed(final _Application app,
                                              final Chat corr) {
        try {
            final StringBuilder sql = new StringBuilder(64);
            sql.append("INSERT INTO CHATS_NEED_SET_VIEWED(CORR_ID, CORR_TYPE) VALUES(");
            sql.append(corr.corrId);
            sql.append(',');
            sql.append('?');
            sql.append(')');

            final SQLiteDatabase db = app.getDbHelper().getWritableDatabase();
            db.execSQL(sql.toString(), new Object[]{corr.corrType});

            return true;
        } catch (final Throwable t) {
            Log.e("DbDataAccess", "insertIntoNeedSetViewed", t);
            return false;
        }
    }

    /**
     * Builds the SET list from the non-null fields and matches the chat by its ID column, which is
     * filled from chat.id. The flags are always written.
     */
    public static boolean modifyChat(final _Application app,
                                     final long chatId,
                                     final String lastMessage,
                                     final boolean isAuthor,
                                     final boolean isViewed,
                                     final Date date) {
        try {
            // For isAuthor true, isViewed false, date null, lastMessage "hi" and chatId 9, the SQL
            // is UPDATE CHATS SET IS_AUTHOR=1 ,IS_VIEWED=0 ,LAST_MESSAGE=? WHERE ID=9, with "hi"
            // bound.
            final StringBuilder query = new StringBuilder(80);
            query.append("UPDATE CHATS SET ");
            query.append("IS_AUTHOR=");
            query.append(isAuthor ? '1' : '0');

            query.append(" ,");
            query.append("IS_VIEWED=");
            query.append(isViewed ? '1' : '0');

            // A non-null date is written twice: as epoch millis in DATE_WRITE, and as text in
            // DATE_WRITE_SOURCE, which getChat reads back into dateText.
            if (null != date) {
                query.append(" ,");
                query.append("DATE_WRITE=");
                query.append(date.getTime());
            }

            if (null != date) {
                query.append(" ,");
                query.append("DATE_WRITE_SOURCE=");
                query.append('\'');
                // The formatted text is placed between single quotes as a string literal.
                query.append(DateFormats.dateFormat.format(date));
                query.append('\'');
            }

            // the message text is bound as an argument so quotes in it cannot break the statement
            Object[] bindArgs = new Object[0];
            // A null or empty lastMessage leaves LAST_MESSAGE unchanged, and bindArgs stays empty.
            if (null != lastMessage && 0 != lastMessage.length()) {
                query.append(" ,");
                query.append("LAST_MESSAGE=?");
                bindArgs = new Object[]{lastMessage};
            }

            query.append(" WHERE ");
            query.append("ID=");
            query.append(chatId);

            final SQLiteDatabase db = app.getDbHelper().getWritableDatabase();
            db.execSQL(query.toString(), bindArgs);
            return true;
        } catch (final Throwable th) {
            Log.e("DbDataAccess", "modifyChat", th);
            return false;
        }
    }

    /**
     * Returns the first chat with this (CORR_ID, CORR_TYPE), or null if there is none. The cursor
     * is closed before returning.
     */
    public static Chat getChat(final _Application app,
                               final long corrId,
                               final String corrType) {
        Chat ret = null;
        final SQLiteDatabase db = app.getDbHelper().getReadableDatabase();
        final StringBuilder sql = new StringBuilder(80);
        // Column 0 (_id) is selected but never read; indexes 1 to 8 match bindChat's positions,
        // and IP and DATE_WRITE_SOURCE (bound at 11 and 12) are read at 9 and 10.
        sql.append("SELECT _id, ID, CORR_ID, NAME, CORR_TYPE, LAST_MESSAGE, DATE_WRITE, IS_AUTHOR, IS_VIEWED, IP, DATE_WRITE_SOURCE ");
        sql.append("FROM CHATS WHERE CORR_ID=");
        sql.append(corrId);
        sql.append(" AND CORR_TYPE = ?");
        sql.append(" LIMIT 1");

        final Cursor cursor = db.rawQuery(sql.toString(), new String[]{corrType});
        // The count check is redundant with moveToNext: with no rows moveToNext returns false and
        // ret stays null.
        if (0 != cursor.getCount()) {
            if (cursor.moveToNext()) {
                ret = new Chat();

                ret.id = cursor.getLong(1);
                ret.corrId = cursor.getLong(2);
                ret.name = cursor.getString(3);
                ret.corrType = cursor.getString(4);
                ret.lastMessage = cursor.getString(5);
                // A NULL DATE_WRITE becomes a null date, which is passed to setDate unchanged.
                ret.setDate(cursor.isNull(6) ? null : new Date(cursor.getLong(6)));
                // Only the value 1 counts as true, matching the 1 or 0 that bindChat writes.
                ret.isAuthor = (1L == cursor.getLong(7));
                ret.isViewed = (1L == cursor.getLong(8));
                ret.ip = cursor.isNull(9) ? null : cursor.getString(9);
                ret.dateText = cursor.isNull(10) ? null : cursor.getString(10);
            }
        }

        cursor.close();

        return ret;
    }

    /**
     * Reads one page of chats, newest DATE_WRITE first, with at most pageSize rows. pageIndex must
     * equal the value given to insertChats for that page. Returns null, not an empty list, when
     * the page has no rows.
     */
    public static ArrayList<Chat> getChats(final _Application app,
                                           final int pageIndex,
                                           final int pageSize) {
        ArrayList<Chat> ret = null;

        final SQLiteDatabase db = app.getDbHelper().getReadableDatabase();
        final StringBuilder sql = new StringBuilder(80);
        sql.append("SELECT _id, ID, CORR_ID, NAME, CORR_TYPE, LAST_MESSAGE, DATE_WRITE, IS_AUTHOR, IS_VIEWED, IP, DATE_WRITE_SOURCE ");
        sql.append("FROM CHATS WHERE PAGE_INDEX=");
        sql.append(pageIndex);
        sql.append(" ORDER BY DATE_WRITE DESC");
        sql.append(" LIMIT ");
        sql.append(pageSize);

        final Cursor cursor = db.rawQuery(sql.toString(), null);
        final int count = cursor.getCount();
        if (0 != count) {
            // Sized from getCount, so the list never has to grow.
            ret = new ArrayList<>(count);

            while (cursor.moveToNext()) {
                final Chat chat = new Chat();

                chat.id = cursor.getLong(1);
                chat.corrId = cursor.getLong(2);
                chat.name = cursor.getString(3);
                chat.corrType = cursor.getString(4);
                chat.lastMessage = cursor.getString(5);
                chat.setDate(cursor.isNull(6) ? null : new Date(cursor.getLong(6)));
                chat.isAuthor = (1L == cursor.getLong(7));
                chat.isViewed = (1L == cursor.getLong(8));
                chat.ip = cursor.isNull(9) ? null : cursor.getString(9);
                chat.dateText = cursor.isNull(10) ? null : cursor.getString(10);

                ret.add(chat);
            }
        }

        cursor.close();

        return ret;
    }

    /**
     * Loads the newest pageSize messages of one chat. For example, with pageSize 3 and stored
     * dates 10, 20, 30, 40, the query yields 40, 30, 20 and the returned list is 20, 30, 40.
     * Returns null when the chat has no messages.
     */
    public static ArrayList<Message> getMessages(final _Application app,
                                                 final Chat corr,
                                                 final int pageSize) {
        final SQLiteDatabase db = app.getDbHelper().getReadableDatabase();
        final StringBuilder sql = new StringBuilder(80);
        sql.append("SELECT _id, ID, MESSAGE, DATE_WRITE, IS_AUTHOR, IS_VIEWED, STATE, VIEWED_DATE, FILE_NAME, IS_VISIBLE");
        sql.append(" FROM MESSAGES");
        sql.append(" WHERE CORR_ID=");
        sql.append(corr.corrId);
        sql.append(" AND CORR_TYPE=?");
        sql.append(" ORDER BY DATE_WRITE DESC");
        sql.append(" LIMIT ");
        sql.append(pageSize);

        ArrayList<Message> ret = null;
        final Cursor cursor = db.rawQuery(sql.toString(), new String[]{corr.corrType});
        final int count = cursor.getCount();

        if (0 != count) {
            ret = new ArrayList<>(count);
            // walk backwards so the list is ordered oldest first
            cursor.moveToLast();
            do {
                final Message msg = new Message();
                // rowId is the local _id that updateMessageState and deleteMessage take.
                msg.rowId = cursor.getLong(0);
                msg.id = cursor.getLong(1);
                // CORR_ID and CORR_TYPE are not selected. They are copied from corr, which the
                // WHERE clause has already matched.
                msg.corrId = corr.corrId;
                msg.corrType = corr.corrType;
                msg.text = cursor.getString(2);
                msg.date = new Date(cursor.getLong(3));
                msg.own = (1L == cursor.getLong(4));
                msg.read = (1L == cursor.getLong(5));
                msg.kind = cursor.getInt(6);
                msg.readDate = cursor.isNull(7) ? null : new Date(cursor.getLong(7));
                msg.fileName = cursor.getString(8);
                //noinspection SimplifiableIfStatement
                if (cursor.isNull(9)) // NULL is treated as visible
                    msg.isVisible = true;
                else
                    msg.isVisible = (1L == cursor.getLong(9));

                ret.add(msg);
            } while (cursor.moveToPrevious());
        }

        cursor.close();

        return ret;
    }

    /**
     * With a null corr there is no WHERE clause and no selection arguments, so attachments of
     * every chat are returned; otherwise only that chat's rows are returned. Rows are ordered by
     * MESSAGE_ID, and null is returned when there are none.
     */
    public static ArrayList<Attachment> getMessageRefs(final _Application app,
                                                       final Chat corr) {
        ArrayList<Attachment> ret = null;

        final SQLiteDatabase db = app.getDbHelper().getReadableDatabase();
        final StringBuilder sql = new StringBuilder(80);
        sql.append("SELECT MESSAGE_ID, ITEM_NAME, ITEM_URL, ITEM_ID");
        sql.append(" FROM MESSAGE_REFS");
        String[] selectionArgs = null;
        if (null != corr) {
            sql.append(" WHERE CORR_ID=");
            sql.append(corr.corrId);
            sql.append(" AND CORR_TYPE=?");
            selectionArgs = new String[]{corr.corrType};
        }

        sql.append(" ORDER BY MESSAGE_ID");
        final Cursor cursor = db.rawQuery(sql.toString(), selectionArgs);
        final int count = cursor.getCount();
        if (0 != count) {
            ret = new ArrayList<>(count);

            while (cursor.moveToNext()) {
                final Attachment msgref = new Attachment();
                msgref.messageId = cursor.getLong(0);
                msgref.itemName = cursor.getString(1);
                msgref.itemUrl = cursor.getString(2);
                msgref.itemId = cursor.getLong(3);

                ret.add(msgref);
            }
        }

        cursor.close();

        return ret;
    }

    /**
     * Loads every message in one state across all chats, oldest first. Only _id, text, CORR_TYPE,
     * CORR_ID, file name and visibility are set; id, date, the flags and kind are not read.
     */
    public static ArrayList<Message> getMessagesByState(final _Application app,
                                                        final int state) {
        final SQLiteDatabase db = app.getDbHelper().getReadableDatabase();
        final StringBuilder sql = new StringBuilder(80);
        sql.append("SELECT _id, MESSAGE, CORR_TYPE, CORR_ID, FILE_NAME, IS_VISIBLE");
        sql.append(" FROM MESSAGES");
        sql.append(" WHERE STATE=");
        sql.append(state);
        sql.append(" ORDER BY DATE_WRITE"); // Sort by DATE_WRITE ASC

        ArrayList<Message> ret = null;
        final Cursor cursor = db.rawQuery(sql.toString(), null);
        final int count = cursor.getCount();

        if (0 != count) {
            ret = new ArrayList<>(count);
            while (cursor.moveToNext()) {
                final Message msg = new Message();
                msg.rowId = cursor.getLong(0);
                msg.text = cursor.getString(1);
                msg.corrType = cursor.getString(2);
                msg.corrId = cursor.getLong(3);
                msg.fileName = cursor.getString(4);
                //noinspection SimplifiableIfStatement
                if (cursor.isNull(5)) // NULL is treated as visible
                    msg.isVisible = true;
                else
                    msg.isVisible = (1L == cursor.getLong(5));

                ret.add(msg);
            }
        }

        cursor.close();

        return ret;
    }

    public static boolean markChatsViewed(final _Application app,
                                          final ArrayList<Chat> chats) {
        // A null list returns false, and an empty list returns true, without opening the database.
        if (null == chats) {
            return false;
        }

        if (chats.isEmpty()) {
            return true;
        }

        final SQLiteDatabase db = app.getDbHelper().getWritableDatabase();
        SQLiteStatement sqLiteStatement = null;

        db.beginTransaction();
        try {
            // update chats
            {
                sqLiteStatement = db.compileStatement("UPDATE CHATS SET IS_VIEWED=1 WHERE ID=?");

                for (final Chat chat : chats) {
                    // Chats are matched by ID, which bindChat fills from chat.id.
                    sqLiteStatement.bindLong(1, chat.id);
                    sqLiteStatement.execute();

                    // The in-memory flag is set right after each row. If a later row throws, the
                    // chats already handled keep isViewed true even though the transaction is not
                    // marked successful.
                    chat.isViewed = true;
                }
            }

            db.setTransactionSuccessful();
        } catch (final Throwable th) {
            return false;
        } finally {
            if (null != sqLiteStatement) {
                sqLiteStatement.close();
            }

            ChatDatabase.endTransactionQuietly(db);
        }

        return true;
    }

    /**
     * Updates one message found by its local row id. It sets STATE and the server ID, and also
     * DATE_WRITE when date is non-null and FILE_NAME when fileName is non-empty. SQLite column
     * names ignore case, so _ID matches the _id column used elsewhere.
     */
    public static boolean updateMessageState(final _Application app,
                                             final int state,
                                             final long id,
                                             final Date date,
                                             final String fileName,
                                             final long rowid) {
        try {
            // For state 2, id 55, date null, fileName null and rowid 7, the SQL is UPDATE MESSAGES
            // SET STATE=2 ,ID=55 WHERE _ID=7 with no bound arguments.
            final StringBuilder query = new StringBuilder(64);
            query.append("UPDATE MESSAGES SET ");
            query.append("STATE=");
            query.append(state);

            query.append(" ,");
            query.append("ID=");
            query.append(id);

            if (null != date) {
                query.append(" ,");
                query.append("DATE_WRITE=");
                query.append(date.getTime());
            }

            // the file name is bound as an argument so quotes in it cannot break the statement
            Object[] bindArgs = new Object[0];
            if (null != fileName && 0 != fileName.length()) {
                query.append(" ,");
                query.append("FILE_NAME=?");
                bindArgs = new Object[]{fileName};
            }

            query.append(" WHERE ");
            query.append("_ID=");
            query.append(rowid);

            final SQLiteDatabase db = app.getDbHelper().getWritableDatabase();
            db.execSQL(query.toString(), bindArgs);
            return true;
        } catch (final Throwable th) {
            Log.e("DbDataAccess", "updateMessageState", th);
            return false;
        }
    }

    /**
     * Writes the viewed flag and viewed date of one message, matched by CORR_TYPE and its server
     * ID. Any failure returns false without logging.
     */
    public static boolean markMessageViewed(final _Application app,
                                            final Message msg,
                                            final Date viewedDate,
                                            final Chat corr) {
        try {
            final StringBuilder sql = new StringBuilder(64);

            sql.append("UPDATE MESSAGES set ");
            sql.append("IS_VIEWED=");
            // The viewed flag comes from msg itself, so the caller must set msg.read first.
            sql.append(msg.read ? '1' : '0');

            sql.append(", ");
            sql.append("VIEWED_DATE=");
            // A null viewedDate sets VIEWED_DATE to NULL.
            if (null == viewedDate) {
                sql.append(" NULL"); // The SQL NULL (Null) value
            } else {
                sql.append(viewedDate.getTime());
            }

            sql.append(" WHERE ");
            sql.append("CORR_TYPE=?");
            // With a null corr, an empty string is bound for CORR_TYPE instead of a chat's type.
            final String corrType = (null != corr) ? corr.corrType : "";

            sql.append(" AND ");
            sql.append("ID=");
            // msg.id is the server id. A message saved with id 0 has NULL in ID and matches no row
            // here.
            sql.append(msg.id);

            final SQLiteDatabase db = app.getDbHelper().getWritableDatabase();
            db.execSQL(sql.toString(), new Object[]{corrType});

            return true;
        } catch (final Throwable t) {
            return false;
        }
    }
}
