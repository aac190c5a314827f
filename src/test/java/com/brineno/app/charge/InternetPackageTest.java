/*
 * Tests drive the internet package screen from the catalogue stored under
 * "share_preferences"/"data", where the internetPackages product nests packages by operator, SIM
 * kind and category under twoStepCategorizedFormat. The tests check the number, the picker and the
 * chosen package, exposed in the static InternetPackageActivity.packageId. They then buy by USSD
 * with an SMS receipt, through a StubServer gateway order, or by in-app payment; each path ends in
 * assertStored, which compares the receipt dialog with the last internet_package row. Helpers
 * rewrite the stored catalogue before a screen starts, and @After resets the PaymentInitiator
 * answer.
 */
package com.brineno.app.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brineno.app.charge.activity.DashboardActivity;
import com.brineno.app.charge.activity.InternetPackageActivity;
import com.brineno.app.charge.activity.PermissionsResultActivity;
import com.elmiyou.app.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import ir.pec.mpl.pecpayment.view.PaymentInitiator;
import stubserver.StubServer;

/** Internet packages: an operator's SIM kinds, categories and packages from the catalogue, the number's check. */
@RunWith(RobolectricTestRunner.class)
public class InternetPackageTest {

    /**
     * The receiver parses this operator text; the stored row's package_name, cell_phone and
     * tran_id equal its second line, its number and 778899.
     */
    static final String SMS = "رسید خرید\nاینترنت همراه اول روزانه-یک گیگابایت\nبسته اینترنت فعال شد\nشماره:09121234567\nک پ:778899\n";

