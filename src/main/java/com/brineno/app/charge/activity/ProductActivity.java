/*
 * Shows the products of one category as a two-column grid of square tiles and opens a details
 * screen for the tapped one. onCreate reads the category's JSON array and labels from the intent
 * extras. It then builds the grid with showProductTiles, or, when offline, waits for a Try Again
 * tap made while the network is available. showProductTiles inflates one row per pair of products
 * that have values, and fills each cell with an image from loadStoredImage or a colored text
 * label. It tags each cell with its index into a list of value arrays, which the click handler
 * forwards to the details screen. When no array is available it calls showConnectionError, which
 * retries once by itself after a delay and afterwards only from a button.
 */
package com.brineno.app.charge.activity;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.customview.NaskhTextView;
import com.elmiyou.app.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductActivity extends PurchaseActivity {

    //ui components
    private LinearLayout productsLayout, noInternetLayout, pleaseWaitLayout, connectionErrorLayout;
    private ScrollView productsScroll;
    private Button tryAgainButton;

    //objects
    private JSONArray productsArray;

    //informations
    private String productName, productKey, productJson;

    //flag
    private boolean firstLoad = true, hasProducts = false;


    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);

        // Called before the inherited logoText, drawerIcon, backIcon and logoLayout views are used
        // below.
        setupActionBar();

        //check if app must close
        SharedPreferences preferences = G.appContext.getSharedPreferences("disable_preferences", MODE_PRIVATE);

        // A stored disable flag only requests the close dialog, with the stored message or an
        // empty string. onCreate does not return here, so the rest of the screen is still built
        // behind it.
        if (preferences.getBoolean("disable", false)) {
            //close app
            String error = preferences.getString("error_message", "");
            showCloseAppDialog(error);
        }


        //extract passed extras
        Bundle args = getIntent().getExtras();

        if (args != null) {

            // All three values come from the launching intent, and any absent key reads as null.
            // productName also becomes the title here and is forwarded to the details screen.
            productJson = args.getString("product");
            productName = args.getString("name");
            productKey = args.getString("productKey");

            try {
                // On missing or malformed JSON, productsArray stays null and showProductTiles takes the
                // connection-error path instead of drawing tiles.
                productsArray = new JSONArray(productJson);
            } catch (JSONException jso) {
                jso.printStackTrace();
                Log.i("LOG", "product activity: product object exception: ", jso);
            }
        }


        logoText.setText(productName);
        // The drawer icon is swapped for a back icon, and the logo area below acts as the back
        // control.
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);


        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //vibrate
                Vibrator vibrator = (Vibrator)
                        G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(30);

                // Every way out of this screen (logo tap, tile tap, back press) sets the shared
                // G.isSessionCleared flag to false.
                G.isSessionCleared = false;
                ProductActivity.this.finish();
            }
        });


        productsLayout = (LinearLayout) findViewById(R.id.layProducts);
        noInternetLayout = (LinearLayout) findViewById(R.id.layoutNoInternetAccess);
        productsScroll = (ScrollView) findViewById(R.id.scrollProducts);
        // This is the no-internet layout's button (btnTryAgain), distinct from the
        // connection-error layout's tryAgain button kept in tryAgainButton.
        Button btTryAgain = (Button) findViewById(R.id.btnTryAgain);

        //check if there is no connectivity
        if (!G.isNetworkAvailable()) {
            // While offline nothing is built yet. A tap while still offline does nothing; a tap
            // with network builds the tiles and hides the no-internet layout.
            productsScroll.setVisibility(View.GONE);
            noInternetLayout.setVisibility(View.VISIBLE);
            //try again button click
            btTryAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (G.isNetworkAvailable()) {
                        showProductTiles();
                        // productsArray comes only from the intent. When it is null, showProductTiles
                        // has already switched to the error layout, so the scroll view must stay
                        // hidden.
                        if (productsArray != null) {
                            productsScroll.setVisibility(View.VISIBLE);
                        }
                        noInternetLayout.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            showProductTiles();
        }
    }

    /**
     * Must run before showConnectionError, because it assigns the pleaseWaitLayout,
     * connectionErrorLayout and tryAgainButton fields that method uses. It hides the empty and
     * error layouts and resets hasProducts first, so each call decides those states afresh.
     */
    public void showProductTiles() {

        pleaseWaitLayout = (LinearLayout) findViewById(R.id.layoutPleaseWait);
        connectionErrorLayout = (LinearLayout) findViewById(R.id.layoutConnectionError);
        final LinearLayout emptyProductLayout = (LinearLayout) findViewById(R.id.layoutNoProduct);
        productsScroll = (ScrollView) findViewById(R.id.scrollProducts);
        tryAgainButton = (Button) findViewById(R.id.tryAgain);

        emptyProductLayout.setVisibility(View.GONE);
        connectionErrorLayout.setVisibility(View.GONE);
        productsScroll.setVisibility(View.VISIBLE);

        hasProducts = false;

        /*  fill all packages    */
        try {
            if (productsArray != null) {

                //definition the main first layout
                LinearLayout layRow = (LinearLayout) G.layoutInflater.inflate(R.layout.activity_product_view, null);

                //define the layout width and height
                final LinearLayout.LayoutParams layoutParams =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                layRow.setLayoutParams(layoutParams);

                LinearLayout layFirst = (LinearLayout) layRow.findViewById(R.id.layFirst);
                LinearLayout laySecond = (LinearLayout) layRow.findViewById(R.id.laySecond);
                // Final copies let the layout listener reach the first row and its first cell.
                // That row is inflated up front as the width reference, and it is attached to
                // productsLayout only when the first tile is placed.
                final LinearLayout firstRow = layRow, firstCell = layFirst;


                //add this listener in order to make the cells of every row square once the width is known
                firstRow.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        try {

                            // The listener removes itself on its first callback, so the sizing
                            // runs once; all rows are added synchronously in this same call, so
                            // they are present when it fires. Older API levels need the deprecated
                            // removal method name.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                firstRow.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            } else {
                                firstRow.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }


                            // Every cell takes the first cell's measured width as width and
                            // height. For example, a 540 px cell gives 540x540 tiles.
                            int width = firstCell.getWidth();
                            LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(width, width);

                            for (int row = 0; row < productsLayout.getChildCount(); row++) {
                                productsLayout.getChildAt(row).findViewById(R.id.layFirst).setLayoutParams(layParams);
                                productsLayout.getChildAt(row).findViewById(R.id.laySecond).setLayoutParams(layParams);
                            }


                        } catch (Exception e) {

                            e.printStackTrace();
                            Log.i("LOG", "onGlobalLayout: e: ", e);
                        }
                    }
                });

                // Holds each tile's values array in placement order, so entry n matches the tag on
                // the nth tile. Products with an empty values array get neither a tile nor an
                // entry.
                final ArrayList<JSONArray> valuesList = new ArrayList<>();

                int packageCount = 0;

                // getJSONObject, getJSONArray and getString throw JSONException when an entry or
                // key is missing. That jumps to the catch at the end, leaving the tiles placed so
                // far on screen and showing neither the empty layout nor the error layout.
                for (int i = 0; i < productsArray.length(); i++) {

                    JSONObject productObject = productsArray.getJSONObject(i);
                    final JSONArray productValueArray = productObject.getJSONArray("values");

                    if (productValueArray.length() > 0) {

                        hasProducts = true;

                        String key = productObject.getString("key");
                        final String productKind = productObject.getString("name");
                        String imageId = productObject.getString("imageId");
                        productObject.getString("imageUrl");

                        // The stored file name is the key followed by imageId; for example, key
                        // "abc" and imageId "7" look for abc7.jpg.
                        String imageName = key + imageId;

                        // Null means there is no decodable stored image, which selects the colored
                        // text tile below.
                        BitmapDrawable bitmapDrawable = loadStoredImage(imageName);


                        //create on click
                        View.OnClickListener layListener = new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The tag is the packageCount index set when the cell was filled,
                                // and it selects that tile's values array.
                                int position = (Integer) v.getTag();
                                //vibrate
                                Vibrator vibrator = (Vibrator)
                                        G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                                vibrator.vibrate(30);


                                Intent productIntent;

                                // The extra names match what ProductDetailsActivity reads:
                                // productKind becomes its title, and value carries this product's
                                // values array as a JSON string for its spinner.
                                productIntent = new Intent(getBaseContext(), ProductDetailsActivity.class);
                                productIntent.putExtra("productKind", productKind);
                                productIntent.putExtra("name", productName);
                                productIntent.putExtra("productKey", productKey);
                                productIntent.putExtra("value", valuesList.get(position).toString());
                                startActivity(productIntent);


                                G.isSessionCleared = false;


                            }
                        };


                        //determine need of all to first or second layout
                        if (packageCount % 2 == 0) {

                            // Every pair of tiles after the first gets a new row.
                            if (packageCount > 0) {
                                // Reached for indexes 2, 4 and so on. Even indexes go to layFirst
                                // and odd ones to laySecond of the current row: with three tiles,
                                // indexes 0 and 1 share the first row, and 2 gets this new row,
                                // whose laySecond stays empty.
                                layRow = (LinearLayout) G.layoutInflater.inflate(R.layout.activity_product_view, null);
                                layRow.setLayoutParams(layoutParams);
                                layFirst = (LinearLayout) layRow.findViewById(R.id.layFirst);
                                laySecond = (LinearLayout) layRow.findViewById(R.id.laySecond);
                            }

                            //append to main layout
                            productsLayout.addView(layRow);

                            //check bitmap if has then add it to background but if its null add colored background
                            if (bitmapDrawable != null) {
                                // setBackground exists only from Jelly Bean, so older versions use
                                // the deprecated setBackgroundDrawable.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                    layFirst.setBackgroundDrawable(bitmapDrawable);
                                } else {
                                    layFirst.setBackground(bitmapDrawable);
                                }
                            } else {

                                //if its null then add a colored background with text inside of it
                                layFirst.setBackgroundColor(G.resources.
                                        getColor(R.color.OtherProductsColor));


                                // The fallback label fills the whole cell and shows the product
                                // kind centered in white at 21 sp.
                                NaskhTextView mTextView = new NaskhTextView(this);
                                mTextView.setText(productKind);
                                mTextView.setTextColor(G.resources.
                                        getColor(R.color.white));
                                mTextView.setTextSize(21);
                                mTextView.setGravity(Gravity.CENTER);
                                mTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams
                                        .MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                                layFirst.addView(mTextView);
                            }

                            // The tag is set before the entry is added to valuesList below, so
                            // both use the same packageCount value.
                            layFirst.setTag(packageCount);
                            layFirst.setOnClickListener(layListener);


                        } else {

                            //check bitmap if has then add it to background but if its null add colored background
                            if (bitmapDrawable != null) {
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                    laySecond.setBackgroundDrawable(bitmapDrawable);
                                } else {
                                    laySecond.setBackground(bitmapDrawable);
                                }
                            } else {

                                //if its null then add a colored background with text inside of it
                                laySecond.setBackgroundColor(G.resources.
                                        getColor(R.color.OtherProductsColor));

                                NaskhTextView mTextView = new NaskhTextView(this);
                                mTextView.setText(productKind);
                                mTextView.setTextColor(G.resources.
                                        getColor(R.color.white));
                                mTextView.setTextSize(21);
                                mTextView.setGravity(Gravity.CENTER);
                                mTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams
                                        .MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                                laySecond.addView(mTextView);
                            }

                            laySecond.setTag(packageCount);
                            laySecond.setOnClickListener(layListener);

                        }


                        // Added only for products that got a tile, which keeps list indexes
                        // aligned with the tags.
                        valuesList.add(productValueArray);


                        packageCount++;
                    }

                }

                // An empty JSON array, or one where every values array is empty, shows the
                // empty-product layout instead of the grid.
                if (!hasProducts) {
                    productsScroll.setVisibility(View.GONE);
                    emptyProductLayout.setVisibility(View.VISIBLE);
                }
            } else {
                //show connection error
                showConnectionError();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("LOG", "initialize package exception: ", e);
        }
    }


    /****
     * Loads the stored image of a product from internal storage
     * @param imageKey the key of image that used to find file in internal storage
     */
    private BitmapDrawable loadStoredImage(String imageKey) {

        //load from internal storage

        try {
            // Looks in the app-private directory that getDir creates for the name "imageDir",
            // under the file name <imageKey>.jpg.
            ContextWrapper cw = new ContextWrapper(G.appContext);
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
            File mypath = new File(directory, imageKey + ".jpg");
            // A missing file raises FileNotFoundException, which is an IOException, so the method
            // returns null instead of failing.
            FileInputStream in = new FileInputStream(mypath);
            Bitmap bmp = BitmapFactory.decodeStream(in);
            in.close();
            BitmapDrawable drawable = new BitmapDrawable(bmp);

            // decodeStream returns null for data it cannot decode, so the drawable is returned
            // only when decoding produced a bitmap.
            if (bmp != null) {
                return drawable;
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.i("LOG", "loadImageFromInternalStorage: exception: ", e);
        }
        return null;
    }

    /**
     * show the layout of connection error
     */
    private void showConnectionError() {
        // Hides the grid and shows the error layout; both retry runnables below make the grid
        // visible again before rebuilding.
        productsScroll.setVisibility(View.GONE);
        connectionErrorLayout.setVisibility(View.VISIBLE);

        // Only the first failure retries by itself. firstLoad then turns false, so later failures
        // wait for a tap on tryAgainButton.
        if (firstLoad) {

            // The fixed 2000 ms delay gives this fetch time to run before showProductTiles is called
            // again.
            G.fetchApplicationData();
            //wait until the application is fetching data and prevent errors
            G.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    productsScroll.setVisibility(View.VISIBLE);
                    pleaseWaitLayout.setVisibility(View.GONE);
                    showProductTiles();
                }
            }, 2000);

            firstLoad = false;

        } else {
            //add listener to try again button
            tryAgainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Each tap starts a fetch, swaps the error layout for the please-wait layout
                    // and rebuilds the tiles 2000 ms later. That rebuild calls back into this
                    // method if productsArray is still null.
                    G.fetchApplicationData();

                    connectionErrorLayout.setVisibility(View.GONE);
                    pleaseWaitLayout.setVisibility(View.VISIBLE);

                    //wait until the application is fetching data and prevent errors
                    G.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            productsScroll.setVisibility(View.VISIBLE);
                            pleaseWaitLayout.setVisibility(View.GONE);
                            showProductTiles();
                        }
                    }, 2000);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Clears the session flag as the logo tap does.
        G.isSessionCleared = false;
        this.finish();
    }
}
