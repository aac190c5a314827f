/*
 * Tests the support screens against StubServer, which answers the app's own HTTP calls; post calls
 * that server directly so tests can set up codes, logins and tickets without the screens. loggedIn
 * runs the verification-code exchange at the server and writes the keys the login screens keep
 * into the user_identifier_variable preferences, which ids reads back. On the ticket list, each
 * request shows a dialog, so answered waits for it to close and scrollToNextPage counts shown
 * dialogs to count requests. Blocks synchronized on StubServer.class hold the server's answers
 * back, so scrolling, tab switches and resumes can happen while a page is still loading.
 */
package com.brineno.app.charge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brineno.app.charge.activity.CreateTicketActivity;
import com.brineno.app.charge.activity.LoginActivity;
import com.brineno.app.charge.activity.MessengerActivity;
import com.brineno.app.charge.activity.PermissionsResultActivity;
import com.brineno.app.charge.activity.SupportActivity;
import com.brineno.app.charge.activity.SupportOnlineActivity;
import com.brineno.app.charge.activity.VerificationActivity;
import com.elmiyou.app.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** Support: the call, the SMS login, the ticket list, a new ticket and the forced logout. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    /**
     * The app's own file of login state (token, is_login, cellphone, uid, ticket_count and the
     * rest); tests read it and write it directly.
     */
    private static SharedPreferences ids() {
        return G.appContext.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE);
    }

    /**
     * Null when no toast has been shown since the last ShadowToast.reset.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String string(int id) {
        return G.resources.getString(id);
    }

    /**
     * Sends an HTTPS POST with a bearer token, where an empty token still sends the Bearer prefix.
     * params are name and value pairs; values are URL-encoded, pairs are joined by &, and
     * substring(1) drops the leading &, so at least one pair is needed or substring throws.
     */
    private static JSONObject post(String url, String token, String... params) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://" + url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < params.length; i += 2)
            form.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.substring(1).getBytes("UTF-8"));
        }
        // getInputStream throws an IOException on an error status, and the \A delimiter reads the
        // whole body as one token to be parsed as JSON.
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    /** A user logged in at the server, with what the login screens keep; returns the token. */
    private static String loggedIn(String phone) throws Exception {
        TestSupport.savedUser(phone);
        // Asking for a code makes the server keep one for the phone, which
        // StubServer.verificationCode then returns for the check that follows.
        post("mobile-topup.example/api/sendVerificationCode", "", "cellphone", phone, "webserviceId", "1");
        String token = post("app-service.example/api/checkVerificationCode", "", "cellphone", phone, "webserviceId", "1",
                "verificationCode", StubServer.verificationCode(phone)).getString("token");
        // commit writes at once, so the screens started next already see the login.
        ids().edit().putString("token", token).putBoolean("is_login", true).putString("cellphone", phone).commit();
        return token;
    }

    private static String typeAndClick(Activity activity, int field, String text, int button) {
        // The toast is reset first, so the returned text comes from this click, or is null if the
        // click showed none.
        ShadowToast.reset();
        ((EditText) activity.findViewById(field)).setText(text);
        TestSupport.click(activity.findViewById(button));
        return toast();
    }

    /** The ticket list once its first page is shown. */
    private static ActivityController<SupportOnlineActivity> ticketList() {
        ActivityController<SupportOnlineActivity> screen = Robolectric.buildActivity(SupportOnlineActivity.class, new Intent()).setup();
        answered();
        return screen;
    }

    /** Waits until the ticket list's last request is answered; the screen sends one 50 ms after it resumes. */
    private static void answered() {
        // The 100 ms covers the request the list sends 50 ms after it resumes; only then is its
        // dialog shown and waited for.
        TestSupport.settle(100);
        TestSupport.waitUntil(() -> !TestSupport.lastDialog().isShowing());
    }

    /** Scrolls down as by a finger, until the last row of the page shows and the next page is asked for. */
    private static void scrollToNextPage(RecyclerView list) {
        int requests = ShadowDialog.getShownDialogs().size();
        // At most 100 steps of 60 pixels, 6000 in all, stopping as soon as one more dialog shows,
        // which means one more page was asked for.
        for (int step = 0; step < 100 && ShadowDialog.getShownDialogs().size() == requests; step++) {
            list.scrollBy(0, 60);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one new request: a second one while a page loads would fail here.
        assertEquals(requests + 1, ShadowDialog.getShownDialogs().size());
    }

    private static RecyclerView list(Activity online) {
        return online.findViewById(R.id.rclTicket);
    }

    @Test
    public void callSupportDialsWithPermissionElseHandsOver() throws Exception {
        TestSupport.savedUser("09121234567");
        // The stored count of 3 is shown in the badge on the support screen.
        ids().edit().putInt("ticket_count", 3).commit();
        SupportActivity support = TestSupport.start(SupportActivity.class, new Intent());
        assertEquals("3", ((TextView) support.findViewById(R.id.txtTicketCount)).getText().toString());
        assertTrue(support.findViewById(R.id.layoutTicketCount).isShown());
        TestSupport.click(support.findViewById(R.id.layoutCallSupport));
        TestSupport.click(TestSupport.withText(TestSupport.lastDialog().getWindow().getDecorView(), string(R.string.understand)));
        Intent handOver = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PermissionsResultActivity.class.getName(), handOver.getComponent().getClassName());
        // Without the CALL_PHONE permission, the tap hands over to PermissionsResultActivity with
        // the service name and the support number.
        assertEquals("operatorsServices", handOver.getStringExtra("service"));
        assertEquals("02100000000", handOver.getStringExtra("operator"));
        // The hand-off screen counts as the app in use, as the other screens do, before it asks.
        ids().edit().putBoolean("user_activity_mode", true).putInt("wait_time", 1200000).commit();
        try {
            TestSupport.follow(handOver);
        } catch (IllegalArgumentException emptyPermissionList) { // a hidden literal, which Android refuses
        }
        // Starting the hand-off screen clears user_activity_mode and sets wait_time from 1200000
        // down to 120000, the same values the other screens write.
        assertFalse(ids().getBoolean("user_activity_mode", true));
        assertEquals(120000, ids().getInt("wait_time", 0));

        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        TestSupport.click(support.findViewById(R.id.layoutCallSupport));
        Intent call = TestSupport.next(support);
        // With the permission granted, the same tap dials the number straight away.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:02100000000", call.getDataString());
    }

    @Test
    public void smsCodeLogsInAndOpensTicketsWithCachedAvatar() throws Exception {
        TestSupport.savedUser("09131234567");
        SupportActivity support = TestSupport.start(SupportActivity.class, new Intent());
        TestSupport.click(support.findViewById(R.id.layoutOnlineSupport));
        LoginActivity login = (LoginActivity) TestSupport.follow(TestSupport.next(support));
        // The login screen is filled with the saved user's phone.
        assertEquals("09131234567", ((EditText) login.findViewById(R.id.edtPhoneNumber)).getText().toString());
        TestSupport.click(login.findViewById(R.id.btnNextStep));
        TestSupport.waitUntil(login::isFinishing);
        VerificationActivity verification = (VerificationActivity) TestSupport.follow(TestSupport.next(login));
        ((EditText) verification.findViewById(R.id.edtVerificationCode)).setText(StubServer.verificationCode("09131234567"));
        TestSupport.waitUntil(verification::isFinishing);

        Intent next = TestSupport.next(verification);
        assertEquals(SupportOnlineActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(ids().getBoolean("is_login", false));
        assertEquals("09131234567", ids().getString("cellphone", ""));
        assertFalse(ids().getString("token", "").isEmpty());
        assertFalse(ids().getString("uid", "").isEmpty());
        // The ticket list gets the avatar address in its intent from the avatar_url stored at
        // login.
        assertEquals(ids().getString("avatar_url", ""), next.getStringExtra("avatar"));
        Activity online = TestSupport.follow(next);
        // The avatar is cached under storageDir in avatars/, named by the phone.
        File avatar = new File(G.storageDir, "avatars/09131234567.png");
        TestSupport.settle(100);
        TestSupport.waitUntil(avatar::exists);
        // A freshly logged-in user has no tickets, so the empty-list view shows.
        TestSupport.waitUntil(() -> online.findViewById(R.id.layoutNoTicket).isShown());

        // The cached avatar is kept: another address is not fetched.
        byte[] cached = Files.readAllBytes(avatar.toPath());
        ids().edit().putString("avatar_url", "https://app-service.example/images/other.png").commit();
        TestSupport.start(SupportOnlineActivity.class, new Intent());
        TestSupport.settle(300);
        // The file is unchanged byte for byte, so a cached avatar is not fetched again when the
        // stored address changes.
        assertArrayEquals(cached, Files.readAllBytes(avatar.toPath()));
    }

    @Test
    public void loginRefusesShortOrMalformedNumbers() {
        // An empty saved phone leaves the phone field empty at the start.
        TestSupport.savedUser("");
        LoginActivity login = TestSupport.start(LoginActivity.class, new Intent());
        // An empty field and a ten-digit number get the same length message.
        assertEquals(string(R.string.more_than_11_character), typeAndClick(login, R.id.edtPhoneNumber, "", R.id.btnNextStep));
        assertEquals(string(R.string.more_than_11_character), typeAndClick(login, R.id.edtPhoneNumber, "0912123456", R.id.btnNextStep));
        // Eleven digits with a refused prefix gets not_valid_phone_number instead of the length
        // message.
        assertEquals(string(R.string.not_valid_phone_number), typeAndClick(login, R.id.edtPhoneNumber, "09571234567", R.id.btnNextStep));
        TestSupport.settle(200);
        // The server holds no code for the refused number, so no request was sent.
        assertNull(StubServer.verificationCode("09571234567"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void verificationCountsDownResendsAndShowsServerMessage() throws Exception {
        TestSupport.savedUser("09351234567");
        post("mobile-topup.example/api/sendVerificationCode", "", "cellphone", "09351234567", "webserviceId", "1");
        // The first code is kept so it can be entered after the resend has replaced it at the
        // server.
        String first = StubServer.verificationCode("09351234567");
        VerificationActivity verification = TestSupport.start(VerificationActivity.class,
                new Intent().putExtra("phone_number", "09351234567"));
        BrinenoProgress progress = verification.findViewById(R.id.prgSeconds);
        TextView time = verification.findViewById(R.id.txtTime);
        View resend = verification.findViewById(R.id.txtResend);
        // The countdown starts at 60, so after 30 seconds both the text and the bar show 60 - 30 =
        // 30 and resend is still hidden.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
        assertEquals("30", time.getText().toString());
        assertEquals(30, progress.getProgress());
        assertFalse(resend.isShown());
        // 61 seconds in all passes the end of the count, so the bar is empty and resend shows.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(31, TimeUnit.SECONDS);
        assertEquals(0, progress.getProgress());
        assertTrue(resend.isShown());

        assertEquals(string(R.string.insert_verification_code), typeAndClick(verification, R.id.edtVerificationCode, "", R.id.btnConfirm));
        // Three digits is too short and is refused before any request.
        assertEquals(string(R.string.fewer_code_number), typeAndClick(verification, R.id.edtVerificationCode, "123", R.id.btnConfirm));

        TestSupport.click(resend);
        // The resend is done once the server holds a new code for the phone.
        TestSupport.waitUntil(() -> !first.equals(StubServer.verificationCode("09351234567")));
        TestSupport.settle(100);
        // Resending hides the link and starts a new count, after which it shows again.
        assertFalse(resend.isShown());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
        assertTrue(resend.isShown());

        ShadowToast.reset();
        ((EditText) verification.findViewById(R.id.edtVerificationCode)).setText(first);
        TestSupport.waitUntil(() -> toast() != null);
        assertEquals("کد تایید اشتباه است", toast());
        assertFalse(verification.isFinishing());
        // A refused code leaves the login state untouched.
        assertFalse(ids().getBoolean("is_login", false));
    }

    @Test
    public void ticketsLoadPageByPageOnScrollPerTabAndOpenInMessenger() throws Exception {
        String token = loggedIn("09191234567");
        // 23 open tickets make three pages of 10, 10 and 3; the closed one is only listed in the
        // other tab.
        for (int i = 1; i <= 23; i++)
            post("backend.example/api/createTicket", token, "title", "تیکت " + i, "message", "متن");
        StubServer.closeTicket(post("backend.example/api/createTicket", token, "title", "بسته", "message", "متن").getString("ticketId"));
        ActivityController<SupportOnlineActivity> screen = ticketList();
        SupportOnlineActivity online = screen.get();
        RecyclerView list = list(online);
        // The first page holds 10 tickets.
        assertEquals(10, list.getAdapter().getItemCount());
        // Page 2 is asked for once, however the list is scrolled while it loads; page 3 at the end of page 2.
        synchronized (StubServer.class) { // the server answers once the block ends
            scrollToNextPage(list);
            // A further scroll while page 2 is still pending must not send another request.
            list.scrollBy(0, 10);
        }
        answered();
        assertEquals(20, list.getAdapter().getItemCount());
        synchronized (StubServer.class) {
            scrollToNextPage(list);
            // Page 2 ends at index 19, the 20th ticket, which is the last one visible when page 3
            // is asked for.
            assertEquals(19, ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition());
        }
        answered();
        // 10 + 10 + 3 = 23; the closed ticket is not in the open tab.
        assertEquals(23, list.getAdapter().getItemCount());

        // Offline, the other tab empties the list, which can still be scrolled.
        ConnectivityManager connectivity = (ConnectivityManager) G.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        // A null active network makes the app see no connection.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        TestSupport.click(online.findViewById(R.id.layoutClosedTicket));
        list.scrollBy(0, -600);
        TestSupport.settle(100);
        // Switched to the closed tab while offline, the list is left with no rows.
        assertEquals(0, list.getChildCount());
        // The saved network info is put back so the next requests are sent.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(connected);

        // Back on the screen while page 2 loads: the server answers both requests once the block ends.
        screen.pause().resume();
        answered();
        synchronized (StubServer.class) {
            scrollToNextPage(list);
            screen.pause().resume();
            // 50 ms lets the request sent after the resume go out inside the block as well.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
        TestSupport.waitUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        // The resume loaded from the first page again, so only its 10 rows remain and the pending
        // page-2 answer did not add to them.
        assertEquals(10, list.getAdapter().getItemCount());

        TestSupport.click(online.findViewById(R.id.layoutClosedTicket));
        // The closed tab lists only the one closed ticket.
        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 1);
        View row = list.getChildAt(0);
        assertTrue(TestSupport.texts(row).contains("بسته"));
        TestSupport.click(row.findViewById(R.id.layoutTicket));
        Intent open = TestSupport.next(online);
        assertEquals(MessengerActivity.class.getName(), open.getComponent().getClassName());
        Activity messenger = TestSupport.follow(open);
        // The messenger shows the ticket's title and the support_info title on its bar.
        assertTrue(TestSupport.texts(messenger.findViewById(android.R.id.content)).contains("بسته"));
        assertEquals(string(R.string.support_info), ((TextView) messenger.findViewById(R.id.actionbarLogoText)).getText().toString());
    }

    @Test
    public void newTicketNeedsTitleAndMessageThenOpensInMessenger() throws Exception {
        loggedIn("09121234569");
        ActivityController<SupportOnlineActivity> screen = ticketList();
        SupportOnlineActivity online = screen.get();
        assertTrue(online.findViewById(R.id.layoutNoTicket).isShown());
        TestSupport.click(online.findViewById(R.id.layoutCreateNewTicket));
        CreateTicketActivity create = (CreateTicketActivity) TestSupport.follow(TestSupport.next(online));
        // A message without a title is refused with fill_title.
        assertEquals(string(R.string.fill_title), typeAndClick(create, R.id.edtMessage, "متن پیام", R.id.layoutCreate));
        ((EditText) create.findViewById(R.id.edtMessage)).setText("");
        // A title without a message is refused with fill_message_box.
        assertEquals(string(R.string.fill_message_box), typeAndClick(create, R.id.edtTitle, "شارژ نرسید", R.id.layoutCreate));
        typeAndClick(create, R.id.edtMessage, "متن پیام", R.id.layoutCreate);
        // With both filled in, the ticket is created and the form finishes.
        TestSupport.waitUntil(create::isFinishing);
        Intent open = TestSupport.next(create);
        assertEquals(MessengerActivity.class.getName(), open.getComponent().getClassName());
        Activity messenger = TestSupport.follow(open);
        // A new ticket opens in the messenger, which shows ticket_message.
        assertTrue(TestSupport.texts(messenger.findViewById(android.R.id.content)).contains(string(R.string.ticket_message)));

        // Back on the list, which had none, the ticket shows.
        screen.pause().resume();
        // Resuming makes the list ask the server again, so it picks up the new ticket.
        answered();
        assertEquals(1, list(online).getAdapter().getItemCount());
        assertTrue(TestSupport.texts(list(online)).contains("شارژ نرسید"));
        // The row shows the ticket id that was passed to the messenger.
        assertTrue(TestSupport.texts(list(online)).contains(open.getStringExtra("ticket_id")));
    }

    @Test
    public void unknownUserIsLoggedOutAndSentToLoginThenCanLogInAgain() throws Exception {
        loggedIn("09121234570");
        // A token the server does not know makes the next request fail as from an unknown user.
        ids().edit().putString("token", "stale").putInt("ticket_count", 2).commit();
        SupportOnlineActivity online = TestSupport.start(SupportOnlineActivity.class, new Intent());
        TestSupport.settle(100);
        TestSupport.waitUntil(online::isFinishing);
        assertEquals(string(R.string.can_not_access), toast());
        assertFalse(ids().getBoolean("is_login", true));
        assertEquals("", ids().getString("token", "x"));
        // The forced logout clears is_login, empties the token and resets ticket_count to 0.
        assertEquals(0, ids().getInt("ticket_count", -1));

        // From the new-ticket form, the user is sent through the ticket list to the login.
        ids().edit().putString("token", "stale").commit();
        CreateTicketActivity create = TestSupport.start(CreateTicketActivity.class, new Intent());
        ((EditText) create.findViewById(R.id.edtTitle)).setText("عنوان");
        typeAndClick(create, R.id.edtMessage, "متن", R.id.layoutCreate);
        TestSupport.waitUntil(create::isFinishing);
        Activity redirect = TestSupport.follow(TestSupport.next(create));
        // The form opens the ticket list, and the list, finding no valid login, starts the login
        // and finishes.
        assertEquals(LoginActivity.class.getName(), TestSupport.next(redirect).getComponent().getClassName());
        assertTrue(redirect.isFinishing());

        SupportActivity support = TestSupport.start(SupportActivity.class, new Intent());
        TestSupport.click(support.findViewById(R.id.layoutOnlineSupport));
        // With is_login false, online support goes to the login screen directly.
        assertEquals(LoginActivity.class.getName(), TestSupport.next(support).getComponent().getClassName());

        // Logging in again leads to the ticket list, not back to the login.
        loggedIn("09121234570");
        SupportOnlineActivity back = ticketList().get();
        assertFalse(back.isFinishing());
        // A new login brings back the ticket list, which stays open and shows no tickets for this
        // phone.
        assertTrue(back.findViewById(R.id.layoutNoTicket).isShown());
    }
}
