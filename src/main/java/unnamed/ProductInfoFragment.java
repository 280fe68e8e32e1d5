/*
 * Shows a product's name, price with currency, description and link from a server reply.
 * newInstance keeps the whole reply as a string argument, and getProduct parses it again on each
 * call, so the view can be rebuilt from the arguments alone after recreation.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;

import ru.pritelin.R;

/**
 * A product as the "productinfo" reply describes it: productinfo {name, price, currency, info, url}.
 */
public class ProductInfoFragment extends BaseFragment2 {

    public static ProductInfoFragment newInstance(JSONObject reply) {
        ProductInfoFragment f = new ProductInfoFragment();
        Bundle args = new Bundle();
        // String.valueOf turns a null reply into "null", which fails to parse later and yields an
        // empty product.
        args.putString("reply", String.valueOf(reply));
        f.setArguments(args);
        return f;
    }

    public final JSONObject getProduct() {
        try {
            JSONObject product = new JSONObject(requireArguments().getString("reply", "{}")).optJSONObject("productinfo");
            // A missing "productinfo" object or unparsable text gives an empty object, so every
            // field below shows "".
            return (product != null) ? product : new JSONObject();
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    @Override
    public CharSequence getTitle() {
        return getText(R.string.chat_product_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_fragment_product_info, container, false);
        JSONObject product = getProduct();
        ((TextView) view.findViewById(R.id.chat_product_name)).setText(product.optString("name"));
        String price = product.optString("price");
        // The currency is added only when a price exists: "12.50" and "EUR" give "12.50 EUR",
        // while an empty price shows nothing.
        if (price.length() != 0) price += " " + product.optString("currency");
        ((TextView) view.findViewById(R.id.chat_product_price)).setText(price);
        ((TextView) view.findViewById(R.id.chat_product_info)).setText(product.optString("info"));
        ((TextView) view.findViewById(R.id.chat_product_url)).setText(product.optString("url"));
        return view;
    }
}
