package unnamed;

import org.json.JSONObject;

/**
 * The chat screen behind an invoice screen; it takes the invoice data loaded there.
 */
public interface ChatSource {
    /**
     * Called with the invoice and its product as the invoice screen loaded them.
     */
    void onInvoiceUpdated(JSONObject invoice, JSONObject product);
}
