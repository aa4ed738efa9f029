package com.welriria.androidsdk.platform.pay;

import com.welriria.androidsdk.pay.ProductBean;

/**
 * A product bought with platform points: its price amount is the points it costs.
 */
public class PlatformProductBean extends ProductBean {
	private final String title;

	public PlatformProductBean(String productId, String title, String description, String price,
			String price_amount_micros, String price_currency_code, String gold) {
		super(productId, description, price, price_amount_micros, price_currency_code, gold);
		this.title = title;
	}

	public String getTile() {
		return title;
	}
}
