/*
 * Drives UserInfoActivity in two modes: as settings opened from the dashboard with the saved email
 * and phone filled in, and as a first-run screen built with no intent that asks only for a phone.
 * In both, the save button refuses the phone with incorrect_cellphone, the email and phone stored
 * in G.userInfoPrefs stay as they were, and the select_operator preferences are written all the
 * same. Each test ends by pausing its screen, for the reason its final comment gives.
 */
package com.brineno.app.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brineno.app.charge.activity.DashboardActivity;
import com.brineno.app.charge.activity.UserInfoActivity;
import com.elmiyou.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * First-run details and settings (UserInfoActivity). The phone pattern of the first commit is a
 * hidden empty literal, so every phone is refused and nothing reaches the saving of phone and email.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsRefuseABadEmailAndThePhoneButStoreTheChosenOperator() throws Exception {
        TestSupport.savedUser("09121234567");
        DashboardActivity dashboard = TestSupport.start(DashboardActivity.class, new Intent());
        TestSupport.click(dashboard.findViewById(R.id.ButtonUserInfo));
        // setup runs the screen through create, start and resume, with the Intent the dashboard's
        // button started.
        ActivityController<UserInfoActivity> screen = Robolectric.buildActivity(UserInfoActivity.class,
                TestSupport.next(dashboard)).setup();
        UserInfoActivity settings = screen.get();
        assertEquals(settings.getString(R.string.settings), ((TextView) settings.getSupportActionBar().getCustomView()
                .findViewById(R.id.actionbarLogoText)).getText().toString());
        EditText email = settings.findViewById(R.id.editEmail);
        EditText phone = settings.findViewById(R.id.editPhone);
        // The fields are filled from what savedUser stored, so a change made below can be told
        // apart from the stored values.
        assertEquals("user@example.com", email.getText().toString());
        assertEquals("09121234567", phone.getText().toString());

        email.setText("user@");
        TestSupport.click(settings.findViewById(R.id.layoutSave));
        // An address that stops after the @ is refused before the phone is looked at.
        assertEquals(settings.getString(R.string.check_email_address), ShadowToast.getTextOfLatestToast());

        email.setText("   ");
        phone.setText("09351234567");
        TestSupport.click(settings.findViewById(R.id.layoutSave));
        // The field is empty after the save, so the email is trimmed before it is checked. That it
        // then passes and the phone is refused shows an empty email is accepted.
        assertEquals("", email.getText().toString());
        assertEquals(settings.getString(R.string.incorrect_cellphone), ShadowToast.getTextOfLatestToast());
        assertEquals("user@example.com", G.userInfoPrefs.getString("email", null));
        assertEquals("09121234567", G.userInfoPrefs.getString("phone", null));
        // A refused save keeps the screen open.
        assertFalse(settings.isFinishing());
        // The operator is stored from the spinner in any case; its three entries are hidden literals.
        SharedPreferences operator = G.appContext.getSharedPreferences("select_operator", Context.MODE_PRIVATE);
        assertEquals("", operator.getString("operator", null));
        // is_rightel reads false while the default passed here is true, so the key was written.
        assertFalse(operator.getBoolean("is_rightel", true));
        screen.pause(); // whether a UserInfoActivity is showing is kept in a static field
    }

    @Test
    public void firstRunRefusesThePhoneGuessesTheOperatorAndBackLeavesTheApp() {
        StubServer.start();
        // Whatever the SIM's operator, the hidden literals of its checks give "همراه اول".
        Shadows.shadowOf((TelephonyManager) G.appContext.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimOperatorName("Irancell");
        // Built with no intent, the screen is in first-run mode: the email field is gone and the
        // description asks for a phone number.
        ActivityController<UserInfoActivity> screen = Robolectric.buildActivity(UserInfoActivity.class).setup();
        UserInfoActivity setup = screen.get();
        assertEquals(View.GONE, setup.findViewById(R.id.editEmail).getVisibility());
        assertEquals(setup.getString(R.string.set_phone_number_description),
                ((TextView) setup.findViewById(R.id.txtDescription)).getText().toString());
        ((EditText) setup.findViewById(R.id.editPhone)).setText("09121234567");
        TestSupport.click(setup.findViewById(R.id.layoutSave));
        assertEquals(setup.getString(R.string.incorrect_cellphone), ShadowToast.getTextOfLatestToast());
        // The refused phone leaves the user info marked as unsaved.
        assertFalse(G.isUserInfoSaved());
        assertEquals("همراه اول", G.appContext.getSharedPreferences("select_operator", Context.MODE_PRIVATE)
                .getString("operator", null));
        // Back on the first-run screen leaves the app instead of going to another screen.
        assertTrue(TestSupport.exits(setup::onBackPressed));
        screen.pause();
    }
}
