/*
 * Robolectric tests seed the news table through insert, then open the dashboard and the news
 * screen. They check the unread badge, the list order, the item dialog and the read flags kept in
 * the table. A second test starts the news screen with push extras over an empty table, so an item
 * dialog opens at once above the empty-list message. readFlag reads a row's is_read value back to
 * confirm what reading an item wrote.
 */
package com.brineno.app.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brineno.app.charge.activity.DashboardActivity;
import com.brineno.app.charge.activity.NewsActivity;
import com.elmiyou.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The news list, its unread count on the dashboard, and reading an item. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    @Test
    public void newsListsNewestFirstCountsTheUnreadAndReadingMarksIt() throws Exception {
        TestSupport.savedUser("09121234567");
        // The older row is inserted read and the newer unread. The badge must therefore show 1,
        // and the list must put the higher id first.
        long older = insert("خبر قدیمی", "1");
        long newer = insert("خبر تازه", "0");
        DashboardActivity dashboard = TestSupport.start(DashboardActivity.class, new Intent());
        TextView count = dashboard.findViewById(R.id.txtNewsCount);
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("1", count.getText().toString());

        TestSupport.click(dashboard.findViewById(R.id.ButtonNews));
        // Built by controller so the same news screen can later be paused and resumed.
        ActivityController<NewsActivity> screen = Robolectric.buildActivity(NewsActivity.class, TestSupport.next(dashboard)).setup();
        NewsActivity news = screen.get();
        ListView list = news.findViewById(R.id.ListView);
        assertEquals(2, list.getChildCount());
        assertEquals("خبر تازه", ((TextView) list.getChildAt(0).findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("خبر قدیمی", ((TextView) list.getChildAt(1).findViewById(R.id.txtTitle)).getText().toString());
        View unread = list.getChildAt(0).findViewById(R.id.imgRead);
        assertTrue(unread.isShown());
        assertFalse(list.getChildAt(1).findViewById(R.id.imgRead).isShown());

        TestSupport.click(list.getChildAt(0).findViewById(R.id.layoutNewsTitle));
        Dialog item = TestSupport.lastDialog();
        assertTrue(item.isShowing());
        assertEquals("خبر تازه", ((TextView) item.findViewById(R.id.txtNewsTitle)).getText().toString());
        // insert appends the row id to a fixed date prefix, so the newer row's id appears as the
        // last character of its date.
        assertEquals("2024/01/0" + newer, ((TextView) item.findViewById(R.id.txtDate)).getText().toString());
        assertTrue(TestSupport.page(item.findViewById(R.id.webViewDescription)).contains("<p>خبر تازه</p>"));
        // Tapping the item hides its unread marker on the spot. The newer row's flag becomes 1,
        // and the older row keeps the 1 it was inserted with.
        assertFalse(unread.isShown());
        assertEquals("1", readFlag(newer));
        assertEquals("1", readFlag(older));
        item.dismiss();
        // Pause and resume rebuild the list, and waitUntil waits out the pending layout. The
        // marker must stay hidden, so the read state has to survive a reload from the table.
        screen.pause().resume(); // back from a link the item opened, say
        TestSupport.waitUntil(() -> !list.isLayoutRequested());
        assertFalse(list.getChildAt(0).findViewById(R.id.imgRead).isShown());

        DashboardActivity back = TestSupport.start(DashboardActivity.class, new Intent());
        // With no unread rows left, the badge is hidden as GONE rather than showing zero.
        assertEquals(View.GONE, back.<View>findViewById(R.id.txtNewsCount).getVisibility());
    }

    @Test
    public void aPushedItemOpensAtOnceAndAnEmptyListSaysSo() {
        TestSupport.savedUser("09121234567");
        // No need_saving extra is given and the table is empty. The pushed item appears only in
        // the dialog, while the list area shows the no-news text.
        Intent push = new Intent().putExtra("title", "خبر").putExtra("content", "متن").putExtra("date", "1403/1/1");
        NewsActivity news = TestSupport.start(NewsActivity.class, push);
        assertEquals("خبر", ((TextView) TestSupport.lastDialog().findViewById(R.id.txtNewsTitle)).getText().toString());
        assertTrue(TestSupport.page(TestSupport.lastDialog().findViewById(R.id.webViewDescription)).contains("متن"));
        TextView empty = news.findViewById(R.id.txtNoList);
        assertTrue(empty.isShown());
        assertEquals(news.getString(R.string.no_news_yet), empty.getText().toString());
        assertFalse(news.findViewById(R.id.ListView).isShown());
    }

    /**
     * Inserts one row and returns its id. The content wraps the title in a paragraph tag so the
     * dialog's web view can be matched on it.
     */
    private static long insert(String title, String read) {
        ContentValues row = new ContentValues();
        row.put("title", title);
        row.put("content", "<p>" + title + "</p>");
        row.put("is_read", read);
        long id = G.database.insert("news", null, row);
        // The values are cleared so the update writes only the date, which is built from the id
        // the insert just returned.
        row.clear();
        row.put("date", "2024/01/0" + id);
        G.database.update("news", row, "id=?", new String[]{String.valueOf(id)});
        return id;
    }

    private static String readFlag(long id) {
        // Returns is_read as a string; the row is assumed to exist, since the result of
        // moveToFirst is not checked.
        try (Cursor c = G.database.rawQuery("SELECT is_read FROM news WHERE id=?", new String[]{String.valueOf(id)})) {
            c.moveToFirst();
            return c.getString(0);
        }
    }
}
