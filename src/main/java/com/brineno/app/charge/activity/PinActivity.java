/*
 * Screen for buying a prepaid charge PIN. The user picks an operator, slides a seek bar over that
 * operator's fixed price list, and a PurchaseView buy button receives chargeParams under the "pin"
 * type. The operator is first set from the stored phone prefix and then changed by the operator
 * buttons through selectOperator, which sets the bar range, the shown price and the panel
 * background. The bar listener rewrites price and productId in the shared chargeParams, and
 * selectOperator also rewrites operator. Activity results with code 200 that are not RESULT_OK
 * show a payment-not-complete toast.
 */
package com.brineno.app.charge.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brineno.app.charge.G;
import com.brineno.app.charge.customview.MySeekBar;
import com.brineno.app.charge.customview.PurchaseView;
import com.elmiyou.app.R;

public class PinActivity extends PurchaseActivity implements View.OnClickListener
{
	String phoneNumber;
	String operator;
	String email;
	MySeekBar amountSeekBar;
	TextView seekBarToolTip;
	ScrollView chargeScroll;
	LinearLayout mainLayout;
	LinearLayout chargeDetailsLayout;
	LinearLayout mtnButton, mciButton, rtlButton;
	TextView amountText;
	ImageView infoImage;

	/**
	 * Price labels per operator, indexed by seek bar progress. The bar max set in selectOperator
	 * (4, 4 and 3) must stay at length minus one, or progress would index past the end.
	 */
	String[] mciPrices = new String[]{"1,000", "2,000", "5,000", "10,000", "20,000"};
	String[] mtnPrices = new String[]{"1,000", "2,000", "5,000", "10,000", "20,000"};
	String[] rtlPrices = new String[]{"2,000", "5,000", "10,000", "20,000"};

	/**
	 * The last chosen index per operator, so switching back to an operator restores its previous
	 * price.
	 */
	int mciIndex = 0;
	int mtnIndex = 0;
	int rtlIndex = 0;
	private String pendingPayment;

