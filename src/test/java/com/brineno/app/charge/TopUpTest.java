package com.brineno.app.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brineno.app.charge.activity.DashboardActivity;
import com.brineno.app.charge.activity.PermissionsResultActivity;
import com.brineno.app.charge.activity.PurchaseActivity;
import com.brineno.app.charge.activity.TopUpActivity;
import com.elmiyou.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Top-up: the screen, its checks, and paying by USSD with the operator's SMS that follows. */
@RunWith(RobolectricTestRunner.class)
public class TopUpTest {

    static final String TOP_UP_SMS = "رسید خرید\nشارژ مستقیم ایرانسل\nمبلغ: 10000\nشماره: 09351234567\nکد پیگیری: 123456\n";

    @Test
    public void topUpTileOpensTheScreenThatBuildsTheCharge() throws Exception {
        TestSupport.savedUser("09121234567");
        allowCalls();
        DashboardActivity dashboard = TestSupport.start(DashboardActivity.class, new Intent());
        TestSupport.click((View) dashboard.findViewById(R.id.txt2).getParent());
        TopUpActivity topUp = (TopUpActivity) TestSupport.follow(TestSupport.next(dashboard));
        EditText phone = topUp.findViewById(R.id.editPhone);
        EditText amount = topUp.findViewById(R.id.editAmount);
        SeekBar seekBar = topUp.findViewById(R.id.SeekBar);
        View amazing = topUp.findViewById(R.id.layoutAmazingCharge);
        assertEquals("09121234567", phone.getText().toString());
        assertFalse(amount.isEnabled() || amazing.isShown());
        assertEquals(4, seekBar.getMax());

        type(phone, "09351234567");
        assertTrue(amount.isEnabled() && amazing.isShown());
        assertEquals(10, seekBar.getMax());
        TestSupport.click(topUp.findViewById(R.id.ButtonRTL));
        assertEquals("092", phone.getText().toString());
        TestSupport.click(topUp.findViewById(R.id.ButtonMTN));
        assertEquals("093", phone.getText().toString());
        type(phone, "09351234567");
        seekBar.setProgress(6);
        assertEquals("10,000", amount.getText().toString());
        ((CheckBox) topUp.findViewById(R.id.AmazingCharge)).setChecked(true);
        TestSupport.click(buyButton(topUp));
        assertEquals(ussd("1", "2100", "010000", "9351234567"), dialled(topUp));
    }

    @Test
    public void ussdTopUpEndsInTheReceiptOfTheOperatorSms() throws Exception {
        TestSupport.savedUser("09351234567");
        allowCalls();
        ActivityController<TopUpActivity> screen = Robolectric.buildActivity(TopUpActivity.class).setup();
        TestSupport.settle(100);
        ((SeekBar) screen.get().findViewById(R.id.SeekBar)).setProgress(6);
        TestSupport.click(buyButton(screen.get()));
        assertEquals(ussd("1", "2000", "010000", "9351234567"), dialled(screen.get()));

        // the dialler covers the app; then the operator's receipt arrives
        screen.pause().stop();
        new SmsReceiver().onReceive(G.appContext, TestSupport.sms("3000111111", TOP_UP_SMS));
        Activity splash = TestSupport.follow(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        TestSupport.follow(TestSupport.next(splash));
        List<String> receipt = TestSupport.texts(TestSupport.lastDialog().getWindow().getDecorView());
        assertTrue(receipt.toString(), receipt.containsAll(Arrays.asList("ایرانسل", "09351234567", "10,000", "123456", "آفلاین")));
        ContentValues row = TestSupport.lastRow("topup");
        assertEquals("MTN", row.getAsString("operator"));
        assertEquals("10000", row.getAsString("amount"));
        assertEquals("09351234567", row.getAsString("cell_phone"));
        assertEquals("123456", row.getAsString("tran_id"));
        assertEquals("1", row.getAsString("isOffline"));
    }

    @Test
    public void ussdWithoutCallAndSmsPermissionHandsOverToThePermissionScreen() throws Exception {
        TestSupport.savedUser("09351234567");
        TopUpActivity topUp = TestSupport.start(TopUpActivity.class, new Intent());
        TestSupport.click(buyButton(topUp));
        assertNull(TestSupport.next(topUp));
        View notice = TestSupport.lastDialog().getWindow().getDecorView();
        assertTrue(TestSupport.texts(notice).contains(topUp.getString(R.string.call_permission_description)));
        TestSupport.click(TestSupport.withText(notice, topUp.getString(R.string.understand)));

        Intent handOver = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PermissionsResultActivity.class.getName(), handOver.getComponent().getClassName());
        assertEquals("topup", handOver.getStringExtra("service"));
        assertEquals("MTN", handOver.getStringExtra("operator"));
        assertEquals("9351234567", handOver.getStringExtra("phoneNumber"));
        assertEquals("1000", handOver.getStringExtra("price"));
    }

