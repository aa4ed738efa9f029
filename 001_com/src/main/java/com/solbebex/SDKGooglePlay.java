/*
 * Static bridge between the Lua script layer and the in-app billing helper, keeping all state in
 * static fields. Calls go in this order: initActive, registerScriptHandler, then initGoogle, which
 * sets up the helper and on success queries owned purchases and product details. After that,
 * startPurchase buys and confirmOrder consumes, and the host activity must forward results through
 * onActivityResult. Every outcome becomes a JSON object named EVENT_GOOGLEPLAYBACK, with a state
 * of init, purchased, cancelled or failed and a result of 1 or 0. callLua hands it to the
 * registered Lua function on the GL thread.
 */
package com.solbebex;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDKGooglePlay {

    static final String TAG = "TrivialDrive";

    /**
     * Sent as "name" in every event, so the script can tell these messages apart.
     */
    static String EVENT_GOOGLEPLAYBACK = "EVENT_GOOGLEPLAYBACK";
    /**
     * Null until initGoogle; the listeners return early while it is null.
     */
    static IabHelper mHelper;

    /**
     * False from confirmOrder until the consume callback runs.
     */
    static boolean _isIdle = true;

    private static Cocos2dxActivity _active;
    /**
     * Filled by initGoogle and used both for the product detail lookup and for the inventory
     * query.
     */
    private static ArrayList<String> _productids;

    /**
     * Needs _active set; shows a dialog with a single OK button.
     */
    static void alert(String message) {

        AlertDialog.Builder bld = new AlertDialog.Builder(_active);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    static void complain(String message) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
        alert("Error: " + message);
    }

    /**
     * Builds the "init" event from the product details and every purchase the query returned.
     */
    static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");


            if (mHelper == null) return;

            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            JSONArray productArray = new JSONArray();
            try {
                Bundle skuDetails = new Bundle();
                skuDetails.putStringArrayList("ITEM_ID_LIST", _productids);

                // A synchronous call on the helper's service. If it throws RemoteException,
                // productArray stays empty and the event is still sent.
                Bundle querySkus = mHelper.mService.getSkuDetails(3, _active.getApplicationContext().getPackageName(), "inapp", skuDetails);

                ArrayList<String> skuList = querySkus.getStringArrayList("DETAILS_LIST");
                Log.d("tar", skuList.size() +"_a");
                for(int i = 0; i < skuList.size(); i++) {
                    try {
                        // Each DETAILS_LIST entry is a JSON string; entries that do not parse are
                        // skipped.
                        JSONObject object = new JSONObject(skuList.get(i));
                        productArray.put(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // Every owned purchase goes under "unconfirmed", using the same key spellings as the
            // purchase event below.
            List<Purchase> purchases = inventory.getAllPurchases();
            JSONArray transactionArray = new JSONArray();
            for(int i = 0; i < purchases.size(); i++) {
                Purchase purchase = purchases.get(i);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("productId", purchase.getSku());
                    jsonObject.put("orderId", purchase.getOrderId());
                    jsonObject.put("purchaseToken", purchase.getToken());
                    jsonObject.put("signture", purchase.getSignature());
                    jsonObject.put("signture_data", purchase.getOriginalJson());
                    jsonObject.put("playload", purchase.getDeveloperPayload());
                    transactionArray.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            JSONObject callBackObject = new JSONObject();
            try {
                callBackObject.put("unconfirmed", transactionArray);
                callBackObject.put("name", EVENT_GOOGLEPLAYBACK);
                callBackObject.put("state", "init");
                callBackObject.put("products", productArray);
                // Result is 1 whenever setup succeeded and the query did not fail, even if no
                // product details were fetched.
                callBackObject.put("result", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            SDKGooglePlay.callLua(callBackObject);
        }
    };

    public static void startPurchase(String productID, String developerPayload) {
        Log.d("start purchase---->>>", productID + developerPayload);
        // Needs initGoogle to have run. The helper reports back through mPurchaseFinishedListener
        // once onActivityResult passes it the result for request code 10001.
        mHelper.launchPurchaseFlow(_active, productID, 10001,
                mPurchaseFinishedListener, developerPayload);
    }

    static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        // Sends one event per purchase: cancelled or failed, with errorCode and errorString and a
        // result of 0, or purchased, with the transaction fields and a result of 1.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (mHelper == null) return;

            JSONObject jsonObject = new JSONObject();
            JSONObject transactionObject = new JSONObject();
            try {
                jsonObject.put("name", EVENT_GOOGLEPLAYBACK);
                if(result.isFailure()) {
                    // 1: cancelled by the user in billing; IABHELPER_USER_CANCELLED: cancelled in the helper
                    if (result.getResponse() == 1 || result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                        jsonObject.put("state", "cancelled");
                    } else {
                        jsonObject.put("state", "failed");
                    }
                    jsonObject.put("result", 0);
                    jsonObject.put("errorCode",result.getResponse());
                    jsonObject.put("errorString",result.getMessage());
                } else {
                    transactionObject.put("productId", purchase.getSku());
                    transactionObject.put("orderId", purchase.getOrderId());
                    transactionObject.put("purchaseToken", purchase.getToken());
                    transactionObject.put("signture", purchase.getSignature());
                    transactionObject.put("signture_data", purchase.getOriginalJson());
                    transactionObject.put("playload", purchase.getDeveloperPayload());
                    jsonObject.put("state", "purchased");
                    jsonObject.put("transaction",transactionObject);
                    jsonObject.put("result",1);
                }
                SDKGooglePlay.callLua(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    static boolean isIdle(){
        return _isIdle;
    }

    /**
     * Rebuilds a Purchase from its original JSON and signature, the values sent as signture_data
     * and signture, and consumes it asynchronously. If the JSON does not parse, no consume starts
     * and _isIdle stays false.
     */
    public static void confirmOrder(String _transaction,String signId) {

        try {
            _isIdle = false;
            Log.d("tag", "is confirmOrder:" + _transaction);
            Purchase purchase = new Purchase("inapp",_transaction,signId);
            mHelper.consumeAsync(purchase,mConsumeFinishedListener);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
                    // Reset before the mHelper check, so the flag clears even after the helper is
                    // gone. The outcome is only logged; nothing is sent to Lua.
                    _isIdle = true;
                    if (mHelper == null) return;

                    Log.d("TAG", "Error while consuming: " + result);
                    Log.d(TAG, "End consumption flow.");
                }
            };

    public static void registerScriptHandler(int nHandler) {
        // Stores the Lua function handle that callLua targets; 0 means none is registered.
        setScriptHandlerId(nHandler);
    }

    public static void unregisterScriptHandler() {
        setScriptHandlerId(0);
    }

    private static int scriptHandlerId = 0;

    private static void setScriptHandlerId(final int scriptHandlerId) {
        SDKGooglePlay.scriptHandlerId = scriptHandlerId;
    }


    /**
     * Serializes on the caller's thread, then runs the Lua call on the GL thread. With no handler
     * registered, the event is only printed.
     */
    private static void callLua(JSONObject result){

        final String toluaString = result.toString();

        System.out.println("callLua:" + toluaString);


        if (scriptHandlerId != 0) {
            _active.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(scriptHandlerId, toluaString);
                }
            });
        }
    }

    public static void initActive(Cocos2dxActivity activity) {
        _active = activity;
    }

    /**
     * Needs initActive first, since the helper and dialogs use _active. Product ids are split on
     * "_", so "coins_gems" gives [coins, gems] and an id itself cannot contain an underscore.
     */
    public static void initGoogle(String base64EncodedPublicKey, String productIds) {
        mHelper = new IabHelper(_active, base64EncodedPublicKey);

        String[] pids = productIds.split("_");

        _productids = new ArrayList<String>();

        for (int i = 0; i < pids.length; ++i) {
            String product = pids[i];
            _productids.add(product);
        }

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {

                Log.d(TAG, "Setup finished.");
                Log.d(TAG, result.toString());
                if (!result.isSuccess()) {
                    // Setup failure reports "init" with a result of 0 and no products or
                    // purchases.
                    JSONObject object = new JSONObject();
                    try {
                        object.put("state", "init");
                        object.put("name", EVENT_GOOGLEPLAYBACK);
                        object.put("result", 0);
                        SDKGooglePlay.callLua(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    return;
                }

                // Have we been disposed of in the meantime?  If so, quit.
                if (mHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                doByAfterSetup(mGotInventoryListener);
            }
        });
    }

    private static void doByAfterSetup(IabHelper.QueryInventoryFinishedListener listener) {
        // Passing true asks for details of _productids along with the owned purchases.
        mHelper.queryInventoryAsync(true, _productids, listener);
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reports the result as handled when no helper exists; otherwise returns the helper's own
        // answer.
        if (mHelper == null) return true;

        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

}
