/*
 * Fetches the online status, the typing status, or both for one chat in the background, with the
 * choice fixed at construction. Each enabled fetch sends its own GET request to the named endpoint
 * with the chat's corrType and corrId, and both responses come back together in one two-slot
 * array. params[0] must be the _Application, since it is cast before use.
 */
package unnamed;

import ru.pritelin._Application;

public class ChatStatusTask extends ApiRequest {
    public final Chat chat;
    public final boolean fetchTypingStatus;
    public final boolean fetchOnlineStatus;

    public ChatStatusTask(ChatCallback callback, Chat chat, boolean fetchOnline, boolean fetchTyping, int id) {
        super(callback, id);
        this.chat = chat;
        this.fetchTypingStatus = fetchTyping;
        this.fetchOnlineStatus = fetchOnline;
    }

    // Index 0 holds the online status response, index 1 the typing status response.
    @Override 
    public Object runInBackground(Object... params) {
        Object response;
        Object[] rsp = new Object[2];
        if (this.fetchOnlineStatus) {
            // The argument order is app, endpoint name, ApiParams, corrType, corrId. The same
            // array goes to buildUrl and to request, and the ApiParams is also cast to
            // RequestCallback for request.
            Object[] onlineArgs = new Object[5];
            onlineArgs[0] = params[0];
            onlineArgs[1] = "getonlinestatus";
            onlineArgs[2] = new ApiParams();
            onlineArgs[3] = chat.corrType;
            onlineArgs[4] = chat.corrId;
            response = request((_Application)onlineArgs[0], buildUrl(onlineArgs), "GET", null, (RequestCallback)onlineArgs[2], 0, onlineArgs);
        } else {
            // A skipped fetch leaves null in its slot.
            response = null;
        }
        rsp[0] = response;
        if (this.fetchTypingStatus) {
            Object[] typingArgs = new Object[5];
            typingArgs[0] = params[0];
            typingArgs[1] = "typingstatus";
            typingArgs[2] = new ApiParams();
            typingArgs[3] = chat.corrType;
            typingArgs[4] = chat.corrId;
            response = request((_Application)typingArgs[0], buildUrl(typingArgs), "GET", null, (RequestCallback)typingArgs[2], 0, typingArgs);
        } else {
            response = null;
        }
        rsp[1] = response;
        return rsp;
    }
}
