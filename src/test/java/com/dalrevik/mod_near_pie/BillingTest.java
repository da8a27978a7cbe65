package com.dalrevik.mod_near_pie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import backend.BackendServer;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.dalrevik.mod_near_pie.utilities.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest extends AppTest {

    private static final String MONTHLY = "nearpie.premium.subs2.monthly";
    private static final String PAYMENT = "/api/users/paymentRecieved";

    /**
     * With a null token the JSON has no purchaseToken, which is the shape the app keeps locally
     * instead of reporting.
     */
    private static Purchase purchase(String orderId, String token) throws Exception {
        JSONObject json = new JSONObject().put("orderId", orderId).put("productId", MONTHLY);
        return new Purchase(token == null ? json.toString() : json.put("purchaseToken", token).toString(), "");
    }

    private SharedPreferences user() {
        return app.getSharedPreferences("UserDetails", 0);
    }

    private SharedPreferences pending() {
        return app.getSharedPreferences("purJson", 0);
    }

    @Test
    public void signedOutStartRestoresTheAccountOfAnExistingSubscription() throws Exception {
        launch();
        // Lets the start's delayed work finish, so that finding no email really means a signed-out
        // start stores none.
        awaitDelayedStart();
        assertFalse(user().contains("email"));

        signIn("owner@example.com");
        // Reports order GPA.1 to the backend under this account, so the backend knows who owns
        // token tok-1 when it is looked up later.
        Utils.postData(app, "https://www.app-host.example" + PAYMENT, purchase("GPA.1", "tok-1").getOriginalJson(), null);
        // Clearing UserDetails and calling cleanStart again makes this a signed-out start on a
        // device that still owns the purchase.
        user().edit().clear().commit();
        cleanStart();
        BillingClient.recordPurchase(purchase("GPA.1", "tok-1"));
        launch();

        // Loading the bare app host rather than the login page shows that the start found the
        // owner and signed in.
        await("the restore", () -> "https://www.app-host.example".equals(page().getLastLoadedUrl()));
        assertEquals("owner@example.com", user().getString("email", null));
        assertEquals("key-owner@example.com", user().getString("userKey", null));
    }

    @Test
    public void productsReachThePage() throws Exception {
        signIn("shopper@example.com");
        launch();
        // An empty list serialises as "[]", two characters long, so a length above 2 means at
        // least one product has arrived.
        await("the products", () -> bridge().getSubsDetails().length() > 2);

        JSONArray products = new JSONArray(bridge().getSubsDetails());
        assertEquals(2, products.length());
        for (int i = 0; i < 2; i++) {
            JSONObject product = products.getJSONObject(i);
            boolean month = product.getString("type").equals("month");
            // type tells the two products apart; anything that isn't month is checked against the
            // weekly values.
            assertEquals(month ? "₹99.00" : "₹29.00", product.getString("price"));
            assertEquals("INR", product.getString("currency"));
            assertEquals(month ? "Near Pie Premium (monthly)" : "Near Pie Premium (weekly)", product.getString("title"));
            assertTrue(product.getString("desc").startsWith("Premium features"));
        }
    }

    @Test
    public void completedPurchaseIsReportedAndAnUnconfirmedOneKept() throws Exception {
        signIn("buyer@example.com");
        launch();
        await("the products", () -> bridge().getSubsDetails().length() > 2);
        bridge().buy("buyer@example.com", "month");
        // Waits out the delayed start to show that starting a purchase posts no payment by itself.
        awaitDelayedStart();
        assertTrue(BackendServer.held("buyer@example.com", PAYMENT).isEmpty());

        BillingClient.completePurchase(purchase("GPA.2", "tok-2"));
        // The page script is loaded after the purchase has been handled, so once it appears the
        // payment post can be checked.
        await("the report", () -> "javascript:setSubsInfo();closeLmtMdl();".equals(page().getLastLoadedUrl()));
        JSONObject reported = new JSONObject(BackendServer.held("buyer@example.com", PAYMENT).get(0));
        assertEquals("GPA.2", reported.getString("orderId"));
        assertEquals("₹99.00", reported.getString("price"));
        assertEquals("INR", reported.getString("currency"));
        // A purchase that was reported leaves nothing kept for a retry.
        assertNull(pending().getString("jsonData", null));

        // Without a token the purchase is not reported but written to purJson under jsonData.
        BillingClient.completePurchase(purchase("GPA.3", null));
        await("the kept copy", () -> pending().contains("jsonData"));
        assertEquals("GPA.3", new JSONObject(pending().getString("jsonData", null)).getString("orderId"));
    }

    @Test
    public void keptPurchaseIsSentAgainWhenBillingStarts() throws Exception {
        // Acts as a purchase kept by an earlier run that could not report it; a signed-in start
        // should send it and then remove it.
        pending().edit().putString("jsonData", purchase("GPA.4", "tok-4").getOriginalJson()).commit();
        signIn("retry@example.com");
        launch();
        await("the retry", () -> !pending().contains("jsonData"));
        assertEquals("GPA.4", new JSONObject(BackendServer.held("retry@example.com", PAYMENT).get(0)).getString("orderId"));
    }
}
