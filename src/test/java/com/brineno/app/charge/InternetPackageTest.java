package com.brineno.app.charge;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brineno.app.charge.activity.DashboardActivity;
import com.brineno.app.charge.activity.InternetPackageActivity;
import com.elmiyou.app.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Internet packages: an operator's SIM kinds, categories and packages from the catalogue, the number's check. */
@RunWith(RobolectricTestRunner.class)
public class InternetPackageTest {

    @Test
    public void tileLeadsToTheOperatorsPackagesAndTheChoiceFillsTheDetails() throws Exception {
        TestSupport.savedUser("09121234567");
        secondDailyPackage();
        DashboardActivity dashboard = TestSupport.start(DashboardActivity.class, new Intent());
        TestSupport.click(dashboard.findViewById(R.id.layout3));
        Activity operators = TestSupport.follow(TestSupport.next(dashboard));
        TestSupport.click(operators.findViewById(R.id.btnMci));
        InternetPackageActivity screen = (InternetPackageActivity) TestSupport.follow(TestSupport.next(operators));
        assertEquals("09121234567", ((EditText) screen.findViewById(R.id.edtPhoneNumber)).getText().toString());
        Spinner simKind = screen.findViewById(R.id.spinner);
        assertEquals(Arrays.asList("اعتباری", "دایمی"), Arrays.asList(simKind.getItemAtPosition(0), simKind.getItemAtPosition(1)));
        assertEquals(Arrays.asList("روزانه", "ماهانه"), categories(screen));
        assertEquals(Arrays.asList("یک روز", "9,000"), details(screen));

        TestSupport.click(screen.findViewById(R.id.layoutChoosePackage));
        ListView packages = TestSupport.lastDialog().findViewById(R.id.lstContent);
        assertEquals(Arrays.asList("یک روز", "9,000", "1 گیگابایت ۲۴ ساعته", "ندارد", "سه روز", "15,000", "3 گیگابایت ۲۴ ساعته", "ندارد"),
                TestSupport.texts(packages));
        TestSupport.click(packages.getChildAt(1).findViewById(R.id.layoutRoot));
        assertEquals(Arrays.asList("سه روز", "15,000"), details(screen));
        assertEquals("IN-MCI-D-3", InternetPackageActivity.packageId);

        TestSupport.click(screen.findViewById(R.id.txtCategory2));
        assertEquals(Arrays.asList("سی روز", "65,000"), details(screen));
        simKind.setSelection(1);
        TestSupport.settle(100);
        assertEquals(Arrays.asList("ماهانه"), categories(screen));
        assertEquals("IN-MCI-M-10", InternetPackageActivity.packageId);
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
        String[][] cases = {{"mci", "", "incorrect_cellphone"}, {"mci", "0912123456", "incorrect_cellphone"},
                {"mci", "09351234567", "incorrect_mci_cellphone"}, {"mtn", "09121234567", "incorrect_mtn_cellphone"},
                {"rtl", "09351234567", "incorrect_rtl_cellphone"}};
        for (String[] input : cases) {
            InternetPackageActivity screen = open(input[0]);
            ((EditText) screen.findViewById(R.id.edtPhoneNumber)).setText(input[1]);
            ShadowToast.reset();
            TestSupport.click(TestSupport.withText(screen.getWindow().getDecorView(), screen.getString(R.string.buy_internet_package)));
            int message = screen.getResources().getIdentifier(input[2], "string", screen.getPackageName());
            assertEquals(Arrays.toString(input), screen.getString(message), ShadowToast.getTextOfLatestToast());
            assertEquals(null, Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
    }

    static InternetPackageActivity open(String operator) {
        return TestSupport.start(InternetPackageActivity.class, new Intent().putExtra("operatorName", operator));
    }

    /** The catalogue as served, with a second daily package for mci. */
    static void secondDailyPackage() throws Exception {
        JSONObject data = new JSONObject(G.readAssetFile("assumptions/applicationInitializeDataNew.json"));
        JSONArray products = data.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getString("key").equals("internetPackages")) {
                JSONArray daily = products.getJSONObject(i).getJSONObject("values").getJSONObject("twoStepCategorizedFormat")
                        .getJSONObject("mci").getJSONObject("معمولی اعتباری").getJSONArray("روزانه");
                daily.put(new JSONObject(daily.getJSONObject(0).toString()).put("id", "IN-MCI-D-3").put("ussdCode", "103")
                        .put("price", "15000").put("duration", "سه روز").put("dayVolume", "3"));
            }
        }
        G.appContext.getSharedPreferences("share_preferences", Context.MODE_PRIVATE).edit().putString("data", data.toString()).commit();
    }

    private static List<String> categories(Activity screen) {
        return TestSupport.texts(screen.findViewById(R.id.layoutCategory));
    }

    private static List<String> details(Activity screen) {
        return Arrays.asList(((TextView) screen.findViewById(R.id.txtDuration)).getText().toString(),
                ((TextView) screen.findViewById(R.id.txtPrice)).getText().toString());
    }
}
