/*
 * Each test builds a MerchantActivity and an order, and start launches the SDK screen that the
 * merchant's pay call asked for. The test then drives that screen with nextStarted, settle,
 * openInBrowser and installApp, and collects the merchant's result with resultOf. The gateway
 * server is static, started once and reused by every test of the run, while the merchant and the
 * order are new for each test. Gateway calls answer on background threads and post back to the
 * main looper, so every wait goes through idleUntil, which pumps that looper.
 */
package com.dorlera.cashfreesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.dorlera.cashfreesdk.example.MerchantActivity;
import com.dorlera.cashfreesdk.state.CheckoutConstants;
import com.dorlera.cashfreesdk.stub.GatewayServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * A merchant starts the payment through PaymentSession against the gateway stand-in; the screen
 * that the SDK started runs, and its result goes back to the merchant.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PaymentFlowTest {
    protected static GatewayServer gateway;
    protected MerchantActivity merchant;
    protected Map<String, String> order = new HashMap<>();
    private Intent started;

    @Before
    public void startGatewayAndMerchant() throws IOException {
        // The server starts only on the first test; later tests reuse it, so state it keeps, such
        // as merchantNames, carries over unless overwritten.
        if (gateway == null) gateway = GatewayServer.start();
        gateway.merchantNames.put("APP1", "Demo Store");
        merchant = Robolectric.buildActivity(MerchantActivity.class).setup().get();
        order.put("appId", "APP1");
        order.put("orderId", "ORDER1");
        order.put("orderAmount", "100.00");
        order.put("customerName", "Asha");
        order.put("customerPhone", "9876543210");
    }

    protected <T extends Activity> T start(CheckoutConstants.PaymentMode mode, Class<T> screen) {
        merchant.pay(order, "TOKEN1", mode);
        ShadowActivity.IntentForResult intent = shadowOf(merchant).getNextStartedActivityForResult();
        // Checks that screenFor chose the expected screen and that the fixed request code was
        // used. The screen is then built from that very intent, so it gets the merchant's extras.
        assertEquals(screen.getName(), intent.intent.getComponent().getClassName());
        assertEquals(9919, intent.requestCode);
        // The intent is kept so resultOf can answer this same request.
        started = intent.intent;
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /** Runs the main looper until the condition holds, while the gateway answers on other threads. */
    protected static void idleUntil(BooleanSupplier condition) {
        // A ten-second ceiling makes a flow that never reaches the condition fail with "timed out"
        // instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // This runs the posted callbacks, such as an ApiRequest answer; the short sleep then
            // lets the background threads progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The activity that the screen starts next, once it has started one. */
    protected static ShadowActivity.IntentForResult nextStarted(Activity screen) {
        // The wait also stops when the screen finishes without starting anything, so the returned
        // value can be null and the caller sees that instead of a timeout.
        idleUntil(() -> shadowOf(screen).peekNextStartedActivityForResult() != null || screen.isFinishing());
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    /** Waits for the screen to close and hands its result to the merchant. */
    protected Map<String, String> resultOf(Activity screen) {
        idleUntil(screen::isFinishing);
        // Replays the screen's result code and intent into the merchant's onActivityResult, as
        // Android does after finish.
        shadowOf(merchant).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return merchant.result;
    }

    /** The payer's app settles the transaction of the UPI link it was opened with. */
    protected static void settle(Uri upiLink, String status) {
        // The tr query parameter of the link names the transaction on the gateway.
        gateway.settle(upiLink.getQueryParameter("tr"), status);
    }

    /** The browser opens the page of the intent with the intent's headers. */
    protected static void openInBrowser(Intent intent) throws IOException {
        HttpURLConnection page = (HttpURLConnection) new URL(intent.getDataString()).openConnection();
        // The Authorization header is read from the com.android.browser.headers bundle, the extra
        // a browser takes its request headers from.
        page.setRequestProperty("Authorization", intent.getBundleExtra("com.android.browser.headers").getString("Authorization"));
        assertEquals(200, page.getResponseCode());
    }

    /** Installs an app whose activity opens upi:// links. */
    protected static void installApp(String packageName, String label, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        // versionCode 5 gives versionName 5.0.
        info.versionName = versionCode + ".0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ComponentName component = new ComponentName(packageName, packageName + ".PayActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("upi");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }
}
