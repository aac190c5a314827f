/*
 * Robolectric tests walk the operator-services flow from the dashboard tile or the operators
 * screen, through an operator's catalogue and a category's service list. A chosen service ends in
 * a dialled code, a fill-in form, another screen or the permission screen. The helpers chain:
 * category opens the operators screen, presses the operator's button and taps a category, and form
 * then taps a service there and returns the dialog it shows. tap clicks a list row by its text and
 * follows the intent only when it opens ServiceDetailsActivity. call takes the next started
 * intent, which must be a call or nothing, so null means nothing was dialled.
 */
package com.brineno.app.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.brineno.app.charge.activity.DashboardActivity;
import com.brineno.app.charge.activity.InternetPackageActivity;
import com.brineno.app.charge.activity.OperatorsActivity;
import com.brineno.app.charge.activity.PermissionsResultActivity;
import com.brineno.app.charge.activity.ServiceDetailsActivity;
import com.brineno.app.charge.activity.TopUpActivity;
import com.elmiyou.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Operator services: the catalogue of each operator, its codes dialled as they are or filled in, the guide. */
@RunWith(RobolectricTestRunner.class)
public class OperatorServicesTest {

    @Test
    public void tileLeadsThroughOperatorAndCategoryToADialledCode() throws Exception {
        // CALL_PHONE is granted up front so a chosen code is dialled directly instead of leading
        // to the permission screen.
        callsAllowed();
        DashboardActivity dashboard = TestSupport.start(DashboardActivity.class, new Intent());
        TestSupport.click(dashboard.findViewById(R.id.layout8));
        Activity operators = TestSupport.follow(TestSupport.next(dashboard));
        TestSupport.click(operators.findViewById(R.id.btnMci));
        Activity catalogue = TestSupport.follow(TestSupport.next(operators));
        ListView categories = catalogue.findViewById(R.id.lstServices);
        // The category list must hold exactly these four entries in this order.
        assertEquals(Arrays.asList("خدمات شارژ", "اینترنت", "آوای انتظار", "خدمات خط"), TestSupport.texts(categories));
        assertTrue(TestSupport.texts(catalogue.getWindow().getDecorView()).contains("خدمات همراه اول"));

        Activity details = tap(categories, "خدمات شارژ");
        // All texts of the decor view are compared, so text outside the service list also counts
        // toward this exact list and its order.
        assertEquals(Arrays.asList("راهنما", "موجودی حساب", "شارژ با رمز", "انتقال شارژ", "خدمات شارژ"),
                TestSupport.texts(details.getWindow().getDecorView()));
        tap(details.findViewById(R.id.lstServices), "موجودی حساب");
        // The closing '#' of the code appears as %23 because the call URI is encoded.
        assertEquals("tel:*140*11%23", call().getData().toString());
    }

    @Test
    public void guideOpensAndClosesWithItsText() throws Exception {
        TestSupport.savedUser("09121234567");
        Activity details = category("mci", "خدمات شارژ");
        View guide = details.findViewById(R.id.layoutGuide);
        assertEquals(View.GONE, guide.getVisibility());
        // Each tap on the title toggles the guide: GONE becomes VISIBLE with its text loaded, and
        // a second tap hides it again.
        TestSupport.click(details.findViewById(R.id.layoutTitle));
        assertEquals(View.VISIBLE, guide.getVisibility());
        WebView web = details.findViewById(R.id.webViewGuide);
        assertTrue(TestSupport.page(web).contains("کد خدمت را انتخاب کنید"));
        TestSupport.click(details.findViewById(R.id.layoutTitle));
        assertEquals(View.GONE, guide.getVisibility());
    }

    @Test
    public void aCategoryWithNoServicesOpensEmpty() {
        TestSupport.savedUser("09121234567");
        // An empty JSON object as values gives the category no services, and the list then has
        // zero rows.
        Activity details = TestSupport.start(ServiceDetailsActivity.class,
                new Intent().putExtra("operatorName", "mci").putExtra("title", "خدمات شارژ").putExtra("values", "{}"));
        assertEquals(0, ((ListView) details.findViewById(R.id.lstServices)).getCount());
    }

