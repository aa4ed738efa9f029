package jp.telvadex.tracking.android.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Order made of lines kept in the order they were added. The same list backs the parameter string,
 * the total and index access.
 */
public class GrandOrderDetail implements Serializable {
	
	/**
	 * Serial ID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * 注文詳細リスト
	 */
	private List<GrandOrderLine>	detailList	= null;
	
	/**
	 * Default Constructor
	 */
	public GrandOrderDetail() {
		this.detailList = new ArrayList<GrandOrderLine>();
	}
	
	/**
	 * 注文明細を追加
	 * @param itemCode 商品コード
	 * @param itemName 商品名
	 * @param unitPrice 各単価
	 * @param quantity 個数
	 * @param subtotal 小計
	 */
	public final void add(String itemCode, String itemName, double unitPrice, int quantity, double subtotal) {
		GrandOrderLine orderLine = new GrandOrderLine(itemCode, itemName, unitPrice, quantity, subtotal);
		this.detailList.add(orderLine);
	}
	
	/**
	 * 注文明細を追加 (小計は 個数 × 各単価)
	 * @param itemCode 商品コード
	 * @param itemName 商品名
	 * @param unitPrice 各単価
	 * @param quantity 個数
	 */
	public final void add(String itemCode, String itemName, double unitPrice, int quantity) {
		// Subtotal is quantity × unitPrice with no rounding, e.g. 3 × 150.0 = 450.0.
		double subtotal = quantity * unitPrice;
		this.add(itemCode, itemName, unitPrice, quantity, subtotal);
	}
	
	/**
	 * 商品を追加
	 * @param orderLine OrderLineオブジェクト
	 */
	public final void add(GrandOrderLine orderLine) {
		this.detailList.add(orderLine);
	}
	
	/**
	 * httpパラメータ用の値を取得 (1商品あたり {商品コード,商品名,各単価,個数,小計} を連結)
	 * @return httpパラメータ用の値
	 */
	public final String getParameterValeu() {
		// Lines are joined with no separator between the braces, e.g.
		// "{A1,Pen,150.0,3,450.0}{B2,Ink,80.0,1,80.0}". An empty list gives "".
		StringBuilder paramter = new StringBuilder();
		for (GrandOrderLine orderLine : this.detailList) {
			StringBuilder sb = new StringBuilder();
			
			sb.append("{");
			
			// 商品コード
			sb.append(orderLine.getItemCode());
			
			// 商品名
			sb.append(",");
			// A comma separates the fields, so commas are removed from the name. The code and
			// numbers are written as they are.
			if (orderLine.getItemName().contains(",")) {
				sb.append(orderLine.getItemName().replaceAll(",", ""));
			} else {
				sb.append(orderLine.getItemName());
			}
			
			// 各単価
			sb.append(",");
			// Doubles print through String.valueOf, so a price of 150 appears as "150.0".
			sb.append(String.valueOf(orderLine.getUnitPrice()));
			
			// 個数
			sb.append(",");
			sb.append(String.valueOf(orderLine.getQuantity()));
			
			// 小計
			sb.append(",");
			sb.append(String.valueOf(orderLine.getSubtotal()));
			
			sb.append("}");
			
			paramter.append(sb.toString());
		}
		
		return paramter.toString();
	}
	
	/**
	 * 注文明細リストを取得
	 * @return 注文明細リスト
	 */
	public final List<GrandOrderLine> getAll() {
		// Returns the internal list itself, so changes made through it alter this order.
		return detailList;
	}
	
	/**
	 * 注文明細を取得
	 * @param idx 0から始まるINDEX
	 * @return orderLine GrandOrderLine オブジェクト
	 */
	public final GrandOrderLine get(int idx) {
		// Throws IndexOutOfBoundsException unless 0 <= idx < size().
		return detailList.get(idx);
	}
	
	
	/**
	 * 注文明細リストのサイズを取得
	 * @return 注文明細リストのサイズ
	 */
	public final int size() {
		return detailList.size();
	}
	
	/**
	 *　合計を取得する
	 *　@return 合計
	 */
	public final double getTotalPrice() {
		// Adds the stored subtotals and does not recompute unitPrice × quantity. An empty order
		// gives 0.0.
		double totalPrice = 0.0;
		for (GrandOrderLine orderLine : this.detailList) {
			totalPrice += orderLine.getSubtotal();
		}
		
		return totalPrice;
	}
	
	@Override
	public final String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AdstoreOrderDetail [orderLineList=");
		builder.append(this.detailList);
		builder.append("]");
		return builder.toString();
	}
	
}
