/*
 * Covers the PIN screen. It checks picking an operator and an amount and buying by USSD; reading a
 * PIN from the operator's SMS into a receipt, the clipboard and a stored row; and the refusals
 * when the user's number or email is missing or invalid. PIN_SMS is the operator message that
 * ReceiptTest also uses.
 */
package com.brineno.app.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brineno.app.charge.activity.DashboardActivity;
import com.brineno.app.charge.activity.PinActivity;
import com.elmiyou.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Charge PINs: the screen, its check, and the operator's SMS with the PIN. */
@RunWith(RobolectricTestRunner.class)
public class PinTest {

    /**
     * The message gives amount 10000, a 16-digit PIN and tracking code 654321, which the receipt
     * and the pin row must show.
     */
    static final String PIN_SMS = "رسید خرید\nرمز شارژ رایتل\nمبلغ: 10000\nرمز: 1234567890123456\nکد پیگیری: 654321\n";

    @Test
    public void pinTileSellsTheChosenAmountByUssd() throws Exception {
        TestSupport.savedUser("09221234567");
        TopUpTest.allowCalls();
        DashboardActivity dashboard = TestSupport.start(DashboardActivity.class, new Intent());
        TestSupport.click((View) dashboard.findViewById(R.id.txt1).getParent());
        PinActivity pin = (PinActivity) TestSupport.follow(TestSupport.next(dashboard));
        SeekBar seekBar = pin.findViewById(R.id.SeekBar);
        TextView amount = pin.findViewById(R.id.txtAmount);
        TestSupport.click(pin.findViewById(R.id.ButtonRTL));
        // For this operator the seek bar has four steps, 0 to 3: step 0 shows 2,000 and step 2
        // shows 10,000.
        assertEquals(3, seekBar.getMax());
        assertEquals("2,000", amount.getText().toString());
        seekBar.setProgress(2);
        assertEquals("10,000", amount.getText().toString());
        TestSupport.click(TopUpTest.buyButton(pin));
        // The dialled code takes 10,000 zero-padded to six digits, 010000, and the number without
        // its leading 0.
        assertEquals(TopUpTest.ussd("2", "3000", "010000", "9221234567"), TopUpTest.dialled(pin));
    }

    @Test
    public void operatorSmsShowsThePinCopiesItAndStoresTheRow() {
        TestSupport.savedUser("09221234567");
        PinActivity pin = TestSupport.start(PinActivity.class, new Intent());
        // only the operator's numbers are read
        new SmsReceiver().onReceive(pin, TestSupport.sms("09121111111", PIN_SMS));
        TestSupport.settle(100);
        assertNull(TestSupport.lastDialog());

        // A sender accepted as the operator gives a receipt with the offline label and copies the
        // PIN. It also stores a row with isOffline 1, whose product id joins a prefix, the
        // operator code and the amount.
        new SmsReceiver().onReceive(pin, TestSupport.sms("9000111111", PIN_SMS));
        TestSupport.settle(100);
        List<String> receipt = TestSupport.texts(TestSupport.lastDialog().getWindow().getDecorView());
        assertTrue(receipt.toString(), receipt.containsAll(Arrays.asList("رایتل", "10,000", "654321", "آفلاین")));
        assertTrue(receipt.toString().contains("1234567890123456"));
        assertEquals(pin.getString(R.string.charge_copied), ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) pin.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("1234567890123456"));
        ContentValues row = TestSupport.lastRow("pin");
        assertEquals("CC-RTL-10000", row.getAsString("pin_product_kind"));
        assertEquals("10000", row.getAsString("unit_amount"));
        assertEquals("1234567890123456", row.getAsString("pin"));
        assertEquals("654321", row.getAsString("tran_id"));
        assertEquals("1", row.getAsString("isOffline"));
    }

    @Test
    public void pinNeedsTheUsersValidNumberAndEmail() {
        // Each case starts a new screen after commit(), which writes synchronously, so the screen
        // reads the edited preferences. The cases are no number, then a malformed number, then a
        // valid number with an incomplete email.
        TestSupport.savedUser("");
        TopUpTest.allowCalls();
        assertEquals(G.resources.getString(R.string.give_number_for_support), refusal());
        G.userInfoPrefs.edit().putString("phone", "+9892212345").commit();
        assertEquals(G.resources.getString(R.string.not_valid_phone_number), refusal());
        G.userInfoPrefs.edit().putString("phone", "09221234567").putString("email", "user@").commit();
        assertEquals(G.resources.getString(R.string.enter_email_for_support), refusal());
    }

    /** The message that a buy on a new PIN screen is refused with; nothing is dialled. */
    private static String refusal() {
        PinActivity pin = TestSupport.start(PinActivity.class, new Intent());
        TestSupport.click(TopUpTest.buyButton(pin));
        // A refused buy starts nothing, and its reason is the latest toast.
        assertNull(TestSupport.next(pin));
        return ShadowToast.getTextOfLatestToast();
    }
}
