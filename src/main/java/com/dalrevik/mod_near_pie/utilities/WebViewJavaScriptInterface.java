/*
 * Exposes methods that the page's JavaScript calls as _ni and passes each one on to the app.
 * Credentials go to Global, the account and image pickers are started for a result on the
 * activity, offline pages go to OfflineOperations, and purchases and product details go to
 * BillingManager. Results that come later travel through Global's static fields rather than return
 * values: the upload parameters are left for the picker's result, and the pending script waits for
 * the page to ask for it. WebView runs these methods on its own background thread, not the UI
 * thread.
 */
package com.dalrevik.mod_near_pie.utilities;

import android.accounts.AccountManager;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dalrevik.mod_near_pie.AppConstants;
import com.dalrevik.mod_near_pie.WebViewActivity;
import com.dalrevik.mod_near_pie.billing.BillingManager;

/**
 * The bridge the pages call as _ni.
 */
public class WebViewJavaScriptInterface implements AppConstants {

    WebViewActivity activity;

    /**
     * The web view argument is accepted but never stored.
     */
    public WebViewJavaScriptInterface(WebViewActivity activity, WebView webView) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void saveCredentials(String email, String userKey) {
        Global.saveCredentials(activity, email, userKey);
    }

    /**
     * The picker's answer comes back to WebViewActivity.onActivityResult.
     */
    @JavascriptInterface
    public void selectAccount() {
        // Only accounts of type com.google are offered, and because alwaysPromptForAccount is
        // false the chooser need not appear when there is only one account.
        Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                false, null, null, null, null);
        activity.startActivityForResult(intent, activityRequestAccountSelect);
    }

    /**
     * UploaderDialog reads the url, title and callback once the image is picked.
     */
    @JavascriptInterface
    public void uploadImage(String url, String title, String callback) {
        // These have to be stored before the picker starts, because its result comes back later
        // and reads them from Global.
        Global.currentUploaderUrl = url;
        Global.currentUploaderTitle = title;
        Global.currentUploaderCallback = callback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, activityRequestFileSelect);
    }

    @JavascriptInterface
    public void savePage(String name, String contents) {
        // A failed save is printed and swallowed, so the page gets no sign that it failed.
        try {
            OfflineOperations.savePage(activity, name, contents);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public String getSavedPage(String name) {
        return OfflineOperations.getSavedPage(activity, name);
    }

    @JavascriptInterface
    public void buy(String email, String type) {
        BillingManager.getInstance(activity).buy(email, type);
    }

    @JavascriptInterface
    public String getSubsDetails() {
        return BillingManager.getInstance(activity).getPrimiumSkuDetailJSON();
    }

    /**
     * Hands the script kept from the starting intent to the page once.
     */
    @JavascriptInterface
    public String getPendingJS() {
        // Reading also clears the field, so a second call returns null until a new script is
        // stored.
        String js = Global.pendingJS;
        Global.pendingJS = null;
        return js;
    }
}
