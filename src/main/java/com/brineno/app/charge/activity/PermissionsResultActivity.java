/*
 * Requests runtime permissions for an operation passed in intent extras. Once the user answers, it
 * carries the operation out or shows a denial toast, and finishes in either case. onResume stores
 * the instance in the static currentActivity, resets two values in the user_identifier_variable
 * preferences, reads the extras, and picks a request by the "service" extra, each request with its
 * own code. onRequestPermissionsResult maps the code back: 100 starts a call built from operator,
 * 101 and 102 open the database, and 103 either dials phoneNumber or runs a USSD purchase through
 * submitPurchase.
 */
package com.brineno.app.charge.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.brineno.app.charge.G;
import com.brineno.app.charge.dialog.PurchaseHelper;
import com.elmiyou.app.R;

public class PermissionsResultActivity extends Activity {

	/**
	 * The static request methods depend on this handle, so onResume must set it first. onDestroy
	 * clears it only while it still points to this instance, so a newer instance keeps its
	 * reference.
	 */
	private static Activity currentActivity;
	String serviceType;
	String operator;
	String phoneNumber;
	String price;
	int amount;

	@Override
	protected void onResume() {
		super.onResume();
		currentActivity = this;
		G.isExiting = false;

		// This runs on every resume, writing user_activity_mode as false and wait_time as 120000
		// whether or not extras are present.
		SharedPreferences preferences = getSharedPreferences("user_identifier_variable", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("user_activity_mode", false);
		editor.putInt("wait_time", 120000);
		editor.apply();

		// Extras are read on each resume, so coming back to this activity repeats the permission
		// request.
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			serviceType = extras.getString("service");
			operator = extras.getString("operator");
			phoneNumber = extras.getString("phoneNumber");
			price = extras.getString("price");
			amount = extras.getInt("amount");

			// The service extra must be non-null here, because switching on a null String throws
			// NullPointerException. Unlisted values such as topup, pin, bill or internetPackages
			// fall to the charge request.
			switch (serviceType) {
				case "simple_permission":
					requestSimplePermission();
					break;
				case "report":
					requestReportPermissions();
					break;
				case "operatorsServices":
					requestCallPermission();
					break;
				default :
					requestChargePermissions();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (currentActivity == this)
			currentActivity = null;
	}

	public static void requestChargePermissions() {
		ActivityCompat.requestPermissions(currentActivity, new String[]{}, 103);
	}

	public static void requestCallPermission() {
		ActivityCompat.requestPermissions(currentActivity, new String[]{}, 100);
	}

	public static void requestSimplePermission() {
		ActivityCompat.requestPermissions(currentActivity, new String[]{}, 101);
	}

	public static void requestReportPermissions() {
		ActivityCompat.requestPermissions(currentActivity, new String[]{}, 102);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 100: {
				// Results come back in the order requested; only the first permission is checked
				// for a call.
				if (ActivityCompat.checkSelfPermission(G.appContext, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
					Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("" + operator.replace("#", Uri.encode("#"))));
					currentActivity.startActivityForResult(call, 1);
					Toast.makeText(currentActivity, G.resources.getString(R.string.access_allowed), Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(currentActivity, G.resources.getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
					finish();
				}
				break;
			}
			case 101: {
				if (ActivityCompat.checkSelfPermission(G.appContext, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(currentActivity, G.resources.getString(R.string.access_allowed), Toast.LENGTH_SHORT).show();
					G.ensureDatabaseDirectory(G.appContext);
					G.openDatabase();
					// With operator set to "storage_permission", the screen held in
					// G.currentActivity is recreated after the database is opened.
					if (operator != null && operator.equals("storage_permission")) {
						G.currentActivity.recreate();
					}
					finish();
				} else {
					Toast.makeText(currentActivity, G.resources.getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
					finish();
				}
				break;
			}
			case 102: {
				// Both the first and second requested permissions must be granted.
				if (ActivityCompat.checkSelfPermission(G.appContext, permissions[0]) == PackageManager.PERMISSION_GRANTED
						&& ActivityCompat.checkSelfPermission(G.appContext, permissions[1]) == PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(currentActivity, G.resources.getString(R.string.access_allowed), Toast.LENGTH_SHORT).show();
					G.ensureDatabaseDirectory(G.appContext);
					G.openDatabase();
					finish();
				} else {
					Toast.makeText(currentActivity, G.resources.getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
					finish();
				}
				break;
			}
			case 103: {
				if (ActivityCompat.checkSelfPermission(G.appContext, permissions[0]) == PackageManager.PERMISSION_GRANTED
						&& ActivityCompat.checkSelfPermission(G.appContext, permissions[1]) == PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(currentActivity, G.resources.getString(R.string.access_allowed), Toast.LENGTH_SHORT).show();
					// Here operator works as a mode switch: "dial" calls phoneNumber directly, and
					// any other value goes to submitPurchase. A null operator makes equals throw.
					if (operator.equals("dial")) {
						Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("" + phoneNumber));
						startActivity(call);
					} else {
						submitPurchase();
					}
					finish();
				} else {
					Toast.makeText(currentActivity, G.resources.getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
					finish();
				}
				break;
			}
		}
	}

	private void submitPurchase() {
		PurchaseHelper.UssdPurchase ussdPurchase = new PurchaseHelper.UssdPurchase();
		// Maps the service to its USSD dial method. bill passes the int amount while the others
		// pass the price string, and bill and internetPackages take operator first. A service with
		// no case does nothing.
		switch (serviceType) {
			case "topup":
				ussdPurchase.dialTopUp(phoneNumber,operator,price);
				break;
			case "pin":
				ussdPurchase.dialPin(phoneNumber,operator,price);
				break;
			case "bill":
				ussdPurchase.dialBill(operator, phoneNumber,amount);
				break;
			case "internetPackages":
				ussdPurchase.dialInternetPackage(operator, phoneNumber,price);
				break;
		}
	}
}
