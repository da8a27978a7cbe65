/*
 * Hosts a web app inside an AdvancedWebView and connects it to native features. onCreate sets up
 * the view. It serves the app host's HTML, CSS, JS and logo from bundled assets, and sends links
 * to other hosts to external apps. It then loads either the main page, with stored credentials as
 * request headers, or the login page. A background thread later starts billing, runs
 * SyncPendingIds and starts GCM registration. Native results (account pick, file pick, location
 * permission, new intents, the back key) are passed back to the page by loading javascript: URLs.
 */
package com.dalrevik.mod_near_pie;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dalrevik.mod_near_pie.billing.BillingManager;
import com.dalrevik.mod_near_pie.utilities.GCMRegIdCreation;
import com.dalrevik.mod_near_pie.utilities.Global;
import com.dalrevik.mod_near_pie.utilities.ImageManager;
import com.dalrevik.mod_near_pie.utilities.LocationUpdator;
import com.dalrevik.mod_near_pie.utilities.SyncPendingIds;
import com.dalrevik.mod_near_pie.utilities.UploaderDialog;
import com.dalrevik.mod_near_pie.utilities.Utils;
import com.dalrevik.mod_near_pie.utilities.WebViewJavaScriptInterface;

import im.delight.android.webview.AdvancedWebView;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@TargetApi(16)
public class WebViewActivity extends FragmentActivity implements AdvancedWebView.Listener, AppConstants {
	/**
	 * Static so BillingManager can reload the page after restoring an account; it always points at
	 * the view of the most recently created activity.
	 */
	public static AdvancedWebView myWebView;
	GCMRegIdCreation gcmRegIdCreation;
	ImageManager imgManager;
	WebViewJavaScriptInterface javaScriptInterface;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.web_view_act);
		
		Window window = this.getWindow();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		    window.setStatusBarColor(Color.parseColor("#ff7675"));
		}
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		
		// Asked before the view exists; the answer arrives in onRequestPermissionsResult, which
		// starts LocationUpdator only when the permission is granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    locationPermissionRequest);
		}
		
		myWebView = (AdvancedWebView) findViewById(R.id.webview);
		imgManager = new ImageManager(this);
				
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			myWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		} else {
			myWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		myWebView.setListener(this, this);
		WebSettings webSettings = myWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAppCacheEnabled(false);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
				
		myWebView.setWebChromeClient(new WebChromeClient() {

		});
		
		myWebView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				Log.d("ACT_HOME", "Error in URL :  " + failingUrl);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean returnval = false;
				if(url != null && !("." + Uri.parse(url).getHost()).endsWith(".app-host.example")) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
					returnval = true;
				}
				return returnval;
			}
			
			// Serves the bundled web app files from assets instead of the network
			@TargetApi(11)
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,String url) {
				WebResourceResponse res = null;
				String baseUrl = "https://www.app-host.example";
				// Only these URLs are served from assets. Note that the ".html" test matches any
				// host, not only the base URL.
				if (url.equals(baseUrl + "/") || url.endsWith(".html")
						|| url.startsWith(baseUrl + "/css/")
						|| url.startsWith(baseUrl + "/js/")
						|| url.startsWith(baseUrl + "/bootstrap-material/")
						|| url.startsWith(baseUrl + "/font-awesome-")
						|| url.startsWith(baseUrl + "/images/logo.png")) {
					try {
						// The root URL maps to the bundled browse.html, so the first load never
						// needs the network for its page.
						if (url.equals(baseUrl + "/"))
							url += "browse.html";
						// Anything not .js, .css or .html, such as images/logo.png, is served with
						// the wildcard type.
						String mime = "*/*";
						if (url.endsWith(".js"))
							mime = "application/javascript";
						else if (url.endsWith(".css"))
							mime = "text/css";
						else if (url.endsWith(".html"))
							mime = "text/html";
						String path = url.replace("https://www.app-host.example",
								"webapp");
						int ind = path.indexOf("?");
						if (ind > 0)
							path = path.substring(0, ind);
						InputStream input = WebViewActivity.this.getAssets().open(path);
						res = new WebResourceResponse(mime, "UTF-8", input);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// If the asset is missing, open throws and res stays null, which makes the
					// WebView fetch the URL from the network.
					return res;
				}
				// Other images go through the cache
				if (url.endsWith(".png")) {
					// A null from the image cache falls through to the default handling, so the
					// image is loaded normally.
					InputStream image = imgManager.getImage(url);
					if (image != null) {
						return new WebResourceResponse("image/png", "UTF-8", image);
					}
				}
				return super.shouldInterceptRequest(view, url);
			}
		});

		final SharedPreferences prefs = getSharedPreferences("UserDetails", Context.MODE_PRIVATE);

		javaScriptInterface = new WebViewJavaScriptInterface(this, myWebView);
		myWebView.addJavascriptInterface(javaScriptInterface, "_ni");

		// Both keys must be present; otherwise the user is treated as logged out.
		if (prefs.contains("email") && prefs.contains("userKey")) {
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("email", prefs.getString("email", ""));
			headers.put("userKey", prefs.getString("userKey", ""));
			headers.put("ver", MANIFEST_VERSION + "");
			// The "js" extra from the launch intent is kept in Global.pendingJS only on the
			// logged-in path; on the login path it is dropped.
			Global.pendingJS = getBundleString(getIntent(), "js");
			myWebView.loadUrl("https://www.app-host.example", headers);
		} else {			
			// Not logged in: after setup, BillingManager searches the purchase history to restore
			// an account from an existing subscription.
			BillingManager.getInstance(this).startConnection(false);
			myWebView.loadUrl("https://www.app-host.example/userLogin.html");		
		}

		new Thread() {
			public void run() {
				Utils.sleep(3000);
				
				// Prefs are read again after the 3000 ms pause, so credentials saved during it
				// also trigger this. In that case startConnection runs a second time with true.
				if (prefs.contains("email") && prefs.contains("userKey")) {
					// Billing and SyncPendingIds are started on the UI thread; GCM registration
					// below is created on this background thread.
					WebViewActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							BillingManager.getInstance(WebViewActivity.this).startConnection(true);							
							new SyncPendingIds(WebViewActivity.this).execute();
						}
					});
				}
				gcmRegIdCreation = new GCMRegIdCreation(WebViewActivity.this,
						myWebView);
				gcmRegIdCreation.registerInBackground();
			};
		}.start();
	}

	@Override
	public void onBackPressed() {
		// The back key never closes the activity here; the page's backPressed() function decides
		// what happens.
		myWebView.loadUrl("javascript:backPressed();");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == activityRequestAccountSelect && resultCode == RESULT_OK) {
			// "authAccount" is the account-name extra returned by the account picker. quote turns
			// it into an escaped JS string literal, and a null email becomes the text "null".
			String email = intent.getStringExtra("authAccount");
			myWebView.loadUrl("javascript:login(" + JSONObject.quote(String.valueOf(email)) + ",false);");
		} else if (requestCode == activityRequestFileSelect && resultCode == RESULT_OK) {
			Uri selectedImage = intent.getData();
			UploaderDialog uploaderDialog = new UploaderDialog(
					WebViewActivity.this, selectedImage);
			uploaderDialog.show();
		} else {
			// Any other request code, or a result that is not OK, goes to AdvancedWebView, which
			// handles its own file-chooser results.
			myWebView.onActivityResult(requestCode, resultCode, intent);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// grantResults is empty when the request was cancelled, so the length check avoids an
		// index error.
		if (requestCode == locationPermissionRequest && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			new LocationUpdator(this).execute();
		}
	}

	@Override
	public void onPageStarted(String url, Bitmap favicon) {
	}

	@Override
	public void onPageFinished(String url) {
		
	}

	@Override
	public void onPageError(int errorCode, String description, String failingUrl) {
	}

	@Override
	public void onDownloadRequested(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {
	}

	@Override
	public void onExternalPageRequest(String url) {
		Toast.makeText(this, "onExternalPageRequest(url = " + url + ")", Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// The activity already has a loaded page here, so the script runs at once instead of going
		// through Global.pendingJS.
		String js = getBundleString(intent, "js");
		if (js != null) {
			myWebView.loadUrl("javascript:" + js);
		}
	}
	
	private String getBundleString(Intent intent, String key) {
		// Returns null when there is no intent, no extras or no value for the key.
		if (intent != null && intent.getExtras() != null)
			return intent.getExtras().getString(key);

		return null;
	}
}
