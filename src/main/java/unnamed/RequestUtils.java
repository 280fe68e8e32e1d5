package unnamed;

import org.json.JSONObject;

import ru.pritelin._Application;

public class RequestUtils {
    /**
     * Asks the server for the client's address ("myip"); returns null when that fails. Runs on the calling
     * (background) thread.
     */
    public static String fetchIp(_Application app, int attempt) {
        try {
            // A reply that isn't a JSONObject throws ClassCastException, which lands in the catch
            // below.
            JSONObject reply = (JSONObject) new ApiRequest(null, 0).get(app, "myip", new ApiParams());
            // null, not "", when the reply has no "ip".
            return reply.optString("ip", null);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