    @Test
    public void wiMaxFromOperatorServicesTakesOnly094Numbers() throws Exception {
        TestSupport.savedUser("09351234567");
        allowCalls();
        Intent wiMax = new Intent().putExtra("activityName", "WiMax").putExtra("activityTitle", "خرید شارژ وایمکس")
                .putExtra("operatorName", "mtn");
        TopUpActivity topUp = TestSupport.start(TopUpActivity.class, wiMax);
        EditText phone = topUp.findViewById(R.id.editPhone);
        assertEquals("خرید شارژ وایمکس", PurchaseActivity.logoText.getText().toString());
        assertFalse(topUp.findViewById(R.id.layoutChooseOperators).isShown());
        assertFalse(topUp.findViewById(R.id.layoutAmazingCharge).isShown());
        assertEquals("094", phone.getText().toString());

        type(phone, "09351234567");
        TestSupport.click(buyButton(topUp));
        assertEquals(topUp.getString(R.string.incorrect_cellphone_for_charge), ShadowToast.getTextOfLatestToast());
        assertNull(TestSupport.next(topUp));
        type(phone, "09401234567");
        TestSupport.click(buyButton(topUp));
        assertEquals(ussd("1", "2300", "001000", "9401234567"), dialled(topUp));
    }

    @Test
    public void chargeCheckRefusesEachWrongNumberOrAmountWithItsMessage() {
        TestSupport.savedUser("09351234567");
        allowCalls();
        TopUpActivity topUp = TestSupport.start(TopUpActivity.class, new Intent());
        EditText phone = topUp.findViewById(R.id.editPhone);
        EditText amount = topUp.findViewById(R.id.editAmount);
        SeekBar seekBar = topUp.findViewById(R.id.SeekBar);
        CheckBox amazing = topUp.findViewById(R.id.AmazingCharge);
        String wrongNumber = topUp.getString(R.string.incorrect_cellphone_for_charge);
        String limit = topUp.getString(R.string.chargeLimitTopUp);

        type(phone, "");
        refused(topUp, wrongNumber);
        type(phone, "09412345678");
        refused(topUp, wrongNumber);
        TestSupport.click(topUp.findViewById(R.id.ButtonMCI));
        type(phone, "09812345678");
        refused(topUp, wrongNumber);
        TestSupport.click(topUp.findViewById(R.id.ButtonRTL));
        type(phone, "09812345678");
        refused(topUp, wrongNumber);

        type(phone, "09221234567");
        amazing.setChecked(true);
        refused(topUp, null);
        assertTrue(TestSupport.texts(TestSupport.lastDialog().getWindow().getDecorView())
                .contains(topUp.getString(R.string.rtl_message)));
        TestSupport.click(topUp.findViewById(R.id.ButtonMTN));
        type(phone, "09351234567");
        seekBar.setProgress(2);
        amazing.setChecked(true);
        refused(topUp, null);
        assertTrue(TestSupport.texts(TestSupport.lastDialog().getWindow().getDecorView())
                .contains(topUp.getString(R.string.mtn_message)));

        amazing.setChecked(false);
        type(amount, "400");
        refused(topUp, limit);
        type(amount, "100000");
        G.userInfoPrefs.edit().putString("email", "user@").commit();
        refused(topUp, topUp.getString(R.string.incorrect_email));
    }

    static void allowCalls() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CALL_PHONE, Manifest.permission.RECEIVE_SMS);
    }

    /** The buy button that PurchaseView adds at the end of the screen. */
    static View buyButton(Activity screen) {
        ViewGroup main = screen.findViewById(R.id.layoutMain);
        return ((ViewGroup) main.getChildAt(main.getChildCount() - 1)).getChildAt(0);
    }

    static void type(EditText field, String text) {
        field.setText(text);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    static String ussd(String service, String operator, String amount, String phone) {
        return "*788*97*000123" + service + operator + amount + phone + "0000000000000*1#";
    }

    /** The USSD code the screen dialled. */
    static String dialled(Activity screen) {
        Intent call = TestSupport.next(screen);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        return call.getData().getSchemeSpecificPart();
    }

    /** Buying is refused with the toast (or, when null, a dialog) and nothing is dialled. */
    private static void refused(Activity screen, String toast) {
        ShadowToast.reset();
        TestSupport.click(buyButton(screen));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertNull(TestSupport.next(screen));
    }
}
