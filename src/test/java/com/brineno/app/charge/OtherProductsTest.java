/*
 * Drives the other-products flow under Robolectric, from the dashboard tile through the category
 * list, the kind tiles and the item screen, against the stub server and the catalogue that
 * TestSupport fetches. Each test starts from a saved user. Screens are reached by clicking a view
 * and then following the intent the previous screen started, so each step depends on the one
 * before it. Shared state is static: G.products holds the catalogue and StubServer holds refusals,
 * outages and the last order. Helpers reach an item screen, run an in-app payment, and compare a
 * drawable with an image file.
 */
package com.brineno.app.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brineno.app.charge.activity.DashboardActivity;
import com.brineno.app.charge.activity.OtherProductsActivity;
import com.brineno.app.charge.activity.ProductActivity;
import com.brineno.app.charge.activity.ProductDetailsActivity;
import com.elmiyou.app.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** Other products: the catalogue's categories, their kinds and items, and the free download. */
@RunWith(RobolectricTestRunner.class)
public class OtherProductsTest {

    @Test
    public void tileListsProductsWithImagesThenKindsThenItemsWithPrices() throws Exception {
        TestSupport.savedUser("09121234567");
        // The image files are read from the app's imageDir after the catalogue fetch, and shows()
        // compares the tile drawables with them pixel by pixel.
        TestSupport.fetchCatalogue();
        File giftCard = image("GiftCard1.jpg"), googlePlay = image("GooglePlay1.jpg");
        DashboardActivity dashboard = TestSupport.start(DashboardActivity.class, new Intent());
        TestSupport.click(dashboard.findViewById(R.id.layout6));
        // The dashboard's layout6 tile must start OtherProductsActivity; the cast throws if it
        // starts any other screen.
        OtherProductsActivity products = (OtherProductsActivity) TestSupport.follow(TestSupport.next(dashboard));
        LinearLayout rows = products.findViewById(R.id.layRoot);
        // The list rows must hold exactly these two category names, in this order, and the first
        // row's imgProduct must show the first cached image.
        assertEquals(Arrays.asList("گیفت کارت", "آنتی ویروس"), TestSupport.texts(rows));
        assertTrue(shows(((ImageView) rows.getChildAt(0).findViewById(R.id.imgProduct)).getDrawable(), giftCard));

        TestSupport.click(rows.getChildAt(0).findViewById(R.id.rlProduct));
        ProductActivity kinds = (ProductActivity) TestSupport.follow(TestSupport.next(products));
        // Kind tiles sit in rows inside layProducts, and layFirst is the first tile of the first
        // row; its image is set as the tile's background, not on an ImageView.
        LinearLayout tile = ((LinearLayout) kinds.findViewById(R.id.layProducts)).getChildAt(0).findViewById(R.id.layFirst);
        assertTrue(shows(tile.getBackground(), googlePlay));

        TestSupport.click(tile);
        ProductDetailsActivity items = (ProductDetailsActivity) TestSupport.follow(TestSupport.next(kinds));
        TextView price = items.findViewById(R.id.txtAmount);
        // Before any selection the first item's price is shown with thousands separators; picking
        // spinner position 1 moves it from 250,000 to 500,000 once the 100 ms settle has passed.
        assertEquals("250,000", price.getText().toString());
        Spinner spinner = items.findViewById(R.id.spinner);
        assertEquals("گیفت کارت گوگل پلی ۱۰ دلاری", spinner.getItemAtPosition(1).toString());
        spinner.setSelection(1);
        TestSupport.settle(100);
        assertEquals("500,000", price.getText().toString());
        // A paid item shows the buy label inside layoutMain.
        assertTrue(TestSupport.withText(items.findViewById(R.id.layoutMain), "خرید گیفت کارت").isShown());
    }

