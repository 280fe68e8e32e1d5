/*
 * Sends a purchase-by-code request and, for a purchase that is not an agent invoice, chains a GET
 * for the product content. The anonymous ApiRequest overrides request: it first tries to obtain a
 * token, then runs the base request. It packs the purchase response at index 0 of a two-slot array
 * and the product content, if any, at index 1.
 */
package unnamed;

import android.text.TextUtils;

import org.json.JSONObject;

import ru.pritelin._Application;

public class PurchaseRequester {
    /**
     * Покупка по коду; если счет не агентский, дополнительно запрашивается содержимое продукта.
     */
    public static void requestPurchase(final _Application app, ChatCallback callback, Object tag, final String code, int requestId) {
        final ApiRequest req = new ApiRequest(callback, requestId) {
            @Override
            public Object request(_Application application, String path, String method, BodyWriter bodyWriter, RequestCallback callback, int stage, Object... args) {
                ensureReady();
                Object purchaseResult = super.request(application, path, method, bodyWriter, callback, stage, args);
                // A null first response ends the call with null, so the second request is never
                // made.
                if (purchaseResult == null) return null;
                Object[] result = null;
                if (purchaseResult != null) {
                    result = new Object[2];
                    result[0] = purchaseResult;
                }

                JSONObject jsonPurchase;
                if (result != null && result[0] instanceof JSONObject && (jsonPurchase = ((JSONObject) result[0]).optJSONObject("purchase")) != null) {
                    boolean agentInvoice = jsonPurchase.optBoolean("agent_invoice");
                    if (!agentInvoice) {
                        // Если счет не связан с агентами, то получаем содержимое продукта.
                        args[1] = "GetProductContent";
                        args[2] = new ApiParams();
                        args[3] = jsonPurchase.optString("id");
                        // The second request goes through the same base request with the rewritten
                        // args and a URL built from them. A null or non-JSON reply leaves
                        // result[1] null.
                        Object tmpResult = super.request(application, buildUrl(args), "GET", null, callback, stage, args);
                        if (tmpResult != null && tmpResult instanceof JSONObject) {
                            result[1] = tmpResult;
                        }
                    }
                }
                return result;
            }

            /*
             * Если токен приложения пуст, до трех раз пытается получить значение.
             */
            public final void ensureReady() {
                if (!TextUtils.isEmpty(app.getToken()))
                    return;

                // Makes up to three fetchIp calls with attempt index 0 to 2 and stops at the first
                // non-empty reply. The token is not checked again afterwards.
                for (int i = 0; i < 3; i++) {
                    String myIp = RequestUtils.fetchIp(app, i);
                    if (myIp != null && myIp.length() > 0)
                        break; // We've got the answer.
                }
            }
        };
        req.withArg(tag).execute(app, "purchaseforcode/v2", new ApiParams(), code);
    }
}
