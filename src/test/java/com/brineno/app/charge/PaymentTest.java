/*
 * Checks three ways an order is paid: a gateway page opened with ACTION_VIEW whose return is
 * replayed; a page opened for a result; and in-app payment through PaymentInitiator, verified in
 * ResultsActivity. Each test buys on a screen and reads the order the stub server recorded. It
 * then expects a receipt dialog and a stored row only once the order counts as paid. The
 * PaymentInitiator answer is static and is set back to unpaid after every test.
 */
package com.brineno.app.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;

import com.brineno.app.charge.activity.DialogActivity;
import com.brineno.app.charge.activity.PinActivity;
import com.brineno.app.charge.activity.ResultsActivity;
import com.brineno.app.charge.activity.TopUpActivity;
import com.elmiyou.app.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ir.pec.mpl.pecpayment.view.PaymentInitiator;
import stubserver.StubServer;

/** Paying through the gateway page (return by the URI scheme) and in the app (PaymentInitiator, then verify). */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    @After
    public void unpaid() {
        // This runs after every test, failed ones included, so a paid answer set during one test
        // can't make a later in-app payment succeed.
        PaymentInitiator.setAnswerPaid(false);
    }

    @Test
    public void gatewayOrderOpensThePaymentPageWhoseReturnShowsTheReceipt() throws Exception {
        TestSupport.savedUser("09351234567");
        TopUpActivity topUp = TestSupport.start(TopUpActivity.class, new Intent());
        TestSupport.click(topUp.findViewById(R.id.layoutInternet));
        // The order is placed with the Internet choice. The opened page is the order's paymentUrl,
        // and the order asks the gateway to come back through the app's URI scheme.
        Intent page = order(topUp);
        Map<String, String> order = StubServer.lastOrder();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(order.get("paymentUrl"), page.getDataString());
        assertEquals("MTN", order.get("type"));
        assertEquals("1000", order.get("amount"));
        assertEquals("09351234567", order.get("cellphone"));
        assertEquals("Internet", order.get("issuer"));
        assertEquals("elmiyoucharge://purchase/", order.get("redirectUrl"));

        // Returning before the server marks the order paid gives the failure dialog with the error
        // guide and stores no topup row.
        TestSupport.returnFrom(page);
        List<String> error = TestSupport.texts(TestSupport.lastDialog().getWindow().getDecorView());
        assertTrue(error.toString(), error.containsAll(Arrays.asList("پرداخت انجام نشد", topUp.getString(R.string.error_guide))));
        assertTrue(TestSupport.lastRow("topup").size() == 0);

        // After markPaid, the same return leads to DialogActivity with the receipt: operator name,
        // number, amount 1,000 and the online label. It also stores a row with isOffline 0.
        StubServer.markPaid(order.get("orderHash"));
        assertEquals(DialogActivity.class, TestSupport.returnFrom(page).getClass());
        List<String> receipt = TestSupport.texts(TestSupport.lastDialog().getWindow().getDecorView());
        assertTrue(receipt.toString(), receipt.containsAll(Arrays.asList("ایرانسل", "09351234567", "1,000", "آنلاین")));
        ContentValues row = TestSupport.lastRow("topup");
        assertEquals("MTN", row.getAsString("operator"));
        assertEquals("1000", row.getAsString("amount"));
        assertEquals("0", row.getAsString("isOffline"));
    }

    @Test
    public void zarinpalPageIsOpenedForAResult() throws Exception {
        TestSupport.savedUser("09351234567");
        TopUpActivity topUp = TestSupport.start(TopUpActivity.class, new Intent());
        TestSupport.click(topUp.findViewById(R.id.layoutZarinpal));
        TestSupport.click(TopUpTest.buyButton(topUp));
        // This choice opens the page for a result, so the test waits for a for-result start rather
        // than a plain one, and it expects request code 202.
        TestSupport.waitUntil(() -> Shadows.shadowOf(topUp).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult page = Shadows.shadowOf(topUp).getNextStartedActivityForResult();
        assertEquals(202, page.requestCode);
        assertEquals(StubServer.lastOrder().get("paymentUrl"), page.intent.getDataString());
        assertEquals("Zarinpal", StubServer.lastOrder().get("issuer"));
        // A cancelled result is reported with the pay_not_complete toast.
        Shadows.shadowOf(topUp).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
        assertEquals(topUp.getString(R.string.pay_not_complete), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inAppPaymentShowsTheReceiptOnlyWhenPaid() throws Exception {
        TestSupport.savedUser("09221234567");
        PinActivity pin = TestSupport.start(PinActivity.class, new Intent());
        TestSupport.click(pin.findViewById(R.id.layoutMobile));
        // An unpaid answer finishes the results screen without a receipt; the order still names
        // the in-app issuer and the user's number.
        Activity results = payInApp(pin, false);
        assertTrue(results.isFinishing());
        assertNull(TestSupport.next(results));
        assertEquals("PecMplNew", StubServer.lastOrder().get("issuer"));
        assertEquals("09221234567", StubServer.lastOrder().get("operatingCellphone"));

        // A second order on the same screen, this time paid, ends in DialogActivity with a receipt
        // and a pin row with isOffline 0.
        Activity verified = payInApp(pin, true);
        TestSupport.waitUntil(() -> Shadows.shadowOf(verified).peekNextStartedActivity() != null);
        Activity dialog = TestSupport.follow(TestSupport.next(verified));
        assertEquals(DialogActivity.class, dialog.getClass());
        List<String> receipt = TestSupport.texts(TestSupport.lastDialog().getWindow().getDecorView());
        assertTrue(receipt.toString(), receipt.containsAll(Arrays.asList("رایتل", "2,000", "آنلاین")));
        ContentValues row = TestSupport.lastRow("pin");
        assertEquals("CC-RTL-2000", row.getAsString("pin_product_kind"));
        assertEquals("0", row.getAsString("isOffline"));
    }

    /** Buys, waits for the screen to open what the order's answer asks for, and hands it back. */
    static Intent order(Activity screen) {
        // The start comes some time after the click, so the loop waits until a started activity is
        // queued on the screen's shadow.
        TestSupport.click(TopUpTest.buyButton(screen));
        TestSupport.waitUntil(() -> Shadows.shadowOf(screen).peekNextStartedActivity() != null);
        return TestSupport.next(screen);
    }

    /** Orders in the app, pays (or not) in the payment screen and hands its answer to ResultsActivity. */
    static Activity payInApp(Activity screen, boolean paid) throws Exception {
        Intent start = order(screen);
        // The in-app route must start ResultsActivity, and the assertion fails at once if the
        // order took another route, such as a payment page.
        assertEquals(ResultsActivity.class.getName(), start.getComponent().getClassName());
        return TestSupport.payInApp(TestSupport.follow(start), paid);
    }
}
