/*
 * Runs an in-app purchase screen in which the player spends a point balance on a product from a
 * list. onCreate loads the product list and any order string saved after an earlier failed submit,
 * and onResume fetches the balance. A confirmed buy in the list adapter sends message 0 to the
 * shared Handler. The Handler then re-queries the balance with flag 1 and, if it is large enough,
 * either resubmits the saved order or requests a new order id and reports the purchase to the
 * server. Worker threads do all HTTP calls, and only the Handler, which runs on the main thread,
 * touches views.
 */
package com.welriria.androidsdk.platform.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welriria.androidsdk.util.ConstantUtil;
import com.welriria.androidsdk.util.HttpTool;
import com.welriria.androidsdk.util.IapUtils;
import com.welriria.androidsdk.util.MD5;
import com.welriria.androidsdk.util.ResourceUtil;
import com.welriria.androidsdk.util.ViewUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 平台支付界面
 * 
 */
public class PlatformPayActivity extends Activity {	
	/**
	 * Product id of the row the player last confirmed; PlatformPayAdapter writes it just before
	 * sending message 0, and the Handler's case 7 passes it to getOrderId.
	 */
	public static String sku = "";
	private ListView platform_pay_listview;
	private TextView platform_pay_balance;
	private TextView platform_pay_recharge;
	private ImageView platform_refresh;
	
