package unnamed;

import org.json.JSONObject;

/**
 * The usual RequestCallback: the reply is a JSON object.
 */
public class ApiParams implements RequestCallback {
    @Override
    public Object onResponse(String reply) throws Exception {
        // A reply that is not a JSON object throws; request() turns that into an ApiException with
        // code 2.
        return new JSONObject(reply);
    }
}
