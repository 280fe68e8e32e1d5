/*
 * Holds one chat list entry: the correspondent, the last message and its time, and flags for
 * authorship, viewing and group chats. The date is parsed from dateText on first access and
 * cached, next to cached display text for the date and title.
 */
package unnamed;

import java.util.Date;

public class Chat{
    public String corrType;
    public long corrId;
    public String name;
    public String lastMessage;
    public String ip;
    public String dateText;
    public Date date;
    public long id;
    public boolean isAuthor;
    public boolean isViewed;
    public boolean isGroup;
    public CharSequence cachedDateText;
    public CharSequence cachedTitle;

    @Override 
    public String toString() {
        return "Chat{corrID=" + this.corrId + ", name='" + this.name + "', corrType='" + this.corrType + "'}";
    }

    public Date getDate() {
        if (this.date == null) {
            this.date = DateFormats.parse(this.dateText);
        }
        return this.date;
    }

    public void setDate(Date date) {
        this.date = date;
        // Drops the cached date text so it is rebuilt for the new date.
        this.cachedDateText = null;
    }
}
