/*
 * Binds the product list to rows that show each product's title and its amount followed by its
 * currency code. Tapping a row opens a confirm dialog, and confirming writes the product id to
 * PlatformPayActivity.sku and sends message 0, with the amount as its payload, to the Handler
 * passed in, which starts the balance check and purchase.
 */
package com.welriria.androidsdk.platform.pay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welriria.androidsdk.util.ResourceUtil;

import java.util.ArrayList;

public class PlatformPayAdapter extends BaseAdapter {

	private ArrayList<PlatformProductBean> list = new ArrayList<PlatformProductBean>();
	private Context context = null;
	private Handler handler;
	
	public PlatformPayAdapter(Context context,Handler handler,ArrayList<PlatformProductBean> list){
		this.context = context;
		this.handler = handler;
		// Replaces the default empty list with the caller's list, so getCount and getView read the
		// activity's products directly.
		this.list = list;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, as rows are looked up by index in list.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Row views are recycled: a new view is inflated once and its child views cached in a
		// ViewHolder tag, and later binds reuse them.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(ResourceUtil.getResourcesIdByName(context, "layout", "platform_pay_listview_item"), null);
			viewHolder.product_title_textview = (TextView) convertView.findViewById(ResourceUtil.getResourcesIdByName(context, "id", "product_title_textview"));
			viewHolder.product_price_textview = (TextView) convertView.findViewById(ResourceUtil.getResourcesIdByName(context, "id", "product_price_textview"));
			viewHolder.product_buy_textview = (TextView) convertView.findViewById(ResourceUtil.getResourcesIdByName(context, "id", "product_buy_textview"));
			viewHolder.product_pay_layout = (LinearLayout) convertView.findViewById(ResourceUtil.getResourcesIdByName(context, "id", "product_pay_layout"));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		viewHolder.product_title_textview.setText(list.get(position).getTile());
		// Amount and currency code are joined without a space, so "60" and "USD" show as "60USD".
		viewHolder.product_price_textview.setText(list.get(position).getPrice_amount_micros()+list.get(position).getPrice_currency_code());
		// The listener is set on every bind, so a recycled row acts on its current position and
		// not on the one it was first built for.
		viewHolder.product_pay_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					AlertDialog.Builder bild = new AlertDialog.Builder(context);
					bild.setTitle(ResourceUtil.getResourcesIdByName(context, "string", "prompt"))
					.setMessage(ResourceUtil.getResourcesIdByName(context, "string", "if_sure_exchange"))
					.setPositiveButton(ResourceUtil.getResourcesIdByName(context, "string", "sure"), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Message msg = handler.obtainMessage();
							// The static sku is set before the message is sent, because the
							// activity reads it only later, in case 7.
							PlatformPayActivity.sku = list.get(position).getProductId();
							// The amount string becomes selectMoney in case 0 and is compared with
							// the balance there.
							msg.obj = list.get(position).getPrice_amount_micros();	
							msg.what = 0;
							handler.sendMessage(msg);
						}
					})
					.setNegativeButton(ResourceUtil.getResourcesIdByName(context, "string", "cancel"), null)
					.show();
				
			}
		});
		
		return convertView;
	}
	
	private class ViewHolder{
		TextView product_title_textview,product_price_textview,product_buy_textview;
		LinearLayout product_pay_layout;
	}

}
