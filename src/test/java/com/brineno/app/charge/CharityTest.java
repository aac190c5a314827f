/*
 * Tests check the charity screen against the stored catalogue: one row per charity, with its logo,
 * a pay-options dialog and a details dialog. Logos are compared pixel for pixel with the files in
 * the app's private imageDir or with the default drawable. The last test rewrites the catalogue
 * under "share_preferences"/"data" before the screen starts, so the screen reads the edited copy
 * and its empty fields.
 */
package com.brineno.app.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brineno.app.charge.activity.CharityActivity;
import com.brineno.app.charge.activity.DashboardActivity;
import com.elmiyou.app.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/** Charity: the catalogue's charities with their logos, their details, donating online or by USSD. */
@RunWith(RobolectricTestRunner.class)
public class CharityTest {

    @Test
    public void tileListsCharitiesWithLogosAndDonatesOnlineOrByUssd() throws Exception {
        TestSupport.savedUser("09121234567");
        // The catalogue is fetched before the screen starts, so the rows and the logo file already
        // exist when the list is built.
        TestSupport.fetchCatalogue();
        // The logo file's name is the first charity's name followed by 1.
        File logo = new File(G.appContext.getDir("imageDir", Context.MODE_PRIVATE), "خیریه کودکان1.jpg");
        DashboardActivity dashboard = TestSupport.start(DashboardActivity.class, new Intent());
        TestSupport.click(dashboard.findViewById(R.id.layout5));
        CharityActivity charity = (CharityActivity) TestSupport.follow(TestSupport.next(dashboard));
        LinearLayout rows = charity.findViewById(R.id.layoutRoot);
        // Each row gives four texts in order: name, description, and the two action labels; two
        // charities make eight.
        assertEquals(Arrays.asList("خیریه کودکان", "درمان و آموزش کودکان", "کمک", "جزئیات",
                "بنیاد سالمندان", "مراقبت از سالمندان", "کمک", "جزئیات"), TestSupport.texts(rows));
        ImageView logoView = rows.getChildAt(0).findViewById(R.id.imgCharity);
        // The bitmap equals the one decoded from the saved file, so the logo is read from that
        // file.
        assertTrue(((BitmapDrawable) logoView.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeFile(logo.getPath())));

        TestSupport.click(rows.getChildAt(0).findViewById(R.id.layPay));
        Dialog options = TestSupport.lastDialog();
        assertEquals("کمک به خیریه کودکان", ((TextView) options.findViewById(R.id.txtStatus)).getText().toString());
        // The online option opens the charity's paymentUrl in a VIEW intent.
        TestSupport.click(options.findViewById(R.id.layOnlinePurchase));
        Intent online = TestSupport.next(charity);
        assertEquals(Intent.ACTION_VIEW, online.getAction());
        assertEquals("https://services.example/charity/1/pay", online.getDataString());
        // The offline option opens the dialler with ACTION_DIAL and the USSD code; the '#' appears
        // percent-encoded as %23 in the data string.
        TestSupport.click(options.findViewById(R.id.layOfflinePurchase));
        Intent dial = TestSupport.next(charity);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:*788*97*51%23", dial.getDataString());
    }

    @Test
    public void detailsShowContactsAndOpenTheWebSite() throws Exception {
        TestSupport.savedUser("09121234567");
        CharityActivity charity = TestSupport.start(CharityActivity.class, new Intent());
        LinearLayout rows = charity.findViewById(R.id.layoutRoot);
        TestSupport.click(rows.getChildAt(0).findViewById(R.id.txtDetails));
        Dialog details = TestSupport.lastDialog();
        // The dialog lists label and value pairs in order, with the phone numbers joined by ", ".
        assertEquals(Arrays.asList("خیریه کودکان", "ایمیل:", "info@charity1.example", "تلفن:", "09120000001, 02100000001",
                "نشانی:", "تهران، خیابان اول، پلاک ۱", "وب‌سایت:", "charity1.example", "کمک به درمان و آموزش کودکان نیازمند."),
                TestSupport.texts(details.getWindow().getDecorView()));
        TextView web = details.findViewById(R.id.txtWebSite);
        URLSpan[] link = ((Spanned) web.getText()).getSpans(0, web.length(), URLSpan.class);
        link[0].onClick(web);
        Intent site = TestSupport.next(charity);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://charity1.example", site.getDataString());
    }

    @Test
    public void emptyPaymentWaysAndDescriptionAreHiddenAndAMissingLogoShowsTheDefault() throws Exception {
        TestSupport.savedUser("09121234567");
        // The asset catalogue is parsed, edited, then committed synchronously, so the screen
        // started below reads it.
        JSONObject data = new JSONObject(G.readAssetFile("assumptions/applicationInitializeDataNew.json"));
        JSONObject first = data.getJSONArray("charities").getJSONObject(0);
        // The renamed first charity has no logo file, so the default ic_charity_default image is
        // shown; its two emails test the joining below.
        first.put("name", "خیریه بی‌نشان").put("paymentUrl", "").put("description", "")
                .put("email", new org.json.JSONArray(Arrays.asList("a@charity.example", "b@charity.example")));
        data.getJSONArray("charities").getJSONObject(1).put("paymentUssd", "");
        G.appContext.getSharedPreferences("share_preferences", Context.MODE_PRIVATE).edit()
                .putString("data", data.toString()).commit();
        CharityActivity charity = TestSupport.start(CharityActivity.class, new Intent());
        LinearLayout rows = charity.findViewById(R.id.layoutRoot);
        ImageView logoView = rows.getChildAt(0).findViewById(R.id.imgCharity);
        assertTrue(((BitmapDrawable) logoView.getDrawable()).getBitmap().sameAs(
                BitmapFactory.decodeResource(charity.getResources(), R.drawable.ic_charity_default)));

        TestSupport.click(rows.getChildAt(0).findViewById(R.id.layPay));
        // An empty paymentUrl hides only the online option, and an empty paymentUssd on the second
        // charity hides only the offline one.
        assertFalse(TestSupport.lastDialog().findViewById(R.id.layOnlinePurchase).isShown());
        assertTrue(TestSupport.lastDialog().findViewById(R.id.layOfflinePurchase).isShown());
        TestSupport.click(rows.getChildAt(1).findViewById(R.id.layPay));
        assertTrue(TestSupport.lastDialog().findViewById(R.id.layOnlinePurchase).isShown());
        assertFalse(TestSupport.lastDialog().findViewById(R.id.layOfflinePurchase).isShown());

        TestSupport.click(rows.getChildAt(0).findViewById(R.id.txtDetails));
        Dialog details = TestSupport.lastDialog();
        // Emails are joined with " - ", unlike phones, which use ", ".
        assertEquals("a@charity.example - b@charity.example", ((TextView) details.findViewById(R.id.txtEmail)).getText().toString());
        // An empty description removes its block with GONE, not just an empty text.
        assertEquals(View.GONE, details.findViewById(R.id.layDescription).getVisibility());
    }
}
