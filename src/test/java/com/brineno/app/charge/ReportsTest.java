/*
 * Checks the purchase-history screens by writing receipt rows straight into G.database with
 * insert, starting ReportsActivity and opening a tile's ListActivity through open. A report's rows
 * are read back as texts from layoutMain, and a tapped row's receipt is read from the views of the
 * last dialog. Marking and deleting are driven from the custom action bar and checked twice: on
 * the rows' check boxes through box and checks, and in the pin table itself through kinds. Every
 * test but the last saves a user first; the last saves none and expects the reports to stay hidden
 * until access is asked for.
 */
package com.brineno.app.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brineno.app.charge.activity.DashboardActivity;
import com.brineno.app.charge.activity.ListActivity;
import com.brineno.app.charge.activity.PermissionsResultActivity;
import com.brineno.app.charge.activity.ReportsActivity;
import com.elmiyou.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Purchase history: the report tiles, the lists of stored receipts, marking and deleting rows. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    @Test
    public void topUpReportListsTheRowAndOpensItsReceipt() throws Exception {
        TestSupport.savedUser("09121234567");
        // The amount is stored as the plain digits 10000; the row and the receipt both show it
        // grouped as 10,000, so the screen formats it and does not copy it.
        insert("topup", "tran_id", "7001", "operator", "MCI", "amount", "10000", "cell_phone", "09351112222");
        DashboardActivity dashboard = TestSupport.start(DashboardActivity.class, new Intent());
        TestSupport.click(dashboard.findViewById(R.id.layout7));
        // next takes the Intent the dashboard started, and follow starts that screen, which must
        // be a ReportsActivity or the cast throws.
        ReportsActivity reports = (ReportsActivity) TestSupport.follow(TestSupport.next(dashboard));
        ListActivity list = open(reports, R.id.ReportChargeTopUp);
        assertEquals(list.getString(R.string.charge_topup_report),
                ((TextView) list.getSupportActionBar().getCustomView().findViewById(R.id.actionbarLogoText)).getText().toString());
        LinearLayout rows = list.findViewById(R.id.layoutMain);
        assertEquals(1, rows.getChildCount());
        // The row's texts come in layout order: the phone, its label, the stored date and the
        // formatted amount.
        assertEquals(Arrays.asList("09351112222", list.getString(R.string.phone_number), "2024/01/01 10:00", "10,000"), TestSupport.texts(rows));

        TestSupport.click(rows.getChildAt(0));
        // containsAll is used because the receipt dialog holds more texts than these and their
        // order is not checked.
        List<String> receipt = TestSupport.texts(TestSupport.lastDialog().getWindow().getDecorView());
        assertTrue(receipt.containsAll(Arrays.asList(list.getString(R.string.mci), "09351112222", "10,000", "7001",
                list.getString(R.string.online), list.getString(R.string.buy_again))));
    }

    @Test
    public void eachTileListsItsOwnKindOfRowsAndItsReceipts() throws Exception {
        TestSupport.savedUser("09121234567");
        // The pin table holds rows for three tiles, told apart by the prefix of pin_product_kind
        // (CC, GC and AN). Each tile shows exactly one of them.
        insert("pin", "tran_id", "7002", "pin_product_kind", "CC-MTN-20000", "unit_amount", "20000",
                "pin", "1111222233334444");
        insert("pin", "tran_id", "7003", "pin_product_kind", "GC-GooglePlay-5", "pin_product_name", " گوگل پلی ۵ دلاری",
                "unit_amount", "250000", "pin", "GP55");
        insert("pin", "tran_id", "7004", "pin_product_kind", "AN-Eset-1U-1Y", "pin_product_name", "ایست نود ۳۲ یک کاربره یک ساله",
                "unit_amount", "150000", "pin", "ES77");
        insert("bill", "tran_id", "7005", "ref_id", "7005", "bill_type", "2", "bill_amount", "120000",
                "bill_id", "1234567820", "payment_id", "12000123");
        insert("internet_package", "tran_id", "7006", "package_id", "", "package_name", "اینترنت همراه اول روزانه-یک گیگابایت",
                "amount", "9000", "cell_phone", "09121234567");
        ReportsActivity reports = TestSupport.start(ReportsActivity.class, new Intent());
        int[] tiles = {R.id.ReportChargePin, R.id.ReportGiftCard, R.id.ReportAntiVirus, R.id.ReportPayBill, R.id.ReportInternetPackage};
        // The first text of each row is the pin itself for the three pin tiles, bill_id for the
        // bill and cell_phone for the internet package.
        String[] firstTexts = {"1111222233334444", "GP55", "ES77", "1234567820", "09121234567"};
        for (int i = 0; i < tiles.length; i++) {
            ListActivity list = open(reports, tiles[i]);
            LinearLayout rows = list.findViewById(R.id.layoutMain);
            assertEquals(1, rows.getChildCount());
            assertEquals(firstTexts[i], TestSupport.texts(rows).get(0));
            TestSupport.click(rows.getChildAt(0));
            List<String> receipt = TestSupport.texts(TestSupport.lastDialog().getWindow().getDecorView());
            // The tran_ids 7002 to 7006 were inserted in tile order, so index i maps to "700" + (i
            // + 2): i = 0 gives 7002 and i = 4 gives 7006.
            assertTrue(receipt.toString(), receipt.contains("700" + (i + 2)));
            if (tiles[i] == R.id.ReportPayBill)
                assertTrue(receipt.toString(), receipt.contains(list.getString(R.string.bill_type)));
            // The receipt is dismissed so that the next pass's lastDialog is that tile's own
            // receipt and not this one.
            TestSupport.lastDialog().dismiss();
        }
    }

    @Test
    public void emptyTablesShowTheirMessage() throws Exception {
        TestSupport.savedUser("09121234567");
        ReportsActivity reports = TestSupport.start(ReportsActivity.class, new Intent());
        ListActivity topUps = open(reports, R.id.ReportChargeTopUp);
        assertTrue(TestSupport.texts(topUps.findViewById(R.id.layoutRoot)).contains(topUps.getString(R.string.no_buy_yet)));
        // With no rows there is nothing to delete, so the trash icon on the action bar stays
        // hidden.
        assertFalse(topUps.getSupportActionBar().getCustomView().findViewById(R.id.imgTrash).isShown());
        ListActivity bills = open(reports, R.id.ReportPayBill);
        assertTrue(TestSupport.texts(bills.findViewById(R.id.layoutRoot)).contains(bills.getString(R.string.no_pay_yet)));
    }

    @Test
    public void rowsAreMarkedUnmarkedAndDeletedWithinTheReport() throws Exception {
        TestSupport.savedUser("09121234567");
        // Each pin value is "9" plus the kind's length: CC-MCI-10000 gives 912, GC-GooglePlay-5
        // gives 915 and CC-RTL-5000 gives 911. Only the two CC rows belong to the pin report.
        for (String kind : new String[]{"CC-MCI-10000", "GC-GooglePlay-5", "CC-RTL-5000"})
            insert("pin", "pin_product_kind", kind, "unit_amount", "5000", "pin", "9" + kind.length());
        ListActivity list = open(TestSupport.start(ReportsActivity.class, new Intent()), R.id.ReportChargePin);
        View bar = list.getSupportActionBar().getCustomView();
        LinearLayout rows = list.findViewById(R.id.layoutMain);
        TestSupport.click(bar.findViewById(R.id.imgTrash));
        assertTrue(bar.findViewById(R.id.layoutTrash).isShown());
        // Trash mode puts an unchecked box on each of the report's two rows; the GC row is not in
        // this list.
        assertEquals(Arrays.asList(false, false), checks(rows));
        TestSupport.click(bar.findViewById(R.id.txtMarkAll));
        assertEquals(Arrays.asList(true, true), checks(rows));
        TestSupport.click(bar.findViewById(R.id.txtUnmarkAll));
        assertEquals(Arrays.asList(false, false), checks(rows));

        box(rows, 0).setChecked(true); // the newest row, CC-RTL
        TestSupport.click(bar.findViewById(R.id.txtDelete));
        // kinds reads the table itself, so this proves the checked row was removed from the
        // database and the GC row, which this report does not list, was left alone.
        assertEquals(Arrays.asList("CC-MCI-10000", "GC-GooglePlay-5"), kinds());
        assertEquals(Arrays.asList(false), checks(rows));
        TestSupport.click(bar.findViewById(R.id.txtBack));
        assertFalse(bar.findViewById(R.id.layoutTrash).isShown());
        // Leaving trash mode takes the box away from each row, so child 2 is no longer a CheckBox.
        assertFalse(((ViewGroup) rows.getChildAt(0)).getChildAt(2) instanceof CheckBox);

        TestSupport.click(bar.findViewById(R.id.imgTrash));
        TestSupport.click(bar.findViewById(R.id.txtMarkAll));
        // Mark all reaches only the rows this report shows, so only the last CC row is deleted and
        // the GC row stays.
        TestSupport.click(bar.findViewById(R.id.txtDelete));
        assertEquals(Arrays.asList("GC-GooglePlay-5"), kinds());
        assertEquals(0, rows.getChildCount());
        // Once the report has no rows left, the trash icon hides again, as on an empty table.
        assertFalse(bar.findViewById(R.id.imgTrash).isShown());
    }

    @Test
    public void withoutStorageAccessTheReportsAskForIt() throws Exception {
        ReportsActivity reports = TestSupport.start(ReportsActivity.class, new Intent());
        // No user is saved here, and the report tiles stay hidden until access is granted.
        assertFalse(reports.findViewById(R.id.scrollReports).isShown());
        TestSupport.click(reports.findViewById(R.id.btnAllowAccess));
        assertTrue(TestSupport.texts(TestSupport.lastDialog().getWindow().getDecorView()).contains(reports.getString(R.string.access_attention)));
        TestSupport.click(TestSupport.withText(TestSupport.lastDialog().getWindow().getDecorView(), reports.getString(R.string.understand)));
        Intent permission = TestSupport.next(reports);
        assertEquals(PermissionsResultActivity.class.getName(), permission.getComponent().getClassName());
        // The storage request reaches PermissionsResultActivity with "storage_permission" carried
        // in the extra named operator.
        assertEquals("storage_permission", permission.getStringExtra("operator"));
    }

    /**
     * Fills status, date and isOffline for every row, then applies columns as name and value
     * pairs. A later put for the same name replaces the default, and an odd count of columns
     * throws ArrayIndexOutOfBoundsException.
     */
    private static void insert(String table, String... columns) {
        ContentValues row = new ContentValues();
        row.put("status", "Success");
        row.put("date", "2024/01/01 10:00");
        row.put("isOffline", "0");
        for (int i = 0; i < columns.length; i += 2)
            row.put(columns[i], columns[i + 1]);
        G.database.insert(table, null, row);
    }

    /**
     * Taps the tile and starts the screen it opened. A cast failure means the tile led somewhere
     * other than a ListActivity.
     */
    private static ListActivity open(Activity reports, int tile) throws Exception {
        TestSupport.click(reports.findViewById(tile));
        return (ListActivity) TestSupport.follow(TestSupport.next(reports));
    }

    private static CheckBox box(LinearLayout rows, int row) {
        // The check box is taken to be child 2 of the row, which is only true in trash mode;
        // outside it the cast throws ClassCastException.
        return (CheckBox) ((ViewGroup) rows.getChildAt(row)).getChildAt(2);
    }

    private static List<Boolean> checks(LinearLayout rows) {
        List<Boolean> checks = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            checks.add(box(rows, i).isChecked());
        return checks;
    }

    private static List<String> kinds() {
        List<String> kinds = new ArrayList<>();
        // Ordering by id gives insertion order, so the list lines up with the order of the insert
        // calls, and the try block closes the cursor.
        try (Cursor c = G.database.rawQuery("SELECT pin_product_kind FROM pin ORDER BY id", null)) {
            while (c.moveToNext())
                kinds.add(c.getString(0));
        }
        return kinds;
    }
}
