package com.welriria.androidsdk.pay;

/**
 * A product of the game's shop, as listed in res/raw/products.txt. The Google Play pay screen
 * replaces the price amount and currency with those the store gives.
 */
public class ProductBean {
	private final String productId;
	private final String description;
	private final String price;
	private String price_amount_micros;
	private String price_currency_code;
	private final String gold;

	public ProductBean(String productId, String description, String price, String price_amount_micros,
			String price_currency_code, String gold) {
		this.productId = productId;
		this.description = description;
		this.price = price;
		this.price_amount_micros = price_amount_micros;
		this.price_currency_code = price_currency_code;
		this.gold = gold;
	}

	public String getProductId() {
		return productId;
	}

	public String getDescription() {
		return description;
	}

	public String getPrice() {
		return price;
	}

	public String getPrice_amount_micros() {
		return price_amount_micros;
	}

	public void setPrice_amount_micros(String price_amount_micros) {
		this.price_amount_micros = price_amount_micros;
	}

	public String getPrice_currency_code() {
		return price_currency_code;
	}

	public void setPrice_currency_code(String price_currency_code) {
		this.price_currency_code = price_currency_code;
	}

	public String getGold() {
		return gold;
	}
}
