package com.misarel.gsp.android.payment.channel.googleiab;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What an inventory query found: the purchases the user owns and the SKU details asked for.
 */
public class Inventory {
	/**
	 * Both maps are keyed by SKU and keep insertion order. A later entry for the same SKU replaces
	 * the earlier one.
	 */
	private final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
	private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

	void addSkuDetails(SkuDetails details) {
		mSkuMap.put(details.getSku(), details);
	}

	void addPurchase(Purchase purchase) {
		mPurchaseMap.put(purchase.getSku(), purchase);
	}

	/**
	 * Returns a new list, so callers cannot change the inventory through it.
	 */
	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchaseMap.values());
	}

	public List<SkuDetails> getAllSkuDetailList() {
		return new ArrayList<SkuDetails>(mSkuMap.values());
	}
}
