package unnamed;

import android.content.SharedPreferences;

import org.json.JSONObject;

import ru.pritelin.R;
import ru.pritelin._Application;

public class LoginHelper
{
	public static final class LoginRequest
	{
		public String url;
		public String body;
		public String login;
		public String passwordHash;
		public int loginType;
	}

	public static LoginRequest buildLoginRequest(_Application app, String login, String password, boolean v2)
	{
		LoginRequest req = new LoginRequest();

		StringBuilder jsonStr = new StringBuilder(90);
		jsonStr.append("{\"login\":");
		jsonStr.append(JSONObject.quote(login));

		req.loginType = 0;
		req.login = login;
		req.passwordHash = password;

		SharedPreferences prefs = AppPrefs.getPrefs(app);
		String smsCode = prefs.getString("", null);
		String masterCode = prefs.getString("", null);

		// Mask the device id bytes before encoding them
		byte[] bytes = DeviceIds.get(app).getBytes();
		int seed = 0x45;
		for (int i = 0, c = bytes.length; i < c; ++i)
			bytes[i] ^= (byte) seed;
		final String deviceIdHash = StringHasher.encodeBytes(bytes, true);

		if (null != masterCode && 0 != masterCode.length())
		{
			req.loginType = 2;
			String master = StringTransformer.decode(masterCode, 11);
			StringBuilder builder = new StringBuilder(120);
			builder.append(password.toUpperCase());
			builder.append('|');
			builder.append(master);
			password = StringHasher.hash(builder.toString());

			jsonStr.append(",\"deviceIdHash\":\"");
			jsonStr.append(deviceIdHash);
			jsonStr.append('"');

			jsonStr.append(",\"phone\":\"");
			jsonStr.append(prefs.getString("", ""));
			jsonStr.append('"');
		}
		else if (null != smsCode && 0 != smsCode.length())
		{
			req.loginType = 1;

			jsonStr.append(",\"code\":\"");
			jsonStr.append(smsCode);
			jsonStr.append('"');

			jsonStr.append(",\"phone\":\"");
			jsonStr.append(prefs.getString("", ""));
			jsonStr.append('"');

			jsonStr.append(",\"deviceIdHash\":\"");
			jsonStr.append(deviceIdHash);
			jsonStr.append('"');
		}

		jsonStr.append(",\"passwordHash\":\"");
		jsonStr.append(password);
		jsonStr.append('"');
		jsonStr.append('}');

		req.url = getLoginUrl(req.loginType, v2);
		req.body = jsonStr.toString();

		return req;
	}

	public static String handleLoginResponse(_Application app, LoginRequest req,
			JSONObject response, boolean hashesSaved)
	{
		String sessionId = response.optString("sessionID", "");
		if (null != sessionId && 0 != sessionId.length())
			app.setSessionId(sessionId);

		if (hashesSaved)
		{
			app.setLogin(req.login);
			app.setPasswordHash(req.passwordHash);
		}

		if (1 == req.loginType)
		{
			String masterCode = response.optString("masterCode", null);
			if (null != masterCode && 0 != masterCode.length())
			{
				SharedPreferences prefs = AppPrefs.getPrefs(app);
				AppPrefs.saveString(prefs, "", StringTransformer.encode(masterCode, 11));
				AppPrefs.removeKey(prefs, "");
			}
		}

		return sessionId;
	}

	public static void handleLoginError(_Application app, JSONObject response)
	{
		if (null != response && -4 == response.optInt("retval", 0))
		{
			SharedPreferences prefs = AppPrefs.getPrefs(app);
			AppPrefs.removeKey(prefs, "");
			AppPrefs.removeKey(prefs, "");

			String des = response.optString("desc");
			if (null == des || 0 == des.length())
				des = app.getString(R.string.lbl_login_error);
			try
			{
				response.putOpt("desc", des);
			}
			catch (Throwable t) { }
		}
	}

	public static String getLoginUrl(int loginType, boolean v2)
	{
		if (1 == loginType)
		{
			return v2 ? "https://api.storefront.example/api/v2/loginsms" : "https://api.storefront.example/api/loginsms";
		}
		else if (2 == loginType)
		{
			return v2 ? "https://api.storefront.example/api/v2/loginmobile" : "https://api.storefront.example/api/loginmobile";
		}
		else
		{
			return "https://api.storefront.example/api/login";
		}
	}
}
