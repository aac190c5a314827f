/*
 * Tests open the dashboard's drawer pages: frequent questions, about, and sharing. The questions
 * page is opened twice to check that its list is built the same each visit. Sharing depends on the
 * stored catalogue, so the test waits for the catalogue fetched at start before writing one that
 * turns sharing off.
 */
package com.brineno.app.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brineno.app.charge.activity.AboutUsActivity;
import com.brineno.app.charge.activity.DashboardActivity;
import com.brineno.app.charge.activity.FrequentlyQuestionsActivity;
import com.elmiyou.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The drawer's pages: frequent questions, about, and sharing the app. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Test
    public void faqAnswersOpenAndCloseAndTheListIsBuiltOnce() throws Exception {
        TestSupport.savedUser("09121234567");
        DashboardActivity dashboard = TestSupport.start(DashboardActivity.class, new Intent());
        String[] questions = dashboard.getResources().getStringArray(R.array.questions);
        String[] answers = dashboard.getResources().getStringArray(R.array.answers);
        // The second visit reopens the page after going back; the same count both times shows the
        // questions are not added again.
        for (int visit = 0; visit < 2; visit++) {
            TestSupport.click(dashboard.findViewById(R.id.ButtonFrequentlyQuestions));
            FrequentlyQuestionsActivity faq = (FrequentlyQuestionsActivity) TestSupport.follow(TestSupport.next(dashboard));
            ListView list = faq.findViewById(R.id.lstContent);
            assertEquals(questions.length, list.getAdapter().getCount());
            // Only inflated children are checked, since getChildCount can be below the adapter's
            // count.
            for (int i = 0; i < list.getChildCount(); i++) {
                assertEquals(questions[i], ((TextView) list.getChildAt(i).findViewById(R.id.btnTitle)).getText().toString());
                assertEquals(View.GONE, list.getChildAt(i).findViewById(R.id.txtDescription).getVisibility());
            }
            TextView answer = list.getChildAt(1).findViewById(R.id.txtDescription);
            // The first click shows the answer with its text from R.array.answers and the second
            // click hides it with GONE.
            TestSupport.click(list.getChildAt(1).findViewById(R.id.btnTitle));
            assertTrue(answer.isShown());
            assertEquals(answers[1], answer.getText().toString());
            TestSupport.click(list.getChildAt(1).findViewById(R.id.btnTitle));
            assertEquals(View.GONE, answer.getVisibility());
            // Going back returns to the dashboard, so the next loop's click starts a new questions
            // page.
            faq.onBackPressed();
        }
    }

    @Test
    public void aboutShowsTheTextAndVersionAndOpensTheSite() throws Exception {
        TestSupport.savedUser("09121234567");
        DashboardActivity dashboard = TestSupport.start(DashboardActivity.class, new Intent());
        TestSupport.click(dashboard.findViewById(R.id.btnAboutUs));
        AboutUsActivity about = (AboutUsActivity) TestSupport.follow(TestSupport.next(dashboard));
        assertEquals(about.getString(R.string.Name), ((TextView) about.findViewById(R.id.txtAboutUsLink)).getText().toString());
        // The version line is the version label, two spaces, then "1.0".
        assertEquals(about.getString(R.string.version) + "  1.0",
                ((TextView) about.findViewById(R.id.txtAboutVersion)).getText().toString());
        String text = ((TextView) about.findViewById(R.id.txtAboutUsText)).getText().toString();
        // The text starts with the app name and a newline, and no '<' is left in what is shown.
        assertTrue(text, text.startsWith(about.getString(R.string.Name) + "\n") && !text.contains("<"));
        TestSupport.click(about.findViewById(R.id.lnrGoToSite));
        Intent site = TestSupport.next(about);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        // The site button opens R.string.Url in a VIEW intent.
        assertEquals(Uri.parse(about.getString(R.string.Url)), site.getData());
    }

    @Test
    public void shareSendsTheInstalledAppUnlessTheCatalogueTurnsSharingOff() throws Exception {
        TestSupport.savedUser("09121234567");
        DashboardActivity dashboard = TestSupport.start(DashboardActivity.class, new Intent());
        View share = dashboard.findViewById(R.id.ButtonShareApp);
        assertEquals(View.VISIBLE, share.getVisibility());
        TestSupport.click(share);
        Intent chooser = TestSupport.next(dashboard);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/*", send.getType());
        Uri apk = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(dashboard.getApplicationInfo().publicSourceDir, apk.getPath());

        // Once the catalogue from the server is stored, one that turns sharing off replaces it.
        SharedPreferences catalogue = G.appContext.getSharedPreferences("share_preferences", Context.MODE_PRIVATE);
        // Writing before the fetched catalogue is stored would let that store overwrite the edit.
        TestSupport.waitUntil(() -> !catalogue.getString("data", "").isEmpty());
        // This minimal catalogue holds only mainServices and features.sharing false, enough for
        // the dashboard to hide the share button.
        catalogue.edit().putString("data", "{\"mainServices\":[\"Reports\"],\"features\":{\"sharing\":false}}").commit();
        DashboardActivity again = TestSupport.start(DashboardActivity.class, new Intent());
        assertEquals(View.GONE, again.findViewById(R.id.ButtonShareApp).getVisibility());
    }
}
