/*
 * Passes an order from an AIR caller to GrandConnector.order. Argument 0 is the order code, 1 the
 * total price read as an int, 2 the member ID, and 3 a string of order lines that
 * createOrderDetail parses into a GrandOrderDetail. Any parsing or sending error is logged, and
 * the function returns null.
 */
package jp.telvadex.tracking.android.flash;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.telvadex.tracking.android.GrandConnector;
import jp.telvadex.tracking.android.bland.Service;
import jp.telvadex.tracking.android.entity.GrandOrderDetail;
import jp.telvadex.tracking.android.utils.Logger;

public class OrderFunction implements FREFunction {
	
	private static final int ORDER_CODE	= 0;
	private static final int TOTAL_PRICE	= 1;
	private static final int MEMBER_ID		= 2;
	private static final int DETAIL_INFO	= 3;
	
	public final FREObject call(FREContext context, FREObject[] args) {
		Logger.setup(context.getActivity().getApplicationContext());
		
		try {
			GrandConnector.order(context.getActivity().getApplicationContext(), args[ORDER_CODE].getAsString(), args[TOTAL_PRICE].getAsInt(), args[MEMBER_ID].getAsString(), this.createOrderDetail(args[DETAIL_INFO].getAsString()));
		} catch (Exception e) {
			Logger.error(Service.name.getText() + " Order",
						"orderのデータ送信が失敗しました", e);
		}
		return null;
	}
	
	/**
	 * Reads each {…} group as code, name, unit price, quantity and subtotal, the layout that
	 * GrandOrderDetail.getParameterValeu writes. E.g. "{A1,Pen,120.0,3,360.0}{B2,Ink,50.0,1,50.0}"
	 * gives two lines and an empty string gives none. A group with fewer than five fields throws,
	 * so call logs the failure and sends nothing.
	 */
	protected final GrandOrderDetail createOrderDetail(String value) {
        final int ITEMCODE		= 0;
        final int ITEMNAME		= 1;
        final int UNITPRICE		= 2;
        final int QUANTITY		= 3;
        final int SUBTOTALPRCE	= 4;
        
        Pattern pattern = Pattern.compile("\\{(.+?)\\}");
        Matcher matcher = pattern.matcher(value);
        
	    GrandOrderDetail detail = new GrandOrderDetail();
        while (matcher.find()) {
        	String []values  = matcher.group(1).split(",");
            
        	detail.add(
        			values[ITEMCODE],
        			values[ITEMNAME],
        			Double.parseDouble(values[UNITPRICE]),
        			Integer.parseInt(values[QUANTITY]),
        			Double.parseDouble(values[SUBTOTALPRCE])
        			);
        }
        
        return detail;
	}

}
