/*
 * Stand-in for the app store's billing service (prices and purchases), which can't be had here.
 * It knows no price and answers every purchase as not paid; only a test's own call to setPrice or
 * setPaid changes that.
 */
package appstore.billing;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class Billing {

	/** Told the outcome of a purchase: the store's receipt (JSON), or null when not paid. */
	public interface PurchaseListener {
		void onPurchaseFinished(String sku, String receipt);
	}

	private static final Map<String, String> prices = new HashMap<>();
	private static boolean paid;

	private Billing() {
	}

	/** The store's price for a product or subscription id, or "" when the store has none. */
	public static String getPrice(String sku) {
		String price = prices.get(sku);
		return price == null ? "" : price;
	}

	public static void purchase(String sku, PurchaseListener listener) {
		String receipt = null;
		if (paid) {
			try {
				receipt = new JSONObject().put("productId", sku)
						.put("purchaseToken", UUID.randomUUID().toString())
						.put("purchaseTime", System.currentTimeMillis()).toString();
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		listener.onPurchaseFinished(sku, receipt);
	}

	/** For tests only. */
	public static void setPrice(String sku, String price) {
		prices.put(sku, price);
	}

	/** For tests only. */
	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}
}
