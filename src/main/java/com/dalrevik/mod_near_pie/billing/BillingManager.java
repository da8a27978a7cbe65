/*
 * Wraps a Play Billing client for two subscription SKUs as a process-wide singleton. Building it
 * registers itself as the purchase listener and resends any purchase report PurchaseUpdater stored
 * earlier. After a successful setup, startConnection either fetches SKU details directly or first
 * searches the purchase history to restore an account. The cached SkuDetails feed the JSON offered
 * to the page and the price added to each completed purchase before PurchaseUpdater posts it.
 * getInstance keeps the activity passed on the first call.
 */
package com.dalrevik.mod_near_pie.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dalrevik.mod_near_pie.WebViewActivity;
import com.dalrevik.mod_near_pie.utilities.Global;
import com.dalrevik.mod_near_pie.utilities.Utils;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillingManager implements PurchasesUpdatedListener {
	WebViewActivity activity;
	/**
	 * Created once and never replaced, so it keeps the first WebViewActivity for its whole life.
	 */
	private static BillingManager instance;
	private static final String TAG = "BillingManager";

	private static final String PREMIUM_PRODUCT_ID_MONTHLY = "nearpie.premium.subs2.monthly";
	private static final String PREMIUM_PRODUCT_ID_WEEKLY =  "nearpie.premium.subs2.weekly";
	/**
	 * Keyed by SKU as returned by Play. It stays empty until queryProductDetails succeeds; until
	 * then getPrimiumSkuDetailJSON gives "[]" and purchases are sent without price.
	 */
	Map<String, SkuDetails> primiumSkuDetails = new HashMap<String, SkuDetails>();
	BillingClient mBillingClient;
	boolean isServiceConnected = false;
	
	private BillingManager(WebViewActivity activity) {
		this.activity = activity;
		mBillingClient = BillingClient.newBuilder(activity).setListener(this).build();
		checkPending();
	}
	
	// Resends a purchase that could not be reported to the server earlier
	private void checkPending() {
		SharedPreferences pref =  activity.getSharedPreferences("purJson", Context.MODE_PRIVATE);
		String data = pref.getString("jsonData", null);
		// A blank stored value is ignored so that no empty report is posted.
		if(data != null && !data.trim().isEmpty()) {
			new PurchaseUpdater(activity).execute(data);
		}
	}
	
	public void startConnection(final boolean loggedIn) {
		mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                Log.d(TAG, "billing setup finished code = " + responseCode);
                // Any other setup code leaves the flag false and queries nothing; this method
                // never retries.
                if (responseCode == BillingClient.BillingResponse.OK) {
                	isServiceConnected = true;
                    if(loggedIn) {
                    	queryProductDetails();
                    } else {
                    	queryUserPurchases();
                    }                    
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "Billing Service Disconnected");
                isServiceConnected = false;
            }
        });
	}
	
	public void queryUserPurchases() {
        mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList) {
                Log.d(TAG, "queryUserPurchases response code = " + responseCode);
                if (responseCode == BillingClient.BillingResponse.OK && purchasesList != null && !purchasesList.isEmpty()) {
                	for(Purchase purchase : purchasesList) {
                		// Only the first purchase matching either SKU is used to restore the
                		// account.
                		if(PREMIUM_PRODUCT_ID_MONTHLY.equalsIgnoreCase(purchase.getSku()) || PREMIUM_PRODUCT_ID_WEEKLY.equalsIgnoreCase(purchase.getSku())) {
                			userPurchaseFound(purchase);
                			break;
                		}
                	}
                }
                // Runs whatever the history response was, so prices are loaded even when no
                // purchase is found.
                queryProductDetails();
            }
        });
    }
	
	private void queryProductDetails() {
        Log.d(TAG, "Querying product details");
        List<String> skuList = Arrays.asList(PREMIUM_PRODUCT_ID_MONTHLY, PREMIUM_PRODUCT_ID_WEEKLY);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        mBillingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode,
                                                     List<SkuDetails> skuDetailsList) {
                        Log.d(TAG, "Got SKU List responseCode => " + responseCode);
                        // On failure the map keeps what it held before.
                        if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
                            for (SkuDetails skuDetails : skuDetailsList) {
                                String sku = skuDetails.getSku();
                                String price = skuDetails.getPrice();
                                Log.d(TAG, "sku=  " + sku + ", price = " + price);
                                if (PREMIUM_PRODUCT_ID_MONTHLY.equalsIgnoreCase(sku)
                                		|| PREMIUM_PRODUCT_ID_WEEKLY.equalsIgnoreCase(sku)) {
                                	primiumSkuDetails.put(sku, skuDetails);
                                }
                            }
                            
                        } else {
                        	return;
                        }
                    }
                });
    }
	
	public void buy(String email, String type) {
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSku( type.trim().equals("month")?PREMIUM_PRODUCT_ID_MONTHLY:PREMIUM_PRODUCT_ID_WEEKLY)
                .setType(BillingClient.SkuType.SUBS)
                .build();
        int responseCode = mBillingClient.launchBillingFlow(activity, flowParams);
        Log.d(TAG, "launch flow response = " + responseCode);
    }
	
	@Override
	public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
		Log.d(TAG, "Purchase Updated code = > " + responseCode);
		// Cancelled or failed flows end here silently, with no toast and no report.
		if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
			for (Purchase purchase : purchases) {
				handlePurchaseUpdated(purchase);
			}
		} else {
			return;
		}
	}
	
	public String getPrimiumSkuDetailJSON() {
		JSONArray arr = new JSONArray();
		try {
			for(SkuDetails sd : primiumSkuDetails.values()) {
				JSONObject object = new JSONObject();
				object.put("price", sd.getPrice()).
				put("currency", sd.getPriceCurrencyCode())
				.put("title", sd.getTitle())
				.put("desc", sd.getDescription());
				// Mirrors buy(): the monthly SKU is labelled "month" and every other SKU "week",
				// so the page can pass the label straight back.
				object.put("type", PREMIUM_PRODUCT_ID_MONTHLY.equalsIgnoreCase(sd.getSku())?"month":"week");
				arr.put(object);
			}		
		} catch(Exception e) {
			e.printStackTrace();
		}
		return arr.toString();
	}
	
	private void handlePurchaseUpdated(Purchase purchase) {
		try {
			// The store's JSON gains orderId and, when the SKU details are cached, price and
			// currency.
			JSONObject json = new JSONObject(purchase.getOriginalJson());
			json.put("orderId", purchase.getOrderId());
			SkuDetails  detail = primiumSkuDetails.get(purchase.getSku());
			if(detail != null) {
				json.put("price", detail.getPrice()).
				put("currency", detail.getPriceCurrencyCode());
			}
			
			// The toast appears before the server has been told; a failed report is left for
			// PurchaseUpdater's retry.
			Utils.showToast("Purchase Completed ", activity);
			new PurchaseUpdater(activity).execute(json.toString());
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	// Restores the account that owns an existing subscription
	private void userPurchaseFound(final Purchase purchase) {
		new Thread() {
			public void run() {
				try {
					// Posts the purchase token. The reply must be JSON holding both email and
					// uuid. Network or parse errors are caught and silently drop the restore.
					String userRes = Utils.postData(activity, "https://www.app-host.example/api/users/userByPurchase", purchase.getPurchaseToken(), null);
					Log.d(TAG, "userRes by purchase received");
					JSONObject userObj = new JSONObject(userRes);
					if(userObj.has("email") && userObj.has("uuid")) {
						Global.saveCredentials(activity, userObj.getString("email"), userObj.getString("uuid"));
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// Loads the root URL through the static view after the credentials
								// are saved.
								WebViewActivity.myWebView.loadUrl("https://www.app-host.example");
							}
						});
					}
					
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	public static BillingManager getInstance(WebViewActivity activity) {
		// Not synchronized; the shown callers reach it from the UI thread.
		if(instance == null) {
			instance = new BillingManager(activity);
		}
		return instance;
	}
 	
}