    @Test
    public void codeWithAFieldAsksForItRefusesItEmptyAndDialsItFilled() throws Exception {
        callsAllowed();
        Dialog form = form("mci", "خدمات شارژ", "شارژ با رمز");
        assertEquals(Arrays.asList(View.VISIBLE, View.GONE, View.GONE), Arrays.asList(
                form.findViewById(R.id.layoutPin).getVisibility(), form.findViewById(R.id.layoutFirstNumber).getVisibility(),
                form.findViewById(R.id.layoutAmount).getVisibility()));
        // Confirming with the pin field empty shows the fill-all-blanks toast and dials nothing.
        TestSupport.click(form.findViewById(R.id.btnConfirm));
        assertEquals(text(R.string.please_fill_all_blanks), ShadowToast.getTextOfLatestToast());
        assertNull(call());
        ((EditText) form.findViewById(R.id.edtPin)).setText("123456");
        TestSupport.click(form.findViewById(R.id.btnConfirm));
        // The entered pin is placed inside the code, with each '#' encoded as %23.
        assertEquals("tel:*140*%23123456%23", call().getData().toString());
        assertFalse(form.isShowing());
    }

    @Test
    public void numbersInACodeAreCheckedForLengthOperatorAndChange() throws Exception {
        callsAllowed();
        Dialog form = form("mci", "خدمات خط", "تغییر شماره همراه");
        EditText oldNumber = form.findViewById(R.id.edtOldNumber), newNumber = form.findViewById(R.id.edtNewNumber);
        // Each row holds an old number, a new number and the name of the expected toast string.
        // The cases are a too-short old number, a new number the operator check refuses, and a new
        // number equal to the old one. Without the btn prefix, id resolves each name as a string
        // resource.
        String[][] refused = {{"0912123", "09127654321", "please_fill_all_blanks"},
                {"09121234567", "09351234567", "incorrect_mci_cellphone"},
                {"09121234567", "09121234567", "same_cellphone"}};
        for (String[] input : refused) {
            oldNumber.setText(input[0]);
            newNumber.setText(input[1]);
            TestSupport.click(form.findViewById(R.id.btnConfirm));
            assertEquals(input[2], text(id(input[2])), ShadowToast.getTextOfLatestToast());
            assertNull(call());
        }
        newNumber.setText("09127654321");
        TestSupport.click(form.findViewById(R.id.btnConfirm));
        // Both numbers go into the code between star separators, and only the closing '#' is
        // encoded.
        assertEquals("tel:*30*09121234567*09127654321%23", call().getData().toString());

        // A form in another category applies the same equality check to two code fields.
        form = form("mci", "آوای انتظار", "تغییر آوا");
        ((EditText) form.findViewById(R.id.edtOldSongCode)).setText("11");
        ((EditText) form.findViewById(R.id.edtNewSongCode)).setText("11");
        TestSupport.click(form.findViewById(R.id.btnConfirm));
        assertEquals(text(R.string.same_code), ShadowToast.getTextOfLatestToast());
        assertNull(call());
    }

    @Test
    public void packageAndWiMaxEntriesOpenTheirScreens() throws Exception {
        TestSupport.savedUser("09121234567");
        Activity details = category("mci", "اینترنت");
        tap(details.findViewById(R.id.lstServices), "خرید بسته اینترنت");
        // Entries that open other screens are read from the application's started-intent queue,
        // because tap follows only ServiceDetailsActivity intents and returns null otherwise.
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(InternetPackageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("mci", started.getStringExtra("operatorName"));

        details = category("mtn", "خدمات شارژ");
        tap(details.findViewById(R.id.lstServices), "خرید شارژ وایمکس");
        started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TopUpActivity.class.getName(), started.getComponent().getClassName());
        // The WiMax entry reuses TopUpActivity. It is told apart by the activityName extra and
        // titled with the tapped entry's text.
        assertEquals("WiMax", started.getStringExtra("activityName"));
        assertEquals("خرید شارژ وایمکس", started.getStringExtra("activityTitle"));
    }

