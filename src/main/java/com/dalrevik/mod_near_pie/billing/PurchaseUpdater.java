/*
 * Posts a purchase JSON to the server off the main thread. It stores the JSON under
 * "purJson"/"jsonData" until a reply is accepted, so BillingManager.checkPending can resend it on
 * its next construction.
 */
package com.dalrevik.mod_near_pie.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.dalrevik.mod_near_pie.AppConstants;
import com.dalrevik.mod_near_pie.WebViewActivity;
import com.dalrevik.mod_near_pie.utilities.Utils;

public class PurchaseUpdater extends AsyncTask<String, String, String> implements AppConstants {
	WebViewActivity context;
	public PurchaseUpdater(WebViewActivity context) {
		this.context = context;
	}
	
	@Override
	protected void onPostExecute(String result) {
		
	}
	
	// Reports the purchase; keeps it stored for a retry when the server reply is too short
	@Override
	protected String doInBackground(String... params) {
		try {
			String  purchaseJson = params[0];
			String resp = Utils.postData(context,"https://www.app-host.example/api/users/paymentRecieved", purchaseJson, null);
			SharedPreferences pref = context.getSharedPreferences("purJson", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			// A trimmed reply of at least 5 characters counts as delivered. For example, "ok" or
			// null keeps the JSON stored for a retry.
			if(resp != null && resp.trim().length() >= 5) {
				editor.remove("jsonData");
			} else {
				editor.putString("jsonData", purchaseJson);
			}
			editor.commit();
			Log.d("Near Pie", "sent purchase json");
			// Runs after every attempt, successful or not, as long as no exception occurred.
			Utils.runJS("setSubsInfo();closeLmtMdl();");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
