package com.example.android.trivialdrivesample.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The purchases the user owns, by SKU. */
public class Inventory {
	Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

	public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }
	public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
	public List<Purchase> getAllPurchases() { return new ArrayList<Purchase>(mPurchaseMap.values()); }

	/** Drops a purchase from this inventory only (e.g. after consuming it); the service is not told. */
	public void erasePurchase(String sku) { mPurchaseMap.remove(sku); }

	void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