    @Test
    public void withoutCallPermissionACodeGoesToThePermissionScreen() throws Exception {
        // No permission is granted here, so the tap must show a notice dialog instead of dialling.
        TestSupport.savedUser("09121234567");
        Activity details = category("rtl", "اینترنت");
        tap(details.findViewById(R.id.lstServices), "استعلام بسته");
        assertNull(call());
        Dialog notice = TestSupport.lastDialog();
        assertTrue(TestSupport.texts(notice.getWindow().getDecorView()).contains(text(R.string.services_permission_description)));
        TestSupport.click(TestSupport.withText(notice.getWindow().getDecorView(), text(R.string.understand)));
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PermissionsResultActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("operatorsServices", started.getStringExtra("service"));
        // The permission screen receives the raw code, with '#' unencoded, in the operator extra,
        // along with the operatorsServices service tag.
        assertEquals("*200*1#", started.getStringExtra("operator"));
    }

    @Test
    public void drawerQuickCodeDialogDialsTheChosenCode() {
        callsAllowed();
        DashboardActivity dashboard = TestSupport.start(DashboardActivity.class, new Intent());
        TestSupport.click(dashboard.findViewById(R.id.ButtonChargePhone));
        View rows = TestSupport.lastDialog().getWindow().getDecorView();
        assertTrue(TestSupport.texts(rows).containsAll(Arrays.asList(text(R.string.choose_operator), "*141*1#", "*140*11#", "*140*#")));
        // The click goes to the parent of the text view that shows the code.
        TestSupport.click((View) TestSupport.withText(rows, "*140*11#").getParent());
        // Choosing a code closes the dialog, and the call is started from the dashboard itself.
        assertFalse(TestSupport.lastDialog().isShowing());
        Intent call = TestSupport.next(dashboard);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call URI's scheme is a literal left empty in the first commit.
        assertEquals("*140*11%23", call.getData().toString());
    }

    private static void callsAllowed() {
        TestSupport.savedUser("09121234567");
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
    }

    /** The services of one category of an operator's catalogue, opened from the operators screen. */
    private static Activity category(String operator, String name) throws Exception {
        Activity operators = TestSupport.start(OperatorsActivity.class,
                new Intent().putExtra("activity_name", text(R.string.operator_services)));
        // The operator name becomes a button id by capitalising its first letter after "btn", so
        // mci maps to btnMci. Because of that prefix, id looks it up as a view id.
        TestSupport.click(operators.findViewById(id("btn" + operator.substring(0, 1).toUpperCase() + operator.substring(1))));
        Activity catalogue = TestSupport.follow(TestSupport.next(operators));
        return tap(catalogue.findViewById(R.id.lstServices), name);
    }

    /** The form of a code with fields, after tapping its service. */
    private static Dialog form(String operator, String category, String service) throws Exception {
        tap(category(operator, category).findViewById(R.id.lstServices), service);
        return TestSupport.lastDialog();
    }

    /** Taps the row showing the text; the screen it opens, if any. */
    private static Activity tap(ListView list, String text) throws Exception {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i).findViewById(R.id.layoutContent);
            if (row != null && TestSupport.texts(row).contains(text)) {
                TestSupport.click(row);
                // peek leaves the intent queued, so an intent for another screen stays there for
                // the caller to read with getNextStartedActivity or call.
                Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
                if (started == null || started.getComponent() == null || !started.getComponent().getClassName().endsWith("ServiceDetailsActivity"))
                    return null;
                return TestSupport.follow(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            }
        }
        // Reached only when no row's content layout shows the text. The message lists the texts
        // the list did show.
        throw new AssertionError(text + " not in " + TestSupport.texts(list));
    }

    private static Intent call() {
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Fails if anything other than a call was started. A null return means nothing was started
        // at all.
        assertTrue(started == null || Intent.ACTION_CALL.equals(started.getAction()));
        return started;
    }

    private static int id(String name) {
        // Names starting with btn are looked up as view ids, and all others as string resources.
        return G.resources.getIdentifier(name, name.startsWith("btn") ? "id" : "string", G.appContext.getPackageName());
    }

    private static String text(int id) {
        return G.resources.getString(id);
    }
}
