/*
 * Exercises what a receipt offers and the nearby purchase UI. The tests cover buying again from an
 * SMS receipt by USSD or by payment page; the buy-again toggle beside a buy button; building the
 * purchase dialog without keys or without an activity; storing two receipts in a row; sharing a
 * receipt as text or as an image; and filling the number from a contact. Receipts come from
 * feeding an operator SMS to SmsReceiver over a screen, and the contacts come from the nested
 * ContentProvider registered under the contacts authority.
 */
package com.brineno.app.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.brineno.app.charge.activity.PurchaseActivity;
import com.brineno.app.charge.activity.ResultsActivity;
import com.brineno.app.charge.activity.TopUpActivity;
import com.brineno.app.charge.customview.PurchaseView;
import com.brineno.app.charge.dialog.DialogHelper;
import com.elmiyou.app.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import stubserver.StubServer;

/** What a receipt offers (buy again, share) and picking the number from the contacts. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptTest {

    @Test
    public void buyAgainRepeatsThePurchaseOfTheReceipt() {
        TestSupport.savedUser("09221234567");
        TopUpTest.allowCalls();
        TopUpActivity topUp = TestSupport.start(TopUpActivity.class, new Intent());
        // The top-up receipt is repeated for its own number and amount: USSD gets 010000 and
        // 9351234567, even though the saved user is 09221234567.
        View receipt = smsReceipt(topUp, "3000111111", TopUpTest.TOP_UP_SMS);
        TestSupport.click(TestSupport.withText(receipt, topUp.getString(R.string.buy_again)));
        // After buy again, the same receipt shows the closing label.
        assertNotNull(TestSupport.withText(receipt, topUp.getString(R.string.closing)));
        TestSupport.click(receipt.findViewById(R.id.layoutUSSD));
        assertEquals(TopUpTest.ussd("1", "2000", "010000", "9351234567"), TopUpTest.dialled(topUp));

        // Repeating a PIN receipt through the Internet choice places an order with the receipt's
        // product id and the saved user's number.
        receipt = smsReceipt(topUp, "9000111111", PinTest.PIN_SMS);
        TestSupport.click(TestSupport.withText(receipt, topUp.getString(R.string.buy_again)));
        TestSupport.click(receipt.findViewById(R.id.layoutInternet));
        TestSupport.waitUntil(() -> Shadows.shadowOf(topUp).peekNextStartedActivity() != null);
        assertEquals(StubServer.lastOrder().get("paymentUrl"), TestSupport.next(topUp).getDataString());
        assertEquals("CC-RTL-10000", StubServer.lastOrder().get("productId"));
        assertEquals("09221234567", StubServer.lastOrder().get("cellphone"));
    }

    @Test
    public void buyAgainBesideTheBuyButtonClosesItsPanelAndKeepsTheChosenWayToPay() {
        TestSupport.savedUser("09351234567");
        TopUpTest.allowCalls();
        TopUpActivity topUp = TestSupport.start(TopUpActivity.class, new Intent());
        ContentValues params = new ContentValues();
        params.put("activityName", "");
        params.put("operator", "MTN");
        params.put("cellphone", "09351234567");
        params.put("price", "1000");
        PurchaseView view = new PurchaseView(topUp);
        view.addBuyButton(topUp, topUp.getString(R.string.buy_charge), "topup", params);
        // The mobile choice is picked before buy again is added, and it must survive the toggle.
        TestSupport.click(view.createPaymentSelector("topup").findViewById(R.id.layoutMobile));
        view.addBuyAgainButton(topUp, "topup", new JSONObject());
        View buyAgain = view.getChildAt(1);
        // Two clicks open and then close the buy-again panel, so the view ends with its two
        // original children and buy again still at index 1.
        TestSupport.click(buyAgain);
        TestSupport.click(buyAgain);
        assertEquals(Arrays.asList(2, buyAgain), Arrays.asList(view.getChildCount(), view.getChildAt(1)));
        // Child 0 is the buy button; with the mobile choice kept, it starts ResultsActivity, the
        // in-app route.
        TestSupport.click(view.getChildAt(0));
        TestSupport.waitUntil(() -> Shadows.shadowOf(topUp).peekNextStartedActivity() != null);
        assertEquals(new ComponentName(topUp, ResultsActivity.class), TestSupport.next(topUp).getComponent());
    }

    @Test
    public void purchaseDialogIsBuiltWithoutKeysOrWithoutAnActivity() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // The first helper gets data but no keys. The second has a null activity and still shows
        // the keyed value through the application context it was given.
        DialogHelper noKeys = new DialogHelper(screen, G.appContext).setType("purchaseDialog");
        noKeys.setData(new JSONObject().put("مبلغ", "1,000"));
        assertTrue(noKeys.build().isShowing());
        DialogHelper noActivity = new DialogHelper(null, G.appContext).setType("purchaseDialog");
        noActivity.setKeys(new ArrayList<>(Arrays.asList("مبلغ")));
        noActivity.setData(new JSONObject().put("مبلغ", "1,000"));
        assertTrue(TestSupport.texts(noActivity.build().getWindow().getDecorView()).contains("1,000"));
    }

    @Test
    public void secondReceiptOfOneScreenIsStoredWithoutTheColumnsOfTheFirst() throws Exception {
        TestSupport.savedUser("09351234567");
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // One PurchaseActivity instance handles both receipts. The bill row must keep its bill_id
        // even though a top-up receipt with other columns was stored first.
        PurchaseActivity receipts = new PurchaseActivity();
        receipts.showPurchaseDialog(screen, new JSONObject().put("type", "TopUp-MTN").put("refId", "111").put("price", "1000")
                .put("cellphone", "09351234567"), "topup", "TopUp-Offline", true, false, false);
        receipts.showPurchaseDialog(screen, new JSONObject().put("type", "Bill").put("refId", "222").put("billType", "2")
                .put("price", "123400").put("billId", "1234567800126").put("paymentId", "123461152"), "bill", "Bill-Offline", true, false, false);
        assertEquals("1234567800126", TestSupport.lastRow("bill").getAsString("bill_id"));
    }

    @Test
    public void receiptIsSharedAsTextOrAsImage() {
        TestSupport.savedUser("09351234567");
        TopUpActivity topUp = TestSupport.start(TopUpActivity.class, new Intent());
        View receipt = smsReceipt(topUp, "3000111111", TopUpTest.TOP_UP_SMS);
        TestSupport.click(receipt.findViewById(R.id.imgShare));
        View share = TestSupport.lastDialog().getWindow().getDecorView();

        TestSupport.click(share.findViewById(R.id.layoutShareText));
        // Each share goes through a chooser whose target intent sits in EXTRA_INTENT. The text
        // body lists the number, the amount with separators and the tracking code, one per line.
        Intent text = TestSupport.next(topUp).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", text.getType());
        String body = text.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("شماره تلفن: 09351234567\nمبلغ: 10,000\nکد پیگیری: 123456"));

        TestSupport.click(share.findViewById(R.id.layoutShareImage));
        // The image share attaches receipt.jpg through its stream URI, and a non-empty file shows
        // the bitmap was written.
        Intent image = TestSupport.next(topUp).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", image.getType());
        File picture = new File(((Uri) image.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("receipt.jpg", picture.getName());
        assertTrue(picture.length() > 0);

        // without storage the image share explains why; the text share still sends the receipt
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestSupport.click(share.findViewById(R.id.layoutShareImage));
        TestSupport.click(share.findViewById(R.id.layoutShareText));
        assertEquals(body, ((Intent) TestSupport.next(topUp).getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void numberIsPickedFromTheContacts() {
        TestSupport.savedUser("09121234567");
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // READ_CONTACTS is granted, and the nested provider is registered under the contacts
        // authority so that the picked URI's queries reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        TopUpActivity topUp = TestSupport.start(TopUpActivity.class, new Intent());
        TestSupport.click(topUp.findViewById(R.id.loadFromContacts));
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(topUp).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.intent.getData());
        // Contact id 7 matches the _id of the one row the provider returns.
        Intent picked = new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7"));
        Shadows.shadowOf(topUp).receiveResult(pick.intent, Activity.RESULT_OK, picked);

        // the landline is left out, only the leading country code is cut; of the mobile numbers the user picks one
        View numbers = TestSupport.lastDialog().getWindow().getDecorView();
        assertNotNull(TestSupport.withText(numbers, "09127654321"));
        assertNotNull(TestSupport.withText(numbers, "09123987654"));
        // Picking a number fills the phone field, and the amount seek bar then has a maximum of
        // 10.
        TestSupport.click((View) TestSupport.withText(numbers, "09351112233").getParent());
        assertEquals("09351112233", ((EditText) topUp.findViewById(R.id.editPhone)).getText().toString());
        assertEquals(10, ((SeekBar) topUp.findViewById(R.id.SeekBar)).getMax());
    }

    /** The receipt dialog that an operator's SMS shows over the screen. */
    private static View smsReceipt(Activity screen, String sender, String text) {
        // The settle lets the dialog appear before it is read.
        new SmsReceiver().onReceive(screen, TestSupport.sms(sender, text));
        TestSupport.settle(100);
        return TestSupport.lastDialog().getWindow().getDecorView();
    }

    /** One contact with two mobile numbers with the country code, a landline and a third mobile number. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Queries whose path starts with /data/phones get the numbers, with the number in
            // data1 and its type in data2; any other query gets the single contact row.
            if (uri.getPath().startsWith("/data/phones")) {
                MatrixCursor phones = new MatrixCursor(new String[]{"data1", "data2"});
                phones.addRow(new Object[]{"+98 912 765 4321", 2});
                phones.addRow(new Object[]{"98 912 398 7654", 2});
                phones.addRow(new Object[]{"021 8877 6655", 1});
                phones.addRow(new Object[]{"0935 111 2233", 3});
                return phones;
            }
            MatrixCursor contact = new MatrixCursor(new String[]{"_id", "display_name", "has_phone_number"});
            contact.addRow(new Object[]{"7", "سارا", "1"});
            return contact;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