	private ContentValues chargeParams = new ContentValues();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pin);

		setupActionBar();

		SharedPreferences preferences = G.appContext.getSharedPreferences("disable_preferences", MODE_PRIVATE);
		if (preferences.getBoolean("disable", false)) {
			String message = preferences.getString("error_message", "");
			showCloseAppDialog(message);
		}

		phoneNumber = G.userInfoPrefs.getString("phone", "");
		email = G.userInfoPrefs.getString("email", "");

		logoText.setText(G.resources.getString(R.string.charge_pin));
		drawerIcon.setVisibility(View.GONE);
		backIcon.setVisibility(View.VISIBLE);

		logoLayout.setOnClickListener(this);

		chargeScroll = (ScrollView) findViewById(R.id.scrollView);
		chargeScroll.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);

		amountSeekBar = (MySeekBar) findViewById(R.id.SeekBar);
		seekBarToolTip = (TextView) findViewById(R.id.SeekBarToolTip);
		amountText = (TextView) findViewById(R.id.txtAmount);

		mciButton = (LinearLayout) findViewById(R.id.ButtonMCI);
		mtnButton = (LinearLayout) findViewById(R.id.ButtonMTN);
		rtlButton = (LinearLayout) findViewById(R.id.ButtonRTL);
		chargeDetailsLayout = (LinearLayout) findViewById(R.id.layoutChargeDetails);
		mainLayout = (LinearLayout) findViewById(R.id.layoutMain);
		infoImage = (ImageView) findViewById(R.id.imgInformation);

		mciButton.setOnClickListener(this);
		mtnButton.setOnClickListener(this);
		rtlButton.setOnClickListener(this);
		infoImage.setOnClickListener(this);

		// The operator is taken from the phone prefix: numbers starting with 092 select RTL, and
		// every other prefix leaves it empty.
		String phone = G.userInfoPrefs.getString("phone", "");
		operator = "";
		if (phone.startsWith("093")) {
			operator = "";
		}
		if (phone.startsWith("090")) {
			operator = "";
		}
		if (phone.startsWith("094")) {
			operator = "";
		}
		if (phone.startsWith("092")) {
			operator = "RTL";
		}

		amountSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// progress selects the entry in the current operator's array and is also saved as
				// that operator's index.
				String price = "null";
				if (operator.equals("")) {
					mciIndex = progress;
					price = mciPrices[mciIndex];
				}
				else if (operator.equals("")) {
					mtnIndex = progress;
					price = mtnPrices[mtnIndex];
				}
				else if (operator.equals("RTL")) {
					rtlIndex = progress;
					price = rtlPrices[rtlIndex];
				}
				// The tooltip is moved to the thumb's left edge so it follows the slider.
				int x = amountSeekBar.getSeekBarThumb().getBounds().left;
				seekBarToolTip.setX(x);
				seekBarToolTip.setText(price);
				amountText.setText(price);
				// price is stored as the long from G.toLongAmount, while productId uses the shown
				// label; for example, RTL at progress 1 gives "RTL-5,000".
				chargeParams.put("price", G.toLongAmount(price));
				chargeParams.put("productId", "" + operator + "-" + amountText.getText().toString());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// The listener is already attached, so a progress change made inside selectOperator also
		// runs onProgressChanged.
		selectOperator(operator);

		chargeParams.put("operator", operator);
		// price is put here as the displayed text, whereas selectOperator and the bar listener
		// store it as a long.
		chargeParams.put("price", amountText.getText().toString());
		chargeParams.put("productId", "" + operator + "-" + amountText.getText().toString());
		chargeParams.put("operatingCellphone", phone);
		chargeParams.put("cellphone", phone);
		chargeParams.put("email", G.userInfoPrefs.getString("email", ""));
		PurchaseView paymentLayout = new PurchaseView(this);
		// The buy button gets the "pin" type and chargeParams, and the payment selector for the
		// same type goes into the details panel.
		paymentLayout.addBuyButton(this, getString(R.string.buy_charge), "pin", chargeParams);
		mainLayout.addView(paymentLayout);
		chargeDetailsLayout.addView(paymentLayout.createPaymentSelector("pin"));
	}

	private void selectOperator(String operator) {
		this.operator = operator;

		String price = "null";
		// These zero defaults leave a max of 0 and no background for an operator that matches no
		// branch.
		int maxProgress = 0, progress = 0;
		int backgroundID = 0;
		if (operator.equals("")) {
			backgroundID = R.drawable.button_mci;
			maxProgress = 4;
			progress = mciIndex;
			price = mciPrices[mciIndex];
		}
		else if (operator.equals("")) {
			backgroundID = R.drawable.button_mtn;
			maxProgress = 4;
			progress = mtnIndex;
			price = mtnPrices[mtnIndex];
			amountSeekBar.post(new Runnable() {
				@Override
				public void run() {
					amountSeekBar.setProgress(1);
				}
			});
		}
		else if (operator.equals("RTL")) {
			backgroundID = R.drawable.button_rtl;
			maxProgress = 3;
			progress = rtlIndex;
			price = rtlPrices[rtlIndex];
		}

		// Progress is set before the max, and the later setMax clamps progress if it is larger
		// than the new max.
		amountSeekBar.setProgress(progress);
		amountSeekBar.setMax(maxProgress);
		amountText.setText(price);
		seekBarToolTip.setText(price);
		chargeDetailsLayout.setBackgroundResource(backgroundID);

		chargeParams.put("price", G.toLongAmount(price));
		chargeParams.put("operator", operator);
		chargeParams.put("productId", "" + operator + "-" + amountText.getText().toString());
	}

	@Override
	public void onClick(View v) {
		Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(30);
		// These are independent ifs, so only the matching view id acts; the logo finishes the
		// activity the same way back does.
		if (v.getId() == R.id.actionbarLogo) {
			G.isExiting = false;
			finish();
		}
		if (v.getId() == R.id.ButtonMCI) {
			selectOperator("");
		}
		if (v.getId() == R.id.ButtonMTN) {
			selectOperator("");
		}
		if (v.getId() == R.id.ButtonRTL) {
			selectOperator("RTL");
		}
		if (v.getId() == R.id.imgInformation) {
			showChooseSimDialog();
		}
	}

	private void onPaymentComplete(final String key) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 200 is handled; any result other than RESULT_OK shows the
		// payment-not-complete toast.
		if (requestCode == 200) {
			if (resultCode == Activity.RESULT_OK) {
				onPaymentComplete(pendingPayment);
			}
			else {
				Toast.makeText(this, getString(R.string.pay_not_complete), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		G.isExiting = false;
		finish();
	}
}
