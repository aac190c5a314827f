/*
 * Robolectric tests drive the bill screen and its inquiry dialogs by clicking views and setting
 * text, then check the fields, toasts and started intents. StubServer records each order the app
 * posts and can mark one paid, so the whole gateway round trip runs inside one test. Screens often
 * replace themselves, so tests read the current one through G.currentActivity or follow the
 * started intent with TestSupport.follow. The private helpers at the end find the pay button,
 * title, amount and background resource that the tests compare.
 */
package com.brineno.app.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brineno.app.charge.activity.BillActivity;
import com.brineno.app.charge.activity.DashboardActivity;
import com.brineno.app.charge.activity.UriActivity;
import com.brineno.app.charge.dialog.InfoDialog;
import com.elmiyou.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** Bills and car fines: the bill screen, its two inquiries and the fine list. */
@RunWith(RobolectricTestRunner.class)
public class BillTest {

    @Test
    public void typedBillIsCheckedAndPaidThroughTheGateway() throws Exception {
        // The saved number is stored before any screen starts, because every test here starts its
        // screens only after this call.
        TestSupport.savedUser("09121234567");
        // Clearing the stub first keeps lastOrder null until this test's payment posts, so the
        // wait below cannot pass on an order left by an earlier test.
        StubServer.reset();
        DashboardActivity dashboard = TestSupport.start(DashboardActivity.class, new Intent());
        // The layout4 tile starts the bill screen; next takes the started intent and follow
        // launches the activity it names.
        TestSupport.click(dashboard.findViewById(R.id.layout4));
        BillActivity bill = (BillActivity) TestSupport.follow(TestSupport.next(dashboard));
        EditText billId = bill.findViewById(R.id.editBillID);
        // Only the last digit differs between these two ids, and the background flips from red to
        // green as the text is set, so the id is checked on every change without pressing
        // anything.
        billId.setText("1234567800127");
        assertEquals(R.drawable.edit_text_red, background(billId));
        billId.setText("1234567800126");
        assertEquals(R.drawable.edit_text_green, background(billId));
        ((EditText) bill.findViewById(R.id.editPaymentID)).setText("123461152");
        // The information block, amount and type image are asserted straight after typing, with no
        // wait, so they come from the two ids themselves and not from a server answer.
        assertTrue(bill.findViewById(R.id.layoutInformation).isShown());
        // The amount is shown with a thousands separator; the stored row below keeps the raw
        // 123400.
        assertEquals("123,400", amount(bill));
        assertEquals(R.drawable.bill2, background(bill.findViewById(R.id.imageBillType)));

        // The pay button posts the order on another thread, so the test polls the stub until it
        // has recorded the order.
        pay(bill);
        TestSupport.waitUntil(() -> StubServer.lastOrder() != null);
        Map<String, String> order = StubServer.lastOrder();
        assertEquals(Arrays.asList("1234567800126", "123461152"), Arrays.asList(order.get("billId"), order.get("paymentId")));
        // The one-element array lets the lambda keep the intent it polls for; the gateway page is
        // started on the application, not on the bill activity.
        Intent[] started = new Intent[1];
        TestSupport.waitUntil(() -> (started[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(order.get("paymentUrl"), started[0].getDataString());

        // The order is marked paid before the page is fetched, and redirects are not followed, so
        // the Location header holds the return URI that the browser would hand back to the app.
        StubServer.markPaid(order.get("orderHash"));
        HttpURLConnection page = (HttpURLConnection) new URL(started[0].getDataString()).openConnection();
        page.setInstanceFollowRedirects(false);
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")));
        // UriActivity takes the return URI and starts the next screen, which shows the receipt
        // dialog with the bill's type, ids and amount.
        TestSupport.follow(TestSupport.next(TestSupport.start(UriActivity.class, back)));
        List<String> receipt = TestSupport.texts(TestSupport.lastDialog().getWindow().getDecorView());
        assertTrue(receipt.toString(), receipt.containsAll(Arrays.asList(bill.getString(R.string.bill_type), "1234567800126", "123461152", "123,400")));
        // The stored row holds the raw amount, bill_type "2" to match the bill2 image, and
        // isOffline "0" for a gateway payment.
        ContentValues row = TestSupport.lastRow("bill");
        assertEquals(Arrays.asList("1234567800126", "123461152", "2", "123400", "0"), Arrays.asList(row.getAsString("bill_id"),
                row.getAsString("payment_id"), row.getAsString("bill_type"), row.getAsString("bill_amount"), row.getAsString("isOffline")));
    }

    @Test
    public void idsAreCheckedWhenScannedAndPaidAndTheirTypePicksTheMode() throws Exception {
        TestSupport.savedUser("09121234567");
        BillActivity bill = billScreen();
        // The scan button starts a scanner for a result with request code 1 and the SCAN action.
        TestSupport.click(bill.findViewById(R.id.ButtonScann));
        ShadowActivity.IntentForResult scan = Shadows.shadowOf(bill).getNextStartedActivityForResult();
        assertEquals(1, scan.requestCode);
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        // The 26-character result splits into a 13-character bill id and 13 characters whose
        // leading zeros the screen drops, so "0000123461152" becomes the payment id "123461152".
        Shadows.shadowOf(bill).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "1234567800126" + "0000123461152"));
        assertEquals("1234567800126", ((EditText) bill.findViewById(R.id.editBillID)).getText().toString());
        assertEquals("123461152", ((EditText) bill.findViewById(R.id.editPaymentID)).getText().toString());
        assertTrue(bill.findViewById(R.id.layoutInformation).isShown());

        // The payment id's own check holds, the check over both ids does not.
        ((EditText) bill.findViewById(R.id.editPaymentID)).setText("123461153");
        // Changing the payment id to one that fails the check over both ids hides the information
        // block straight away.
        assertFalse(bill.findViewById(R.id.layoutInformation).isShown());
        pay(bill);
        // Paying with a pair that fails the joint check shows not_valid_pay_and_bill_number, while
        // a bill id that fails its own check gives invalid_bill_number below.
        assertEquals(bill.getString(R.string.not_valid_pay_and_bill_number), ShadowToast.getTextOfLatestToast());
        ((EditText) bill.findViewById(R.id.editBillID)).setText("1234567800127");
        pay(bill);
        assertEquals(bill.getString(R.string.invalid_bill_number), ShadowToast.getTextOfLatestToast());

        // A bill of type 9 is a car fine, and any other type leads back to bills.
        type(bill, "1234567800193", "50061123");
        // Typing a fine id replaces the screen, and type() has already waited, so the new activity
        // is read from G.currentActivity rather than from bill.
        BillActivity fines = (BillActivity) G.currentActivity;
        assertEquals(bill.getString(R.string.pay_car_fine), title(fines));
        // Only the fine screen shows layoutRaahvar, besides its own title and the fine's amount.
        assertTrue(fines.findViewById(R.id.layoutRaahvar).isShown());
        assertEquals("50,000", amount(fines));
        // An id of another type, typed on the fine screen, switches back to the bill title, and
        // the image follows that type as bill3.
        type(fines, "1234567800231", "50061126");
        assertEquals(bill.getString(R.string.pay_bill), title((BillActivity) G.currentActivity));
        assertEquals(R.drawable.bill3, background(G.currentActivity.findViewById(R.id.imageBillType)));
    }

    @Test
    public void billInquiryFillsTheScreenAndIsClearedOnLeaving() throws Exception {
        TestSupport.savedUser("09121234567");
        BillActivity bill = billScreen();
        Dialog dialog = inquiry(bill);
        ((EditText) dialog.findViewById(R.id.edtBillId)).setText("1234567800127");
        TestSupport.click(dialog.findViewById(R.id.btnConfirm));
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("شناسه قبض معتبر نیست", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.edtBillId)).setText("1234567800126");
        TestSupport.click(dialog.findViewById(R.id.btnConfirm));
        // A valid id closes the dialog, copies the id into the screen's field and shows an amount
        // with no payment id typed.
        TestSupport.waitUntil(() -> !dialog.isShowing());
        assertEquals("1234567800126", ((EditText) bill.findViewById(R.id.editBillID)).getText().toString());
        assertTrue(bill.findViewById(R.id.layoutInformation).isShown());
        assertEquals("35,600", amount(bill));

        // Reopening the inquiry on the same screen brings back the last id typed.
        assertEquals("1234567800126", ((EditText) inquiry(bill).findViewById(R.id.edtBillId)).getText().toString());
        TestSupport.click(bill.findViewById(R.id.actionbarLogo));
        assertTrue(bill.isFinishing());
        // A new bill screen opened after leaving starts its inquiry dialog empty.
        assertEquals("", ((EditText) inquiry(billScreen()).findViewById(R.id.edtBillId)).getText().toString());
    }

