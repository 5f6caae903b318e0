// Stand-in for China Mobile's MM billing SDK: nothing is billed. order answers unpaid (UNPAID) unless a
// test's own call to answer() has set another code; the pay codes asked for are kept in ordered.
package mm.purchasesdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Purchase {
	public static final int UNPAID = 400;
	public static final List<String> ordered = new ArrayList<>();
	private static final Purchase instance = new Purchase();
	private static int answer = UNPAID;

	public static Purchase getInstance() {
		return instance;
	}

	/** For tests only: the code that the following orders finish with. */
	public static void answer(int code) {
		answer = code;
	}

	public static String getReason(int code) {
		return "MM stand-in code " + code;
	}

	public void setAppInfo(String appId, String appKey, int skinId) {
	}

	/**
	 * This stub's init is empty and never calls listener.onInitFinish, unlike the MM SDK, which
	 * reports the end of its setup there.
	 */
	public void init(Context context, OnPurchaseListener listener) {
	}

	public void order(Context context, String payCode, OnPurchaseListener listener) {
		ordered.add(payCode);
		HashMap map = new HashMap();
		if (answer != UNPAID) {
			map.put("Paycode", payCode);
		}
		listener.onBillingFinish(answer, map);
	}
}