	private PlatformPayAdapter platformPayAdapter;
	/**
	 * Products shown in the list and searched by getOrderId to find the entry whose id matches
	 * sku.
	 */
	private ArrayList<PlatformProductBean> proArrayList = null;
	private String userid;
	private String roleid;
	private String serverid;
	private String remark;
	/**
	 * Last balance returned by the server, kept as text; the worker thread writes it before it
	 * posts message 7, and case 7 reads it.
	 */
	private String balance = "";
	private String orderId;
	/**
	 * Price of the confirmed product as a string, taken from the message 0 payload and compared
	 * with balance in case 7.
	 */
	private String selectMoney = "";
	private String dataSignature;
	private String purchaseData;
	int mTank;
	/**
	 * Order string saved when the payok request failed; it is read only here in onCreate, so an
	 * order saved later is resubmitted only on a later start of this screen.
	 */
	private String platform_fail_order;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getResourcesIdByName(PlatformPayActivity.this, "layout", "platform_pay"));
		userid = getIntent().getStringExtra("userid");
		roleid = getIntent().getStringExtra("roleid");
		serverid = getIntent().getStringExtra("serverid");
		remark = getIntent().getStringExtra("remark");
		// The shared preferences object is created lazily so that both the read below and the
		// later commits in getOrderId and case 5 have a store.
		if (ViewUtil.sp == null) {
			ViewUtil.sp = PreferenceManager.getDefaultSharedPreferences(this);
		}
		// An empty string means no order is waiting to be resubmitted.
		platform_fail_order = ViewUtil.sp.getString("platform_fail_order", "");
		Log.i("info", "platform_fail_order:    "+platform_fail_order);
		/**
		 * 获取产品列表
		 */
		proArrayList = getProductBeanList();

		// Views must be found before initData binds the adapter to the list and before
		// initListener attaches click handlers.
		initView();
		initData();
		initListener();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Flag 0 only shows the balance, so it is refreshed each time the screen returns to the
		// foreground.
		getBalance(0);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
    	        // Only the first back event reports "fail:" plus the pay extra data to the caller
    	        // and closes the screen; repeated key events fall through to the default handling.
    	        if (event.getRepeatCount() == 0) {
    	        	ViewUtil.notifyPlatformbillingResult("fail:"+ViewUtil.pay_extradata);
    				finish();
    				ret = true;
    			} else {
    				ret = super.onKeyDown(keyCode, event);
    			}
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }
	
	/**
	 * 获取积分值
	 * @param flag 标识
	 */
	private void getBalance(final int flag) {
		/**
		 * 构造请求参数 以及请求字符串
		 */
		final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// The same timestamp goes both into the timestamp parameter and into the signed string, so
		// the two must match.
		String time = ConstantUtil.getTimestamp();
		params.add(new BasicNameValuePair("timestamp", time));
		params.add(new BasicNameValuePair("userid", userid));
		params.add(new BasicNameValuePair("gameid", ViewUtil.mGameid));
		params.add(new BasicNameValuePair("serverid", serverid));
		params.add(new BasicNameValuePair("sdktitle", ConstantUtil.getSdktitle(ViewUtil.mContext)));
		params.add(new BasicNameValuePair("sdkversion", ConstantUtil.getSdkversion(ViewUtil.mContext)));
		// The sign is the MD5 of timestamp, userid, gameid, serverid and the key, joined with no
		// separators in that order.
		params.add(new BasicNameValuePair("sign",MD5.encryption(time + userid + ViewUtil.mGameid + serverid + "YOUR_SIGN_KEY")));	
		new Thread() {
			public void run() {
				try {
					// Replies are read as "status:value"; "ok:100", for example, sets balance to
					// "100".
					String getbalanceresult = HttpTool.getRequestInfo(IapUtils.BASE_URL+"sdk.balance.php", params,1);
					Message msg = handler.obtainMessage();
					// A reply whose prefix is neither "ok" nor "fail" posts no message, so the
					// screen shows nothing for it.
					if(getbalanceresult.split(":")[0].equals("ok")){
						String vlaue = getbalanceresult.split(":")[1];
						// The balance is stored before sendMessage, so case 7 reads the new value;
						// the flag rides in msg.obj so that case 7 can tell a refresh (0) from a
						// purchase check (1).
						balance = vlaue;
						msg.what = 7;
						msg.obj = flag;
						handler.sendMessage(msg);
					}
					else if(getbalanceresult.split(":")[0].equals("fail")){
						handler.sendEmptyMessage(6); //查询积分失败
					}
				} catch (IOException e) {
					handler.sendEmptyMessage(1);
				}
			};
		}.start();
	}
	
	/**
	 * Also assigns the field, so the return value and proArrayList refer to the same list.
	 */
	private ArrayList<PlatformProductBean> getProductBeanList(){
		proArrayList = IapUtils.getProductBeanListForPlatform();
		return proArrayList;
	}
	
	/**
	 * 获得订单号
	 * @param sku 产品id
	 */
	private void getOrderId(final String sku) {		
		/**
		 * 构造请求参数 以及请求字符串
		 */
		final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		String time = ConstantUtil.getTimestamp();
		params.add(new BasicNameValuePair("timestamp", time));
		params.add(new BasicNameValuePair("userid", userid));
		params.add(new BasicNameValuePair("roleid", roleid));
		params.add(new BasicNameValuePair("gameid", ViewUtil.mGameid)); 
		params.add(new BasicNameValuePair("serverid", serverid));
		params.add(new BasicNameValuePair("remark", remark));
		// The orderid parameter is sent but is not part of the signed string below.
		if(IapUtils.ISORDERID){
			params.add(new BasicNameValuePair("orderid", ViewUtil.pay_extradata));
		}
		params.add(new BasicNameValuePair("platform", IapUtils.PLATFORM));	
		params.add(new BasicNameValuePair("sdktitle", ConstantUtil.getSdktitle(ViewUtil.mContext)));
		params.add(new BasicNameValuePair("sdkversion", ConstantUtil.getSdkversion(ViewUtil.mContext)));
		// Signed fields are timestamp, userid, roleid, gameid, serverid, remark and platform,
		// followed by the key.
		params.add(new BasicNameValuePair("sign", MD5.encryption(time + userid + roleid + ViewUtil.mGameid + serverid + remark + IapUtils.PLATFORM + "YOUR_SIGN_KEY")));	
		new Thread() {
			public void run() {
				try {
					String orderidresult = HttpTool.getRequestInfo(IapUtils.BASE_URL+"sdk.getorderid.php", params,2);
					Message msg = handler.obtainMessage();
					if(orderidresult.split(":")[0].equals("ok")){
						// Kept in the field so that case 4 can pass the new order id to
						// notifyPlatformbillingResult.
						orderId = orderidresult.split(":")[1];
						StringBuilder sb_platform = new StringBuilder();
						// If no product id equals sku, the loop sends nothing and no message is
						// posted.
						for (int i = 0; i < proArrayList.size(); i++) { 
							PlatformProductBean plartformProductBean = proArrayList.get(i);
							if(sku.equals(plartformProductBean.getProductId())){
								// stored as the resubmit in case 7 reads it: userid*roleid*gameid*serverid*orderid*productid*description*price*amount*currency*gold*paytime*callback
								sb_platform.append(userid+"*"+roleid+"*"+ViewUtil.mGameid+"*"+serverid+"*"+orderId+"*"+plartformProductBean.getProductId()+"*"
										+plartformProductBean.getDescription()+"*"
										+plartformProductBean.getPrice()+"*"
										+plartformProductBean.getPrice_amount_micros()+"*"
										+plartformProductBean.getPrice_currency_code()+"*"+plartformProductBean.getGold());
								/**
								 * 生成订单之后通知服务器此订单情况
								 */
								final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
								String paytime = ConstantUtil.getTimestamp();
								params.add(new BasicNameValuePair("timestamp", paytime));
								params.add(new BasicNameValuePair("userid", userid));
								params.add(new BasicNameValuePair("roleid", roleid));
								params.add(new BasicNameValuePair("gameid", ViewUtil.mGameid)); 
								params.add(new BasicNameValuePair("serverid", serverid));
								params.add(new BasicNameValuePair("platform", IapUtils.PLATFORM));	
								params.add(new BasicNameValuePair("orderid", orderId));
								params.add(new BasicNameValuePair("productid", plartformProductBean.getProductId()));
								params.add(new BasicNameValuePair("description", plartformProductBean.getDescription()));
								params.add(new BasicNameValuePair("price", plartformProductBean.getPrice()));
								params.add(new BasicNameValuePair("amount", plartformProductBean.getPrice_amount_micros()));
								params.add(new BasicNameValuePair("currency", plartformProductBean.getPrice_currency_code()));
								params.add(new BasicNameValuePair("gold", plartformProductBean.getGold()));
								params.add(new BasicNameValuePair("callback", orderId));
								params.add(new BasicNameValuePair("paytime", paytime));
								params.add(new BasicNameValuePair("sdktitle", ConstantUtil.getSdktitle(ViewUtil.mContext)));
								params.add(new BasicNameValuePair("sdkversion", ConstantUtil.getSdkversion(ViewUtil.mContext)));
								// The paytime value appears twice in the signed string, at the
								// start and again before the key; description and price are sent
								// but not signed.
								params.add(new BasicNameValuePair("sign", MD5.encryption(paytime + userid + roleid + ViewUtil.mGameid + serverid + IapUtils.PLATFORM
										+ orderId + plartformProductBean.getProductId() + plartformProductBean.getPrice_amount_micros() + plartformProductBean.getPrice_currency_code() + plartformProductBean.getGold() +
										paytime + "YOUR_SIGN_KEY")));	
								// Appends fields 11 and 12 (paytime and the order id used as
								// callback), so the saved string has 13 '*'-separated fields for
								// case 7 to index.
								sb_platform.append("*"+paytime+"*"+orderId);
								try {
									// This reuses the Message obtained before the order-id check,
									// so the payok reply reaches case 4.
									String payokresult = HttpTool.getRequestInfo(IapUtils.BASE_URL+"sdk.payok.php", params,2);
									msg.what = 4;
									msg.obj = payokresult;
									handler.sendMessage(msg);
								} catch (IOException e) {
									// A failed payok call saves the order so that a later purchase
									// check resubmits it through case 7 instead of creating a new
									// order.
									ViewUtil.sp.edit().putString("platform_fail_order", sb_platform.toString()).commit();
									handler.sendEmptyMessage(1);
								}
								
							}
						}
					}
					else if(orderidresult.split(":")[0].equals("fail")){
						handler.sendEmptyMessage(2); //生成订单号失败
					}
				} catch (IOException e) {
					handler.sendEmptyMessage(1);
				}
			};
		}.start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	
	/**
	 * Created as a field, so it is bound to the looper of the thread that builds the activity, and
	 * its cases run where views may be changed.
	 */
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The purchase first re-reads the balance; the price check happens only when that
			// reply arrives as case 7 with flag 1.
			case 0:					
				selectMoney = (String) msg.obj;	
				getBalance(1);//若返回成功则走到 case7 会提示用户余额是否充足	
				break;
			case 1:
				Toast.makeText(ViewUtil.mContext, ResourceUtil.getResourcesIdByName(ViewUtil.mContext, "string", "network_not_good"), Toast.LENGTH_LONG).show();	
				break;
				
			case 2:
				Toast.makeText(ViewUtil.mContext, ResourceUtil.getResourcesIdByName(ViewUtil.mContext, "string", "getorderid_fail"), Toast.LENGTH_LONG).show();	
				break;
				
			case 3:	  	
				String result = (String) msg.obj;
				ViewUtil.notifyPlatformbillingResult(orderId+":"+ViewUtil.pay_extradata); //这个需要回传给cp
				getBalance(0); //成功之后要查询积分并显示
				Toast.makeText(ViewUtil.mContext, getResources().getString(ResourceUtil.getResourcesIdByName(ViewUtil.mContext, "string", "pay_ok")), Toast.LENGTH_SHORT).show();
				break;
				
			case 4:
				String payResult = (String) msg.obj;
				// Only an "ok" prefix reports the order id and pay extra data back and refreshes
				// the balance; any other reply shows the submit_fail toast.
				if(payResult.split(":")[0].equals("ok")){
					Log.i("info", "4  orderId:   "+orderId);
					ViewUtil.notifyPlatformbillingResult(orderId+":"+ViewUtil.pay_extradata); //这个需要回传给cp
					getBalance(0); //成功之后要查询积分并显示
					Toast.makeText(ViewUtil.mContext, getResources().getString(ResourceUtil.getResourcesIdByName(ViewUtil.mContext, "string", "pay_ok")), Toast.LENGTH_SHORT).show();
				}
				else{
					Toast.makeText(ViewUtil.mContext, ResourceUtil.getResourcesIdByName(ViewUtil.mContext, "string", "submit_fail"), Toast.LENGTH_LONG).show();
				}
				break;
				
			case 5:
				// The saved order is cleared before the reply is checked, so it is not resubmitted
				// again whatever the server answers.
				ViewUtil.sp.edit().putString("platform_fail_order", "").commit();
				String recoverResult = (String) msg.obj;
				if(recoverResult.split(":")[0].equals("ok")){
					Toast.makeText(ViewUtil.mContext, ResourceUtil.getResourcesIdByName(ViewUtil.mContext, "string", "recover_ok"), Toast.LENGTH_SHORT).show();
					// A recovered order closes the screen without starting the purchase that led
					// to the resubmit.
					finish();
				}
				else{
					Toast.makeText(ViewUtil.mContext, ResourceUtil.getResourcesIdByName(ViewUtil.mContext, "string", "submit_fail"), Toast.LENGTH_LONG).show();
				}
				break;
				
			case 6:
				Toast.makeText(ViewUtil.mContext, ResourceUtil.getResourcesIdByName(ViewUtil.mContext, "string", "get_balance_fail"), Toast.LENGTH_LONG).show();	
				break;
				
			case 7:
				// The value is the flag passed to getBalance: 0 for a refresh, 1 for a purchase.
				int flag = (Integer) msg.obj;
				if (flag == 0) { //查询数值
					platform_pay_balance.setText(balance);
				}
				else if (flag == 1) { //用户点击购买按钮
					// Both strings are parsed as floats, so a balance of "100" and a price of "60"
					// pass the check, and a balance of "50" shows the insufficient-points toast.
					if(Float.valueOf(balance)<Float.valueOf(selectMoney)){
						Toast.makeText(ViewUtil.mContext, ResourceUtil.getResourcesIdByName(ViewUtil.mContext, "string", "pointis_insufficient"), Toast.LENGTH_SHORT).show();
					}
					else{ // 积分充足 走获取订单id接口
						// A saved failed order takes priority, so it is resubmitted in place of
						// the purchase the player chose.
						if(!"".equals(platform_fail_order)&&platform_fail_order!=null){
							// Indices follow the layout built in getOrderId: 0 userid, 4 orderid,
							// 5 productid, 8 amount, 9 currency, 10 gold, 12 callback; they hold
							// only while no field itself contains '*'.
							String[] platform_fail_order_arr = platform_fail_order.split("\\*");
							Log.i("info", "platform_fail_order = "+platform_fail_order);
							Toast.makeText(ViewUtil.mContext, ResourceUtil.getResourcesIdByName(ViewUtil.mContext, "string", "recover_order"), Toast.LENGTH_SHORT).show();
							final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
							String paytime = ConstantUtil.getTimestamp();
							params.add(new BasicNameValuePair("timestamp", paytime));
							params.add(new BasicNameValuePair("userid", platform_fail_order_arr[0]));
							params.add(new BasicNameValuePair("roleid", platform_fail_order_arr[1]));
							params.add(new BasicNameValuePair("gameid", platform_fail_order_arr[2])); 
							params.add(new BasicNameValuePair("serverid", platform_fail_order_arr[3]));
							params.add(new BasicNameValuePair("platform", IapUtils.PLATFORM));	
							if(orderId==null||"".equals(orderId)){
								orderId = "-1";
							}
							params.add(new BasicNameValuePair("orderid", platform_fail_order_arr[4]));
							params.add(new BasicNameValuePair("productid", platform_fail_order_arr[5]));
							params.add(new BasicNameValuePair("description", platform_fail_order_arr[6]));
							params.add(new BasicNameValuePair("price", platform_fail_order_arr[7]));
							params.add(new BasicNameValuePair("amount", platform_fail_order_arr[8]));
							params.add(new BasicNameValuePair("currency", platform_fail_order_arr[9]));
							params.add(new BasicNameValuePair("gold", platform_fail_order_arr[10]));
							// The callback comes from field 12, while paytime and timestamp are
							// taken fresh, so the old field 11 is not sent.
							params.add(new BasicNameValuePair("callback", platform_fail_order_arr[12]));
							params.add(new BasicNameValuePair("paytime", paytime));
							params.add(new BasicNameValuePair("sdktitle", ConstantUtil.getSdktitle(ViewUtil.mContext)));
							params.add(new BasicNameValuePair("sdkversion", ConstantUtil.getSdkversion(ViewUtil.mContext)));
							// Signs the same field order as the first payok call, with the new
							// paytime at both ends.
							params.add(new BasicNameValuePair("sign", MD5.encryption(paytime+platform_fail_order_arr[0]+platform_fail_order_arr[1]+platform_fail_order_arr[2]+
									platform_fail_order_arr[3]+IapUtils.PLATFORM+platform_fail_order_arr[4]+platform_fail_order_arr[5]+
									platform_fail_order_arr[8]+platform_fail_order_arr[9]+platform_fail_order_arr[10]+paytime+"YOUR_SIGN_KEY")));	
							new Thread() {
								public void run() {
									try {
										String payokresult = HttpTool.getRequestInfo(IapUtils.BASE_URL+"sdk.payok.php", params,2);
										Message msg = handler.obtainMessage();
										msg.what = 5;
										msg.obj = payokresult;
										handler.sendMessage(msg);
									} catch (IOException e) {
										handler.sendEmptyMessage(1);
									}
								};
							}.start();
						}
						else{
							// The screen closes right after the order request starts, while the
							// worker thread is still running.
							getOrderId(sku);
							finish();
						}
					}
				}
				break;
			default:
				break;
			}
		}
		
	};
	
	private void showMessage(String title, String message) {		
		AlertDialog.Builder bld = new AlertDialog.Builder(ViewUtil.mContext);
		bld.setTitle(title);
		bld.setMessage(message);

		bld.setPositiveButton(getResources().getString(ResourceUtil.getResourcesIdByName(PlatformPayActivity.this, "string", "sure")), null);
		bld.show();
	}
	
	private void initView(){
		/*设置view*/
		platform_pay_listview = (ListView) findViewById(ResourceUtil.getResourcesIdByName(PlatformPayActivity.this, "id", "platform_pay_listview"));
		platform_pay_balance = (TextView) findViewById(ResourceUtil.getResourcesIdByName(PlatformPayActivity.this, "id", "platform_pay_balance"));
		platform_pay_recharge = (TextView) findViewById(ResourceUtil.getResourcesIdByName(PlatformPayActivity.this, "id", "platform_pay_recharge"));
		platform_refresh = (ImageView) findViewById(ResourceUtil.getResourcesIdByName(PlatformPayActivity.this, "id", "platform_refresh"));
	}
	
	private void initData(){
		/*设置adapter*/
		platformPayAdapter = new PlatformPayAdapter(this,handler,proArrayList);
		platform_pay_listview.setAdapter(platformPayAdapter);
	}
	
	private void initListener(){
		/*设置Listener*/
		platform_pay_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
			}
		});
		
		platform_pay_recharge.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the recharge page through ViewUtil.weburl with the user and server ids.
				ViewUtil.weburl(userid, "5", "", serverid);
				
			}
		});
		
		platform_refresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Manual refresh, with the same flag 0 as onResume.
				getBalance(0);
				
			}
		});
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