    @Test
    public void tileLeadsToTheOperatorsPackagesAndTheChoiceFillsTheDetails() throws Exception {
        TestSupport.savedUser("09121234567");
        DashboardActivity dashboard = TestSupport.start(DashboardActivity.class, new Intent());
        TestSupport.click(dashboard.findViewById(R.id.layout3));
        // The layout3 tile opens the operator choice screen.
        Activity operators = TestSupport.follow(TestSupport.next(dashboard));
        // the catalogue that the start fetched has been stored by now; a served one with two daily packages replaces it
        secondDailyPackage();
        TestSupport.click(operators.findViewById(R.id.btnMci));
        InternetPackageActivity screen = (InternetPackageActivity) TestSupport.follow(TestSupport.next(operators));
        // The number field starts with the saved user's number.
        assertEquals("09121234567", ((EditText) screen.findViewById(R.id.edtPhoneNumber)).getText().toString());
        Spinner simKind = screen.findViewById(R.id.spinner);
        assertEquals(Arrays.asList("اعتباری", "دایمی"), Arrays.asList(simKind.getItemAtPosition(0), simKind.getItemAtPosition(1)));
        assertEquals(Arrays.asList("روزانه", "ماهانه"), categories(screen));
        // With no choice made, the first category's first package fills the details.
        assertEquals(Arrays.asList("یک روز", "9,000"), details(screen));

        TestSupport.click(screen.findViewById(R.id.layoutChoosePackage));
        ListView packages = TestSupport.lastDialog().findViewById(R.id.lstContent);
        // Each list row gives four texts: duration, price, volume line and a last value; the two
        // daily packages give eight.
        assertEquals(Arrays.asList("یک روز", "9,000", "1 گیگابایت ۲۴ ساعته", "ندارد", "سه روز", "15,000", "3 گیگابایت ۲۴ ساعته", "ندارد"),
                TestSupport.texts(packages));
        TestSupport.click(packages.getChildAt(1).findViewById(R.id.layoutRoot));
        assertEquals(Arrays.asList("سه روز", "15,000"), details(screen));
        // Choosing the second row sets packageId to the IN-MCI-D-3 entry that secondDailyPackage
        // added.
        assertEquals("IN-MCI-D-3", InternetPackageActivity.packageId);

        TestSupport.click(screen.findViewById(R.id.txtCategory2));
        // The second category tab shows its own first package.
        assertEquals(Arrays.asList("سی روز", "65,000"), details(screen));
        simKind.setSelection(1);
        // The wait lets the spinner's selection listener rebuild the categories; the other SIM
        // kind has one, and packageId moves to its first package.
        TestSupport.settle(100);
        assertEquals(Arrays.asList("ماهانه"), categories(screen));
        assertEquals("IN-MCI-M-10", InternetPackageActivity.packageId);

        View actionBar = screen.getSupportActionBar().getCustomView();
        assertEquals(screen.getString(R.string.mci), ((TextView) actionBar.findViewById(R.id.actionbarLogoText)).getText().toString());
        // The title comes from the operator, and the action bar logo finishes the screen.
        TestSupport.click(actionBar.findViewById(R.id.actionbarLogo));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void mtnNumberOn094ShowsTheFixedInternetGroup() throws Exception {
        TestSupport.savedUser("09351234567");
        InternetPackageActivity screen = open("mtn");
        assertEquals(Arrays.asList("هفتگی"), categories(screen));
        ((EditText) screen.findViewById(R.id.edtPhoneNumber)).setText("09401234567");
        TestSupport.settle(100);
        assertEquals(Arrays.asList("ماهانه"), categories(screen));
        assertEquals(Arrays.asList("سی روز", "120,000"), details(screen));
        assertEquals("IN-MTN-TD-20", InternetPackageActivity.packageId);
        ((EditText) screen.findViewById(R.id.edtPhoneNumber)).setText("09301234567");
        TestSupport.settle(100);
        assertEquals(Arrays.asList("هفتگی"), categories(screen));
        assertEquals(Arrays.asList("هفت روز", "25,000"), details(screen));
    }

    @Test
    public void numberIsRefusedWhenEmptyShortOrOfAnotherOperator() throws Exception {
        TestSupport.savedUser("09121234567");
        // Each case holds the operator, the typed number and the name of the expected message:
        // empty, ten digits, or a number refused by the chosen operator.
        String[][] cases = {{"mci", "", "incorrect_cellphone"}, {"mci", "0912123456", "incorrect_cellphone"},
                {"mci", "09351234567", "incorrect_mci_cellphone"}, {"mtn", "09121234567", "incorrect_mtn_cellphone"},
                {"rtl", "09351234567", "incorrect_rtl_cellphone"}};
        for (String[] input : cases) {
            InternetPackageActivity screen = open(input[0]);
            ((EditText) screen.findViewById(R.id.edtPhoneNumber)).setText(input[1]);
            // Clearing toasts stops the previous case's toast from satisfying this case.
            ShadowToast.reset();
            TestSupport.click(TestSupport.withText(screen.getWindow().getDecorView(), screen.getString(R.string.buy_internet_package)));
            // The expected message is looked up by its resource name from the case.
            int message = screen.getResources().getIdentifier(input[2], "string", screen.getPackageName());
            assertEquals(Arrays.toString(input), screen.getString(message), ShadowToast.getTextOfLatestToast());
            // A refused number starts no activity.
            assertEquals(null, Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
    }

    @Test
    public void ussdBuyDialsThePackageCodeAndTheOperatorSmsStoresTheReceipt() throws Exception {
        TestSupport.savedUser("09121234567");
        TopUpTest.allowCalls();
        // A controller is used so the screen can be paused and stopped before the SMS arrives.
        ActivityController<InternetPackageActivity> screen = Robolectric.buildActivity(InternetPackageActivity.class,
                new Intent().putExtra("operatorName", "mci")).setup();
        TestSupport.settle(100);
        TestSupport.click(TopUpTest.buyButton(screen.get()));
        // The dialled code holds the number without its leading zero between a fixed prefix and
        // zero padding.
        assertEquals("*788*97*00012340101" + "9121234567" + "0000000000000000000*1#", TopUpTest.dialled(screen.get()));

        screen.pause().stop();
        new SmsReceiver().onReceive(G.appContext, TestSupport.sms("3000111111", SMS));
        // The receiver starts a splash screen from the application, which then starts the screen
        // showing the receipt.
        Activity splash = TestSupport.follow(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        TestSupport.follow(TestSupport.next(splash));
        // The USSD path stores an offline row with the SMS's reference 778899.
        assertStored("1", "778899");
    }

    @Test
    public void gatewayOrderOfThePackageReturnsToTheReceipt() throws Exception {
        TestSupport.savedUser("09351234567");
        InternetPackageActivity screen = open("mtn");
        // layoutInternet picks the gateway; the order carries the first weekly package's id and
        // the typed number.
        TestSupport.click(screen.findViewById(R.id.layoutInternet));
        Intent page = PaymentTest.order(screen);
        assertEquals(StubServer.lastOrder().get("paymentUrl"), page.getDataString());
        assertEquals("IN-MTN-W-3", StubServer.lastOrder().get("packageId"));
        assertEquals("09351234567", StubServer.lastOrder().get("cellphone"));
        StubServer.markPaid(StubServer.lastOrder().get("orderHash"));
        // After the order is marked paid, returning from the page stores an online row named after
        // the mtn package.
        TestSupport.returnFrom(page);
        assertStored("0", null);
        assertEquals("اینترنت ایرانسل هفتگی-سه گیگابایت", TestSupport.lastRow("internet_package").getAsString("package_name"));
    }

    @Test
    public void inAppPaymentOfThePackageIsVerifiedAndStored() throws Exception {
        TestSupport.savedUser("09121234567");
        InternetPackageActivity screen = open("mci");
        // layoutMobile picks in-app payment; the order records PecMplNew as issuer.
        TestSupport.click(screen.findViewById(R.id.layoutMobile));
        Activity verified = PaymentTest.payInApp(screen, true);
        assertEquals("IN-MCI-D-1", StubServer.lastOrder().get("packageId"));
        assertEquals("PecMplNew", StubServer.lastOrder().get("issuer"));
        // The verified screen starts the receipt screen later, so the test waits for that intent
        // before following it.
        TestSupport.waitUntil(() -> Shadows.shadowOf(verified).peekNextStartedActivity() != null);
        TestSupport.follow(TestSupport.next(verified));
        assertStored("0", null);
    }

    @Test
    public void ussdWithoutCallAndSmsPermissionHandsThePackageToThePermissionScreen() throws Exception {
        TestSupport.savedUser("09121234567");
        InternetPackageActivity screen = open("mci");
        // Without the calls that allowCalls makes, buying shows a notice instead of dialling.
        TestSupport.click(TopUpTest.buyButton(screen));
        View notice = TestSupport.lastDialog().getWindow().getDecorView();
        TestSupport.click(TestSupport.withText(notice, screen.getString(R.string.understand)));
        // Confirming the notice starts PermissionsResultActivity from the application.
        Intent handOver = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PermissionsResultActivity.class.getName(), handOver.getComponent().getClassName());
        // the permission screen dials this service again once both permissions are granted
        assertEquals(Arrays.asList("internetPackages", "101", "9121234567", "9000"), Arrays.asList(handOver.getStringExtra("service"),
                handOver.getStringExtra("operator"), handOver.getStringExtra("phoneNumber"), handOver.getStringExtra("price")));
    }

    @Test
    public void closedScreenHearsNoLaterChoiceAndLendsNoPackageToTheNext() throws Exception {
        TestSupport.savedUser("09221234567");
        TopUpTest.allowCalls();
        ActivityController<InternetPackageActivity> closed = Robolectric.buildActivity(InternetPackageActivity.class,
                new Intent().putExtra("operatorName", "mci")).setup();
        // The first screen is destroyed before the second is used.
        closed.pause().stop().destroy();
        InternetPackageActivity screen = open("mci");
        TestSupport.click(screen.findViewById(R.id.txtCategory2));
        TestSupport.click(screen.findViewById(R.id.layoutChoosePackage));
        TestSupport.click(((ListView) TestSupport.lastDialog().findViewById(R.id.lstContent)).getChildAt(0).findViewById(R.id.layoutRoot));
        assertEquals(Arrays.asList("سی روز", "65,000"), details(screen));
        // The destroyed screen keeps its first package, so a choice on the new screen does not
        // reach it.
        assertEquals(Arrays.asList("یک روز", "9,000"), details(closed.get()));

        // rightel's one category has no packages for now: its screen has nothing to buy
        JSONObject data = new JSONObject(G.readAssetFile("assumptions/applicationInitializeDataNew.json"));
        JSONArray products = data.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getString("key").equals("internetPackages")) {
                products.getJSONObject(i).getJSONObject("values").getJSONObject("twoStepCategorizedFormat").getJSONObject("rtl")
                        .getJSONObject("معمولی اعتباری").put("ماهانه", new JSONArray());
            }
        }
        // The rtl category is emptied and committed before the screen starts.
        G.appContext.getSharedPreferences("share_preferences", Context.MODE_PRIVATE).edit().putString("data", data.toString()).commit();
        InternetPackageActivity rightel = open("rtl");
        assertEquals(Arrays.asList(), categories(rightel));
        TestSupport.click(TopUpTest.buyButton(rightel));
        // With no category, pressing buy starts nothing.
        assertEquals(null, TestSupport.next(rightel));
    }

    /**
     * Every test ends with an unpaid answer, so no later test starts from a paid one.
     */
    @After
    public void unpaid() {
        PaymentInitiator.setAnswerPaid(false);
    }

    /** The receipt dialog shows the package's number and price, and its row is in internet_package. */
    private static void assertStored(String offline, String refId) {
        // The receipt must hold the row's number, formatted amount and online or offline label; a
        // null refId skips the check of the SMS fields.
        ContentValues row = TestSupport.lastRow("internet_package");
        List<String> receipt = TestSupport.texts(TestSupport.lastDialog().getWindow().getDecorView());
        assertTrue(receipt.toString(), receipt.containsAll(Arrays.asList(row.getAsString("cell_phone"),
                G.formatAmount(row.getAsString("amount")), G.resources.getString(offline.equals("1") ? R.string.offline : R.string.online))));
        assertEquals(offline, row.getAsString("isOffline"));
        if (refId != null) {
            assertEquals(Arrays.asList("اینترنت همراه اول روزانه-یک گیگابایت", "9000", "09121234567", refId), Arrays.asList(
                    row.getAsString("package_name"), row.getAsString("amount"), row.getAsString("cell_phone"), row.getAsString("tran_id")));
        }
    }

    private static InternetPackageActivity open(String operator) {
        // No wait follows the start; callers settle when they need a listener to run.
        return TestSupport.start(InternetPackageActivity.class, new Intent().putExtra("operatorName", operator));
    }

    /** The catalogue as served, with a second daily package for mci. */
    private static void secondDailyPackage() throws Exception {
        JSONObject data = new JSONObject(G.readAssetFile("assumptions/applicationInitializeDataNew.json"));
        JSONArray products = data.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getString("key").equals("internetPackages")) {
                JSONArray daily = products.getJSONObject(i).getJSONObject("values").getJSONObject("twoStepCategorizedFormat")
                        .getJSONObject("mci").getJSONObject("معمولی اعتباری").getJSONArray("روزانه");
                // Copying the first daily package through its JSON text keeps the original
                // unchanged while id, ussdCode, price, duration and dayVolume are replaced.
                daily.put(new JSONObject(daily.getJSONObject(0).toString()).put("id", "IN-MCI-D-3").put("ussdCode", "103")
                        .put("price", "15000").put("duration", "سه روز").put("dayVolume", "3"));
            }
        }
        // commit writes synchronously, so the next screen reads this catalogue.
        G.appContext.getSharedPreferences("share_preferences", Context.MODE_PRIVATE).edit().putString("data", data.toString()).commit();
    }

    private static List<String> categories(Activity screen) {
        // The texts in layoutCategory are the category tabs, in order.
        return TestSupport.texts(screen.findViewById(R.id.layoutCategory));
    }

    private static List<String> details(Activity screen) {
        // The details are the chosen package's duration and formatted price.
        return Arrays.asList(((TextView) screen.findViewById(R.id.txtDuration)).getText().toString(),
                ((TextView) screen.findViewById(R.id.txtPrice)).getText().toString());
    }
}
