/*
 * Holds one order line (item code, item name, unit price, quantity and subtotal) as a serializable
 * bean that GrandOrderDetail keeps in its list. The constructor and setters store values exactly
 * as given, with no check that the subtotal matches quantity times unit price.
 */
package jp.telvadex.tracking.android.entity;

import java.io.Serializable;

public class GrandOrderLine implements Serializable {
	
	/**
	 * Serial ID
	 */
	private static final long serialVersionUID = 1L;
	
	private String	itemCode;
	private String	itemName;
	private double	unitPrice;
	private int		quantity;
	/**
	 * Stored rather than computed. GrandOrderDetail's four-argument add fills it as quantity ×
	 * unit price, e.g. 3 × 120.0 = 360.0, and getTotalPrice sums this field across lines.
	 */
	private double	subtotal;
	
	/**
	 * Leaves both strings null and the numbers zero. Set itemName before the line reaches
	 * GrandOrderDetail.getParameterValeu, which calls contains on it.
	 */
	public GrandOrderLine() {
	}
	
	public GrandOrderLine(String itemCode, String itemName, double unitPrice, int quantity, double subtotal) {
		this.itemCode	= itemCode;
		this.itemName	= itemName;
		this.unitPrice	= unitPrice;
		this.quantity	= quantity;
		this.subtotal	= subtotal;
	}
	
	/**
	 * @return 商品コード
	 */
	public final String getItemCode() {
		return itemCode;
	}
	
	/**
	 * @param itemCode 商品コード
	 */
	public final void setItemCode(String itemCode) {
		this.itemCode = itemCode;
	}
	
	/**
	 * @return 商品名
	 */
	public final String getItemName() {
		return itemName;
	}
	
	/**
	 * @param itemName 商品名項目
	 */
	public final void setItemName(String itemName) {
		this.itemName = itemName;
	}
	
	/**
	 * @return 各単価
	 */
	public final double getUnitPrice() {
		return unitPrice;
	}
	
	/**
	 * @param unitPrice 各単価項目
	 */
	public final void setUnitPrice(double unitPrice) {
		this.unitPrice = unitPrice;
	}
	
	/**
	 * @return 個数
	 */
	public final int getQuantity() {
		return quantity;
	}
	
	/**
	 * @param quantity 個数項目
	 */
	public final void setQuantity(int quantity) {
		this.quantity = quantity;
	}
	
	/**
	 * @return 小計
	 */
	public final double getSubtotal() {
		return subtotal;
	}
	
	/**
	 * @param subtotal 小計項目
	 */
	public final void setSubtotal(double subtotal) {
		this.subtotal = subtotal;
	}
	
	/**
	 * Lists the fields in the order code, name, quantity, subtotal, unit price, under the label
	 * AdstoreOrderLine.
	 */
	@Override
	public final String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AdstoreOrderLine [itemCode=");
		builder.append(this.itemCode);
		builder.append(", itemName=");
		builder.append(this.itemName);
		builder.append(", quantity=");
		builder.append(this.quantity);
		builder.append(", subtotal=");
		builder.append(this.subtotal);
		builder.append(", unitPrice=");
		builder.append(this.unitPrice);
		builder.append("]");
		return builder.toString();
	}
	
}
