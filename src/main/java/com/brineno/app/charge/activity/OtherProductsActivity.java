/*
 * Lists the products flagged "isOtherProduct" in the shared G.products JSON array, with one
 * inflated row for each product whose "values" array is non-empty. Tapping a row opens
 * ProductActivity with that product's name, key and values. onCreate sets up the action bar and
 * looks up the state layouts. It then calls showOtherProducts directly, or, without network, shows
 * the no-internet layout. Each retry button refetches through G.fetchApplicationData, shows the
 * please-wait layout, and calls showOtherProducts again after 2000 ms on G.mainHandler, reading
 * whatever G.products holds by then. Row images come from JPEG files in the app-private imageDir,
 * with a drawable fallback.
 */
package com.brineno.app.charge.activity;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.elmiyou.app.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtherProductsActivity extends PurchaseActivity
{
	//views
	private LinearLayout rootLayout;

	//no products layout
	private LinearLayout noProductLayout;

	//please wait layout
	private LinearLayout pleaseWaitLayout;

	//connection error layout
	private LinearLayout connectionErrorLayout;

	//no internet access layout
	private LinearLayout noInternetLayout;

	private ScrollView productsScroll;

	private Button tryAgainButton;
	private Button retryButton;

	//this variable points to whether this category has no products in it
	private boolean noOtherProducts = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_other_products);

		setupActionBar();

		// A stored disable flag shows the close-app dialog with the saved message, but setup below
		// still runs.
		SharedPreferences preferences = G.appContext.getSharedPreferences("disable_preferences", MODE_PRIVATE);
		if (preferences.getBoolean("disable", false)) {
			String message = preferences.getString("error_message", "");
			showCloseAppDialog(message);
		}

		logoText.setText(G.appContext.getString(R.string.other_products));
		drawerIcon.setVisibility(View.GONE);
		backIcon.setVisibility(View.VISIBLE);

		// Tapping the action bar logo acts as back: a short vibration, then G.isExiting is cleared
		// and the activity finishes.
		logoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Vibrator vibrator = (Vibrator) G.appContext.getSystemService(VIBRATOR_SERVICE);
				vibrator.vibrate(30);
				G.isExiting = false;
				finish();
			}
		});

		rootLayout = (LinearLayout) findViewById(R.id.layRoot);

		noProductLayout = (LinearLayout) findViewById(R.id.layoutNoProduct);

		pleaseWaitLayout = (LinearLayout) findViewById(R.id.layoutPleaseWait);

		connectionErrorLayout = (LinearLayout) findViewById(R.id.layoutConnectionError);
		noInternetLayout = (LinearLayout) findViewById(R.id.layoutNoInternetAccess);

		tryAgainButton = (Button) findViewById(R.id.tryAgain);
		retryButton = (Button) findViewById(R.id.btnTryAgain);

		productsScroll = (ScrollView) findViewById(R.id.scrollProducts);

		// Without network the product list stays hidden, and only the retry button of the
		// no-internet layout can load it.
		if (!G.isNetworkAvailable()) {

			productsScroll.setVisibility(View.GONE);
			connectionErrorLayout.setVisibility(View.GONE);
			noInternetLayout.setVisibility(View.VISIBLE);
			retryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap while still offline does nothing, and the no-internet layout stays
					// visible.
					if (G.isNetworkAvailable()) {
						G.fetchApplicationData();

						pleaseWaitLayout.setVisibility(View.VISIBLE);
						connectionErrorLayout.setVisibility(View.GONE);
						noInternetLayout.setVisibility(View.GONE);
						// The list is rebuilt a fixed 2000 ms after the fetch is started, without
						// waiting on any completion signal; if G.products is still null then,
						// showOtherProducts shows an error layout again.
						G.mainHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								pleaseWaitLayout.setVisibility(View.GONE);
								productsScroll.setVisibility(View.VISIBLE);
								showOtherProducts();
							}
						}, 2000);
					}
				}
			});
		}
		else {
			showOtherProducts();
		}
	}

	//this function gets a list of other products and display them on this activity
	private void showOtherProducts() {
		try {
			// There are three outcomes: loaded data builds the rows, no data without network shows
			// the no-internet layout, and no data with network shows the connection-error layout.
			if (G.products != null) {
				for (int i = 0; i < G.products.length(); i++) {
					JSONObject productObject = G.products.getJSONObject(i);
					// org.json's getBoolean throws JSONException when the flag is missing or not
					// boolean. That jumps to the catch below, ending the loop and keeping any rows
					// already added.
					if (productObject.getBoolean("isOtherProduct")) {
						JSONArray values = productObject.getJSONArray("values");
						// Products with an empty values array get no row and do not clear
						// noOtherProducts.
						if (values.length() > 0) {
							noOtherProducts = false;
							final String key = productObject.getString("key");
							final String name = productObject.getString("name");
							String imageId = productObject.getString("imageId");
							productObject.getString("imageUrl");
							LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							// The row is inflated with a null parent, so its
							// match_parent/wrap_content params are set explicitly before it is
							// added to rootLayout.
							LinearLayout productLayout = (LinearLayout) G.layoutInflater.inflate(R.layout.view_other_product, null);
							productLayout.setLayoutParams(layoutParams);
							TextView productText = (TextView) productLayout.findViewById(R.id.txtProduct);
							ImageView productImage = (ImageView) productLayout.findViewById(R.id.imgProduct);
							RelativeLayout productButton = (RelativeLayout) productLayout.findViewById(R.id.rlProduct);

							//stored images are named by product key plus image id
							Bitmap image = loadImageFromStorage(key + imageId);
							// A null bitmap, for example when no file exists, falls back to the
							// generic drawable set as the image background.
							if (image != null) {
								productImage.setImageBitmap(image);
							}
							else {
								// setBackground exists from API 16 (Jelly Bean); older devices use
								// setBackgroundDrawable instead.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
									productImage.setBackground(getResources().getDrawable(R.drawable.ic_other_products));
								else
									productImage.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_other_products));
							}

							productText.setText(name);
							// The values array is carried as JSON text in the row's tag and read
							// back on click as the "product" extra.
							productButton.setTag(values.toString());
							productButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
									vibrator.vibrate(30);
									String product = v.getTag().toString();
									Intent productIntent = new Intent(OtherProductsActivity.this, ProductActivity.class);
									productIntent.putExtra("name", name);
									productIntent.putExtra("productKey", key);
									productIntent.putExtra("product", product);
									startActivity(productIntent);
									G.isExiting = false;
								}
							});
							rootLayout.addView(productLayout);
						}
					}
				}
				// Reached after the loop: if no row was ever added, the scroll view is swapped for
				// the no-products layout.
				if (noOtherProducts) {
					productsScroll.setVisibility(View.GONE);
					noProductLayout.setVisibility(View.VISIBLE);
					connectionErrorLayout.setVisibility(View.GONE);
					noInternetLayout.setVisibility(View.GONE);
				}
			}
			else if (!G.isNetworkAvailable()) {

				// Same offline state and retry behaviour as in onCreate, reached here when there
				// is no product data.
				productsScroll.setVisibility(View.GONE);
				connectionErrorLayout.setVisibility(View.GONE);
				noInternetLayout.setVisibility(View.VISIBLE);
				retryButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (G.isNetworkAvailable()) {
							G.fetchApplicationData();

							pleaseWaitLayout.setVisibility(View.VISIBLE);
							connectionErrorLayout.setVisibility(View.GONE);
							noInternetLayout.setVisibility(View.GONE);
							G.mainHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									pleaseWaitLayout.setVisibility(View.GONE);
									productsScroll.setVisibility(View.VISIBLE);
									showOtherProducts();
								}
							}, 2000);
						}
					}
				});
			}
			else {

				// Network is up but no product data exists, so the connection-error layout is
				// shown; its tryAgainButton handler mirrors the retry handler.
				productsScroll.setVisibility(View.GONE);
				noInternetLayout.setVisibility(View.GONE);
				connectionErrorLayout.setVisibility(View.VISIBLE);
				tryAgainButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (G.isNetworkAvailable()) {
							G.fetchApplicationData();

							pleaseWaitLayout.setVisibility(View.VISIBLE);
							connectionErrorLayout.setVisibility(View.GONE);
							noInternetLayout.setVisibility(View.GONE);
							G.mainHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									pleaseWaitLayout.setVisibility(View.GONE);
									productsScroll.setVisibility(View.VISIBLE);
									showOtherProducts();
								}
							}, 2000);
						}
					}
				});
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
			Log.i("LOG", "other products exception: ", e);
		}
	}

	//loads a product image saved as a jpg in the application's "imageDir" directory
	private Bitmap loadImageFromStorage(String name) {
		Bitmap image = null;
		try {
			// getDir returns the private directory for "imageDir", creating it if needed. The file
			// is the given name plus ".jpg"; for example, key "a" with imageId "7" reads a7.jpg.
			File directory = new ContextWrapper(G.appContext).getDir("imageDir", Context.MODE_PRIVATE);
			File file = new File(directory, name + ".jpg");
			// A missing file throws FileNotFoundException, which is an IOException, so the method
			// returns null; decodeStream also yields null for data it cannot decode.
			FileInputStream in = new FileInputStream(file);
			image = BitmapFactory.decodeStream(in);
			in.close();
		}
		catch (IOException e) {
			e.printStackTrace();
			Log.i("LOG", "other products load image from external storage exception: ", e);
		}
		if (image != null)
			return image;
		else
			return null;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// G.isExiting is cleared on each way out of this screen shown here: the logo, back, and
		// opening a product.
		G.isExiting = false;
		finish();
	}
}