    @Test
    public void carFineInquiryListsTheFinesAndOpensTheChosenOne() throws Exception {
        TestSupport.savedUser("09121234567");
        ((G) RuntimeEnvironment.getApplication()).fetchCarFineLastUpdate();
        TestSupport.waitUntil(() -> G.carFineLastUpdate != null);
        TestSupport.click(billScreen().findViewById(R.id.btnPayCarFine));
        BillActivity fines = (BillActivity) G.currentActivity;
        Dialog dialog = inquiry(fines);
        assertTrue(((TextView) dialog.findViewById(R.id.txtLastUpdate)).getText().toString().endsWith(G.carFineLastUpdate));
        TestSupport.click(dialog.findViewById(R.id.btnScan));
        ShadowActivity.IntentForResult scan = Shadows.shadowOf(fines).getNextStartedActivityForResult();
        // The fine scan uses request code 100, apart from the bill scan's 1, so each result
        // reaches its own handler.
        assertEquals(100, scan.requestCode);
        Shadows.shadowOf(fines).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "12345678"));
        // The scanned text lands in the static InfoDialog.barcodeField, which the tests read and
        // write directly.
        assertEquals("12345678", InfoDialog.barcodeField.getText().toString());
        TestSupport.click(dialog.findViewById(R.id.btnConfirm));
        ListView list = dialog.findViewById(R.id.lstFines);
        // Confirming fetches the fines; the list is filled asynchronously, so the wait holds until
        // both rows exist.
        TestSupport.waitUntil(() -> list.getChildCount() == 2);
        // The list shows the second fine's place and an amount written in Persian digits.
        assertTrue(TestSupport.texts(list.getChildAt(1)).containsAll(Arrays.asList("تهران - منطقه 7 - دوربین", "۵,۰۰۰")));

        TestSupport.click(list.getChildAt(1).findViewById(R.id.layoutCarFine));
        assertFalse(dialog.isShowing());
        // Choosing a fine closes the dialog and starts a bill screen from the application, with
        // that fine's id and an amount of 5,000 in Latin digits.
        BillActivity chosen = (BillActivity) TestSupport.follow(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(chosen.getString(R.string.pay_car_fine), title(chosen));
        assertEquals("012345678296", ((EditText) chosen.findViewById(R.id.editBillID)).getText().toString());
        assertTrue(chosen.findViewById(R.id.layoutInformation).isShown());
        assertEquals("5,000", amount(chosen));
    }

    @Test
    public void carFineInquiryShowsNoFinesAndRefusals() throws Exception {
        TestSupport.savedUser("09121234567");
        TestSupport.click(billScreen().findViewById(R.id.btnPayCarFine));
        BillActivity fines = (BillActivity) G.currentActivity;
        Dialog dialog = inquiry(fines);
        // Only a scan of 1 to 9 characters is taken.
        TestSupport.click(dialog.findViewById(R.id.btnScan));
        Shadows.shadowOf(fines).receiveResult(Shadows.shadowOf(fines).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "1234567890"));
        // A 10-character result is refused and leaves the field empty.
        assertEquals("", InfoDialog.barcodeField.getText().toString());
        TestSupport.click(dialog.findViewById(R.id.btnConfirm));
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // Confirming with the empty field shows a toast and never sets an adapter on the list.
        assertNull(((ListView) dialog.findViewById(R.id.lstFines)).getAdapter());
        InfoDialog.barcodeField.setText("12345676");
        TestSupport.click(dialog.findViewById(R.id.btnConfirm));
        // A valid number with nothing to pay shows txtNoFine instead of rows.
        TestSupport.waitUntil(() -> dialog.findViewById(R.id.txtNoFine).isShown());
    }

    /**
     * Both stored ids are cleared so a new screen never starts with ids left by an earlier test;
     * the extra carries the same pay_bill string that title() reads back.
     */
    private static BillActivity billScreen() {
        G.lastBillId = "";
        G.lastPaymentId = "";
        return TestSupport.start(BillActivity.class, new Intent().putExtra("activity_name", RuntimeEnvironment.getApplication().getString(R.string.pay_bill)));
    }

    /**
     * The same button opens the bill inquiry or the fine inquiry, depending on which screen is
     * passed.
     */
    private static Dialog inquiry(BillActivity bill) {
        TestSupport.click(bill.findViewById(R.id.btnInquiry));
        return TestSupport.lastDialog();
    }

    private static void type(BillActivity bill, String billId, String paymentId) {
        ((EditText) bill.findViewById(R.id.editBillID)).setText(billId);
        ((EditText) bill.findViewById(R.id.editPaymentID)).setText(paymentId);
        // The wait lets the screen react to the two ids, for example by switching to the fine
        // screen, before the caller reads G.currentActivity.
        TestSupport.settle(100);
    }

    private static void pay(BillActivity bill) {
        // The pay button is found by its text inside layoutMain, not by an id.
        TestSupport.click(TestSupport.withText(bill.findViewById(R.id.layoutMain), bill.getString(R.string.pay_bill)));
    }

    private static String title(BillActivity bill) {
        // The title lives in the action bar's custom view, not in the activity's own layout.
        return ((TextView) bill.getSupportActionBar().getCustomView().findViewById(R.id.actionbarLogoText)).getText().toString();
    }

    private static String amount(BillActivity bill) {
        return ((TextView) bill.findViewById(R.id.billAmount)).getText().toString();
    }

    private static int background(View view) {
        // The shadow reports the resource id the drawable was made from, so tests compare it with
        // R.drawable values.
        return Shadows.shadowOf(view.getBackground()).getCreatedFromResId();
    }
}
