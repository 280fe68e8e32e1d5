package unnamed;

import org.json.JSONObject;

import ru.pritelin._Application;

/**
 * Logs in: POSTs LoginHelper's login body to its URL. The reply goes to onResult whatever its retval (the callers
 * read retval and desc); a network failure gives onError with code 1.
 */
public class LoginTask extends ApiRequest {

    public LoginTask(ChatCallback cb, int id) {
        super(cb, id);
    }

    public LoginTask withArgs(Object tag) {
        withArg(tag);
        return this;
    }

    /** params = {_Application app, String login, String passwordHash, Object secret or v2 flag} */
    @Override
    public Object runInBackground(Object... params) throws Throwable {
        _Application app = (_Application) params[0];
        // params[3] is either the v2 flag or a secret; any non-null secret means v2.
        boolean v2 = params[3] instanceof Boolean ? (Boolean) params[3] : params[3] != null;
        LoginHelper.LoginRequest req = LoginHelper.buildLoginRequest(app, (String) params[1], (String) params[2], v2);
        JSONObject reply = (JSONObject) request(app, req.url, "POST", new RequestBodyWriter(req.body), new ApiParams(), 0, params);
        // A reply with no retval reads as -1002, so it is handled as a failure.
        if (0 == reply.optInt("retval", -1002)) {
            LoginHelper.handleLoginResponse(app, req, reply, true);
        } else {
            LoginHelper.handleLoginError(app, reply);
        }
        return reply;
    }
}