    @Test
    public void freeItemAsksForItsUrlAndOpensTheDownload() throws Exception {
        TestSupport.savedUser("09121234567");
        // Row 1 is the second category, and its first kind tile leads to a free item whose amount
        // field reads 0.
        ProductDetailsActivity item = item(1, R.id.layFirst);
        assertEquals("0", ((TextView) item.findViewById(R.id.txtAmount)).getText().toString());
        TestSupport.click(TestSupport.withText(item.findViewById(R.id.layoutMain), "دریافت آنتی ویروس"));
        // The download starts some time after the click, so the test waits until a started
        // activity is queued before it reads the intent.
        TestSupport.waitUntil(() -> Shadows.shadowOf(item).peekNextStartedActivity() != null);
        Intent download = TestSupport.next(item);
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The opened address ends in the selected item's id, and selecting position 1 below
        // switches it to the next item's id.
        assertEquals("https://api.example/downloads/AN-Avast-1U-Free", download.getDataString());
        // After a free download the test expects 1200000 stored under wait_time in the
        // user_identifier_variable preferences, and G.isSessionCleared set.
        assertEquals(1200000, G.appContext.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE)
                .getInt("wait_time", 0));
        assertTrue(G.isSessionCleared);

        ((Spinner) item.findViewById(R.id.spinner)).setSelection(1);
        TestSupport.settle(100);
        TestSupport.click(TestSupport.withText(item.findViewById(R.id.layoutMain), "دریافت آنتی ویروس"));
        TestSupport.waitUntil(() -> Shadows.shadowOf(item).peekNextStartedActivity() != null);
        assertEquals("https://api.example/downloads/AN-Avast-3U-Free", TestSupport.next(item).getDataString());
    }

    @Test
    public void aPersianZeroPriceIsFreeAndARefusalOrNoAnswerShowsItsMessage() throws Exception {
        TestSupport.savedUser("09121234567");
        // The item screen is started directly with the extras that ProductActivity passes on. The
        // single item's price is the Persian-digit zero, which must count as free just as 0 does.
        Intent intent = new Intent().putExtra("name", "آنتی ویروس").putExtra("productKey", "Antivirus")
                .putExtra("productKind", "آواست").putExtra("value", "[{\"id\":\"AN-Avast-1U-Free\",\"name\":\"آواست\",\"price\":\"۰\"}]");
        ProductDetailsActivity item = TestSupport.start(ProductDetailsActivity.class, intent);
        View get = TestSupport.withText(item.findViewById(R.id.layoutMain), "دریافت آنتی ویروس");
        // StubServer is changed inside try so that finally resets it even when an assertion fails,
        // which keeps the refusal and the outage out of later tests.
        try {
            StubServer.refuseProductUrl("دریافت رایگان پایان یافته است");
            TestSupport.click(get);
            TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            // A refusal shows the server's own message as the toast.
            assertEquals("دریافت رایگان پایان یافته است", ShadowToast.getTextOfLatestToast());
            StubServer.setDown("api.example");
            TestSupport.click(get);
            // With the host down, the toast count reaches 2 and the latest toast is the generic
            // app_error string, not a server message.
            TestSupport.waitUntil(() -> ShadowToast.shownToastCount() == 2);
            assertEquals(item.getString(R.string.app_error), ShadowToast.getTextOfLatestToast());
        } finally {
            StubServer.reset();
        }
        // Neither the refusal nor the outage may open a download.
        assertNull(Shadows.shadowOf(item).peekNextStartedActivity());
    }

    @Test
    public void missingDataShowsAnErrorPanelWhoseRetryFetchesIt() throws Exception {
        TestSupport.savedUser("09121234567");
        TestSupport.fetchCatalogue();
        // Clearing G.products after the fetch makes the screen start without data, so it shows the
        // connection-error panel instead of a list.
        G.products = null;
        OtherProductsActivity products = TestSupport.start(OtherProductsActivity.class, new Intent());
        assertTrue(products.findViewById(R.id.layoutConnectionError).isShown());
        TestSupport.click(products.findViewById(R.id.tryAgain));
        // Retry first shows the wait panel; after 2100 ms of settling, the test expects the list
        // to be filled again.
        assertTrue(products.findViewById(R.id.layoutPleaseWait).isShown());
        TestSupport.settle(2100);
        assertEquals(Arrays.asList("گیفت کارت", "آنتی ویروس"), TestSupport.texts(products.findViewById(R.id.layRoot)));

        ConnectivityManager connectivity = (ConnectivityManager) G.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = Shadows.shadowOf(connectivity);
        // The current network info is kept so it can be restored before the retry. With no active
        // network the screen shows the no-internet panel, not the connection-error panel.
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        G.products = null;
        products = TestSupport.start(OtherProductsActivity.class, new Intent());
        assertTrue(products.findViewById(R.id.layoutNoInternetAccess).isShown());
        network.setActiveNetworkInfo(connected);
        TestSupport.click(products.findViewById(R.id.btnTryAgain));
        TestSupport.settle(2100);
        assertEquals(Arrays.asList("گیفت کارت", "آنتی ویروس"), TestSupport.texts(products.findViewById(R.id.layRoot)));
    }

    @Test
    public void categoriesAndKindsWithoutItemsAreLeftOut() throws Exception {
        TestSupport.savedUser("09121234567");
        // The catalogue holds one other-product category whose values array is empty, plus one
        // entry whose isOtherProduct is false. Nothing is left to list, so the no-product panel
        // shows.
        JSONArray catalogue = new JSONArray("[{\"key\":\"GiftCard\",\"name\":\"گیفت کارت\",\"isOtherProduct\":true,"
                + "\"imageId\":\"1\",\"imageUrl\":\"\",\"values\":[]},{\"key\":\"internetPackages\",\"isOtherProduct\":false}]");
        G.products = catalogue;
        OtherProductsActivity products = TestSupport.start(OtherProductsActivity.class, new Intent());
        assertTrue(products.findViewById(R.id.layoutNoProduct).isShown());

        // Of the two kinds, the first has no items and is dropped. The first tile is therefore the
        // second kind, and its click passes that kind's name and its items on.
        Intent intent = new Intent().putExtra("name", "آنتی ویروس").putExtra("productKey", "Antivirus").putExtra("product",
                "[{\"key\":\"Kaspersky\",\"name\":\"کسپرسکی\",\"imageId\":\"1\",\"imageUrl\":\"\",\"values\":[]},"
                        + "{\"key\":\"Norton\",\"name\":\"نورتون\",\"imageId\":\"1\",\"imageUrl\":\"\",\"values\":[{\"id\":\"AN-N\",\"name\":\"نورتون\",\"price\":\"90000\"}]}]");
        ProductActivity kinds = TestSupport.start(ProductActivity.class, intent);
        LinearLayout tile = ((LinearLayout) kinds.findViewById(R.id.layProducts)).getChildAt(0).findViewById(R.id.layFirst);
        assertEquals(Arrays.asList("نورتون"), TestSupport.texts(tile));
        TestSupport.click(tile);
        Intent next = TestSupport.next(kinds);
        assertEquals("نورتون", next.getStringExtra("productKind"));
        assertTrue(next.getStringExtra("value").contains("AN-N"));

        // Keeping only element 0, the kind without items, leaves the kinds screen with nothing to
        // show, so it also shows the no-product panel.
        intent.putExtra("product", "[" + new JSONArray(intent.getStringExtra("product")).getString(0) + "]");
        kinds = TestSupport.start(ProductActivity.class, intent);
        assertTrue(kinds.findViewById(R.id.layoutNoProduct).isShown());
    }

    @Test
    public void threeKindsFillTwoRowsOfTiles() throws Exception {
        TestSupport.savedUser("09121234567");
        // %1$s appears three times, so each kind's key, name and item id come from one letter; for
        // example, A gives KA, A and ID-A.
        String kind = "{\"key\":\"K%1$s\",\"name\":\"%1$s\",\"imageId\":\"1\",\"imageUrl\":\"\",\"values\":[{\"id\":\"ID-%1$s\",\"name\":\"n\",\"price\":\"9\"}]}";
        String kinds = "[" + String.format(kind, "A") + "," + String.format(kind, "B") + "," + String.format(kind, "C") + "]";
        ProductActivity screen = TestSupport.start(ProductActivity.class, new Intent().putExtra("name", "آنتی ویروس")
                .putExtra("productKey", "Antivirus").putExtra("product", kinds));
        LinearLayout rows = screen.findViewById(R.id.layProducts);
        // Three tiles at two per row make two rows, and the third tile fills the first slot of row
        // 1.
        assertEquals(2, rows.getChildCount());
        assertEquals(Arrays.asList("A", "B", "C"), TestSupport.texts(rows));
        // The lone tile in the second row must keep the same layout params as a tile in a full
        // row.
        assertEquals(rows.getChildAt(0).findViewById(R.id.layFirst).getLayoutParams(), rows.getChildAt(1).findViewById(R.id.layFirst).getLayoutParams());
        TestSupport.click(rows.getChildAt(1).findViewById(R.id.layFirst));
        // Clicking that lone tile passes on the third kind's items.
        assertTrue(TestSupport.next(screen).getStringExtra("value").contains("ID-C"));
    }

    @Test
    public void paidItemIsBoughtInTheAppWithTheServersOrder() throws Exception {
        TestSupport.savedUser("09121234567");
        // Row 0 is the first category, and position 1 is the item that the first test shows at
        // 500,000.
        ProductDetailsActivity item = item(0, R.id.layFirst);
        ((Spinner) item.findViewById(R.id.spinner)).setSelection(1);
        TestSupport.settle(100);
        // The USSD panel stays hidden for this item, leaving in-app payment.
        assertEquals(View.GONE, item.findViewById(R.id.layoutUSSD).getVisibility());
        // An unpaid answer finishes the results screen without opening anything. The order the
        // server received still carries the chosen item's id, the in-app issuer, and the user's
        // number and email.
        Activity results = payInApp(item, false);
        assertTrue(results.isFinishing());
        assertNull(TestSupport.next(results));
        Map<String, String> order = StubServer.lastOrder();
        assertEquals("GC-GooglePlay-10", order.get("productId"));
        assertEquals("PecMplNew", order.get("issuer"));
        assertEquals("09121234567", order.get("operatingCellphone"));
        assertEquals("user@example.com", order.get("email"));

        // A paid answer on a second order makes the results screen start the receipt. The receipt
        // shows the price and the online label, and a pin row is stored with the item id, the
        // amount without separators, and isOffline 0.
        Activity verified = payInApp(item, true);
        TestSupport.waitUntil(() -> Shadows.shadowOf(verified).peekNextStartedActivity() != null);
        TestSupport.follow(TestSupport.next(verified));
        List<String> receipt = TestSupport.texts(TestSupport.lastDialog().getWindow().getDecorView());
        assertTrue(receipt.toString(), receipt.containsAll(Arrays.asList("500,000", "آنلاین")));
        ContentValues row = TestSupport.lastRow("pin");
        assertEquals("GC-GooglePlay-10", row.getAsString("pin_product_kind"));
        assertEquals("500000", row.getAsString("unit_amount"));
        assertEquals("0", row.getAsString("isOffline"));
    }

    /** The items screen of the catalogue's other product in that row, for the kind tile with that id. */
    private static ProductDetailsActivity item(int row, int tile) throws Exception {
        // The catalogue is fetched here so that row indexes follow its order. The caller must
        // already have saved a user, and the tile id is looked up in the first row of kinds only.
        TestSupport.fetchCatalogue();
        OtherProductsActivity products = TestSupport.start(OtherProductsActivity.class, new Intent());
        TestSupport.click(((LinearLayout) products.findViewById(R.id.layRoot)).getChildAt(row).findViewById(R.id.rlProduct));
        ProductActivity kinds = (ProductActivity) TestSupport.follow(TestSupport.next(products));
        TestSupport.click(((LinearLayout) kinds.findViewById(R.id.layProducts)).getChildAt(0).findViewById(tile));
        return (ProductDetailsActivity) TestSupport.follow(TestSupport.next(kinds));
    }

    /** Buys in the app, pays (or not) in the payment screen and hands its answer to ResultsActivity. */
    private static Activity payInApp(Activity screen, boolean paid) throws Exception {
        // The buy button is found by its label inside layoutMain rather than by an id, and the
        // payment screen starts some time after the click, hence the wait.
        TestSupport.click(TestSupport.withText(screen.findViewById(R.id.layoutMain), "خرید گیفت کارت"));
        TestSupport.waitUntil(() -> Shadows.shadowOf(screen).peekNextStartedActivity() != null);
        return TestSupport.payInApp(TestSupport.follow(TestSupport.next(screen)), paid);
    }

    private static File image(String name) {
        // getDir returns the app-private imageDir directory and creates it if it is absent.
        return new File(G.appContext.getDir("imageDir", Context.MODE_PRIVATE), name);
    }

    private static boolean shows(Drawable drawable, File file) {
        // The drawable must be a BitmapDrawable or the cast throws. sameAs compares size, config
        // and pixels, and it returns false when the file could not be decoded.
        return ((BitmapDrawable) drawable).getBitmap().sameAs(BitmapFactory.decodeFile(file.getPath()));
    }
}
