/*
 * Builds and shows Android dialogs from a shared layout, filling the body according to a type
 * string: a red-titled error message pair, a plain message pair, or a purchase receipt made of key
 * and value rows. Callers set fields through setters, then call build, which inflates the layout,
 * styles the title bar, adds the body views and shows the dialog. build also stores the body
 * container, so findRowView and addIconToRow only work after it. The share icon opens a second
 * dialog that shares either the accumulated shareText or a screenshot, and the screenshot first
 * needs storage permission.
 */
package com.brineno.app.charge.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.activity.PermissionsResultActivity;
import com.brineno.app.charge.customview.NaskhButton;
import com.brineno.app.charge.customview.NaskhTextView;
import com.elmiyou.app.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds the settings for one dialog; build changes title, type and shareText, so
 * later calls see the values build left behind.
 */
public class DialogHelper {

    /**
     * Empty strings act as "not set", because build and the message builders compare against ""
     * rather than null.
     */
    private String title = "", type = "", message = "", billKey = "", message2 = "";
    private String scrollKey = "", subMessage = "", subMessage2 = "", shareText = "";
    /**
     * Both flags default to true, so the share icon shows and the dialog closes on back press or
     * outside touch unless a setter turns them off.
     */
    private boolean showShare = true, cancelable = true;
    /**
     * Null means no ARGB override; when set, it is applied after the resource background, so it
     * wins over setTitleBackgroundColor.
     */
    private Integer titleBarColor;
    /**
     * Stays true until setPadding is called; only then are the four padding values applied,
     * converted from dp.
     */
    private boolean useDefaultPadding = true;
    private View customView, extraView = null;
    private int extraViewPosition = 1;
    /**
     * customViewWidth is a flag rather than a width: -1 means no custom view, and setCustomView
     * sets it to 0 so build adds the view. titleColorRes is applied only when greater than 0.
     */
    private int customViewWidth = -1, titleColorRes = -2;
    /**
     * A width of 0 makes the window MATCH_PARENT and a height of 0 makes it WRAP_CONTENT;
     * titleBackgroundColorRes is a colour resource id, used only when greater than 0.
     */
    private int widthDp = 0, heightDp = 0, titleBackgroundColorRes = -2;
    private int paddingTop = 0, paddingLeft = 0, paddingRight = 0, paddingBottom = 0;
    /**
     * Starts as an empty object, so a purchase dialog without setData builds no rows.
     */
    private JSONObject data = new JSONObject();
    /**
     * Set by build to the layoutMain container; findRowView and addIconToRow read it, so they need
     * a prior build.
     */
    private LinearLayout contentLayout;
    /**
     * Sets both the order of purchase rows and which data entries appear; addPurchaseRows replaces
     * null with an empty list.
     */
    private ArrayList<String> keys;
    private Activity activity;
    private Context context;
    /**
     * The most recent icon added by addIconToRow; the scroll-width check in addPurchaseRows reads
     * its width when that check runs.
     */
    private ImageView icon;
    /**
     * Number of purchase rows actually added, which can be fewer than keys.size() when keys are
     * missing from data.
     */
    private int rowCount;

    /**
     * When activity is non-null it is used to create views and dialogs, otherwise context is used;
     * context is always used for resources, so it must not be null.
     */
    public DialogHelper(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    /**
     * Only "errorDialog", "purchaseDialog" and "simpleDialog" produce body content; build turns
     * any other value into "noContent".
     */
    public DialogHelper setType(String type) {
        this.type = type;
        return this;
    }

    public DialogHelper setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * Takes a colour resource id, not an ARGB value, since build resolves it with getColor.
     */
    public DialogHelper setTitleBackgroundColor(int color) {
        this.titleBackgroundColorRes = color;
        return this;
    }

    /** Title bar colour as an ARGB value. */
    public DialogHelper setColor(int color) {
        this.titleBarColor = color;
        return this;
    }

    /**
     * Controls both back-press cancelling and cancelling on an outside touch.
     */
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    /** A view shown as the dialog's body. */
    public void setCustomView(View view) {
        this.customView = view;
        // Setting 0 moves the flag away from -1, so build adds the view to the scrolling layout.
        this.customViewWidth = 0;
    }

    /**
     * Returns the first view inside the row for key, or null when keys is null or does not hold
     * it. Index 2 maps to child 4, because of the dividers. This mapping only holds when every
     * earlier key in keys produced a row, since missing data entries add no row and no divider.
     */
    public View findRowView(String key) {
        if (keys != null) {
            boolean contain = false;
            for (int i = 0; i < keys.size(); i++) {
                if (keys.get(i).equals(key)) {
                    contain = true;
                    break;
                }
            }
            if (contain) {
                // each row is followed by a divider, so rows sit at even indexes
                int keyIndex = keys.indexOf(key);
                LinearLayout container = (LinearLayout) contentLayout.getChildAt(keyIndex * 2);
                // Child 0 is the row's first view: the value view before addIconToRow, and the
                // added icon afterwards, since icons go in at index 0.
                return container.getChildAt(0);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Width in dp; build converts it with dpToPx and falls back to MATCH_PARENT when it is 0 or
     * less.
     */
    public void setWidth(int widthDp) {
        this.widthDp = widthDp;
    }

    /**
     * Values are in dp and replace the layout's own padding on the scrolling container.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        this.useDefaultPadding = false;
        this.paddingLeft = left;
        this.paddingTop = top;
        this.paddingRight = right;
        this.paddingBottom = bottom;
    }

    /**
     * The list is kept as given, not copied, and addPurchaseRows walks it in order.
     */
    public void setKeys(ArrayList<String> keys) {
        this.keys = keys;
    }

    /**
     * The row whose key matches this one puts its value inside a HorizontalScrollView, so long
     * values scroll instead of wrapping.
     */
    public void setScrollKey(String key) {
        this.scrollKey = key;
    }

    /**
     * For the matching key the data value must be a drawable resource id; the row shows that
     * image, and shareText gets a name looked up from string resources.
     */
    public void setBillKey(String key) {
        this.billKey = key;
    }

    /**
     * Used only by errorDialog; an empty string skips its view.
     */
    public void setMessage(String message, String subMessage) {
        this.message = message;
        this.subMessage = subMessage;
    }

    /**
     * Used only by simpleDialog, kept apart from setMessage so both pairs can be stored.
     */
    public void setMessage2(String message, String subMessage) {
        this.message2 = message;
        this.subMessage2 = subMessage;
    }

    public void setShowShare(boolean showShare) {
        this.showShare = showShare;
    }

    /**
     * build appends the view to the end of the scrolling layout, because extraViewPosition stays
     * 1.
     */
    public void setExtraView(View extraView) {
        this.extraView = extraView;
    }

    /**
     * Inserts an icon at the front of the row for rowKey, right-aligned and vertically centred; it
     * does nothing when keys is null or lacks the key, and, like findRowView, it needs
     * contentLayout from a previous build.
     */
    public void addIconToRow(int iconRes, String rowKey) {
        if (keys != null) {
            boolean contain = false;
            for (int i = 0; i < keys.size(); i++) {
                if (keys.get(i).equals(rowKey)) {
                    contain = true;
                    break;
                }
            }
            if (contain) {
                int keyIndex = keys.indexOf(rowKey);
                LinearLayout container = (LinearLayout) contentLayout.getChildAt(keyIndex * 2);
                ImageView icon;
                if (activity != null) {
                    icon = new ImageView(activity);
                } else {
                    icon = new ImageView(context);
                }
                icon.setImageResource(iconRes);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                icon.setLayoutParams(params);
                container.addView(icon, 0);
                // Stored so the posted width check for the scroll-key row can count this icon.
                // That check runs after the current UI-thread work, so an icon added right after
                // build is still seen.
                this.icon = icon;
            }
        }
    }

    /**
     * Keys here are matched against keys; values become row text, or a resource id for the bill
     * key.
     */
    public void setData(JSONObject data) {
        this.data = data;
    }

    /**
     * Builds, shows and returns the dialog. The steps run in this order: window feature and
     * content, window size, title styling, share handling, type content, then custom and extra
     * views, so those views end up below the type content.
     */
    public Dialog build() {
        Dialog dialog;
        if (activity != null) {
            dialog = new Dialog(activity, R.style.BrineNoTranslucent);
        } else {
            dialog = new Dialog(context, R.style.BrineNoTranslucent);
        }

        // The default title is picked from the raw type before it is normalised, so only
        // "errorDialog" gets the failure title and every other type, even an unknown one, gets the
        // success title.
        if (title.equals("")) {
            if (type.equals("errorDialog")) {
                title = "نا موفق";
            } else {
                title = "موفق";
            }
        }

        // Android requires requestWindowFeature before setContentView; calling it after content is
        // set throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.setContentView(R.layout.dialog_helper);
        // Copying the current attributes first keeps the style's other window settings and changes
        // only width and height.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());

        if (widthDp > 0) {
            lp.width = dpToPx(widthDp);
        } else {
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        }

        if (heightDp > 0) {
            lp.height = dpToPx(heightDp);
        } else {
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        }

        dialog.getWindow().setAttributes(lp);
        final LinearLayout contentView = dialog.findViewById(R.id.layoutMain);
        final LinearLayout layoutScrolling = dialog.findViewById(R.id.layoutScrolling);
        final ImageView shareIcon = dialog.findViewById(R.id.imgShare);
        final TextView titleTV = dialog.findViewById(R.id.txtTitle);
        final RelativeLayout layoutTitle = dialog.findViewById(R.id.layoutTitle);
        // Only explicit padding replaces the layout's own padding; with the defaults the XML
        // values stay.
        if (!useDefaultPadding) {
            layoutScrolling.setPadding(dpToPx(paddingLeft),
                    dpToPx(paddingTop), dpToPx(paddingRight), dpToPx(paddingBottom));
        }
        contentLayout = contentView;

        if (!showShare) {
            shareIcon.setVisibility(View.GONE);
        }

        titleTV.setText(title);
        // Colours are applied in order: resource background, then ARGB titleBarColor, and for
        // errorDialog the red set later replaces both.
        if (titleColorRes > 0) {
            titleTV.setTextColor(context.getResources().getColor(titleColorRes));
        }
        if (titleBackgroundColorRes > 0) {
            layoutTitle.setBackgroundColor(context.getResources().getColor(titleBackgroundColorRes));
        }
        if (titleBarColor != null) {
            layoutTitle.setBackgroundColor(titleBarColor);
        }
        final Dialog parentDialog = dialog;
        // Each tap on the share icon builds a new share dialog with two choices, text or image.
        // The image choice captures parentDialog, not the share dialog.
        shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog shareDialog;
                if (activity != null) {
                    shareDialog = new Dialog(activity, R.style.BrineNoTranslucent);
                } else {
                    shareDialog = new Dialog(context, R.style.BrineNoTranslucent);
                }
                shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                shareDialog.setCancelable(true);
                shareDialog.setCanceledOnTouchOutside(true);
                shareDialog.setContentView(R.layout.dialog_share);
                LinearLayout shareTextLayout = shareDialog.findViewById(R.id.layoutShareText);
                LinearLayout shareImageLayout = shareDialog.findViewById(R.id.layoutShareImage);
                shareTextLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("HELPER", "onClick: share text: " + shareText);
                        // Shares the text that the type's content builder put into shareText, with
                        // the app name in guillemets as the subject argument.
                        G.shareText("«" + G.appName + "»", shareText);
                    }
                });
                shareImageLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When permission is missing the helper shows its notice and returns
                        // false, so no screenshot is taken on this tap; the user has to tap again
                        // after granting.
                        if (requestStoragePermission()) {
                            G.takeScreenshot(parentDialog, 0, 8);
                        }
                    }
                });
                shareDialog.show();
            }
        });

        // Normalising here means an unknown type adds no body views, leaving only the custom and
        // extra views.
        if (!type.equals("errorDialog") && !type.equals("purchaseDialog") && !type.equals("simpleDialog")) {
            type = "noContent";
        }

        if (type.equals("purchaseDialog")) {
            addPurchaseRows(contentView);
        }

        if (type.equals("simpleDialog")) {
            addSecondMessageViews(contentView);
        }

        if (type.equals("errorDialog")) {
            // Set after the title colours, so an error dialog always shows a red title bar.
            layoutTitle.setBackgroundColor(context.getResources().getColor(R.color.red));
            addMessageViews(contentView);
        }

        // The custom view goes into layoutScrolling, not the contentView that holds the type rows.
        if (customViewWidth != -1) {
            layoutScrolling.addView(customView);
        }

        if (extraView != null) {
            if (extraViewPosition == 1) {
                layoutScrolling.addView(extraView);
            } else {
                layoutScrolling.addView(extraView, 0);
            }
        }

        // The dialog is already showing when returned, so callers that add listeners afterwards
        // still act on a visible dialog.
        dialog.show();
        return dialog;
    }

    /**
     * Adds up to two right-aligned black text views, 21 sp for message and 17 sp for subMessage;
     * an empty string skips that view. Padding is 10 raw pixels, not dp.
     */
    private void addMessageViews(LinearLayout contentView) {
        // Replaces any earlier shareText. Empty parts still add their newline, so title "A" with
        // an empty subMessage gives "A\nmsg\n".
        shareText = title + "\n" + message + "\n" + subMessage;
        NaskhTextView mainMessageTV = null, subMessageTV = null;
        if (!message.equals("")) {
            if (activity != null) {
                mainMessageTV = new NaskhTextView(activity);
            } else {
                mainMessageTV = new NaskhTextView(context);
            }
            mainMessageTV.setGravity(Gravity.RIGHT);
            mainMessageTV.setTextSize(21);
            mainMessageTV.setText(message);
            mainMessageTV.setTextColor(context.getResources().getColor(R.color.black));
            mainMessageTV.setPadding(10, 10, 10, 10);
            mainMessageTV.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        if (!subMessage.equals("")) {
            if (activity != null) {
                subMessageTV = new NaskhTextView(activity);
            } else {
                subMessageTV = new NaskhTextView(context);
            }
            subMessageTV.setGravity(Gravity.RIGHT);
            subMessageTV.setTextSize(17);
            subMessageTV.setText(subMessage);
            final NaskhTextView finalSubMessageTV = subMessageTV;
            // Line count is known only after layout, so the check is posted; text that wraps to
            // two or more lines gets double line spacing (multiplier 2, no extra).
            subMessageTV.post(new Runnable() {
                @Override
                public void run() {
                    if (finalSubMessageTV.getLineCount() > 1) {
                        finalSubMessageTV.setLineSpacing(0, 2);
                    }
                }
            });
            subMessageTV.setTextColor(context.getResources().getColor(R.color.black));
            subMessageTV.setPadding(10, 10, 10, 10);
            subMessageTV.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        if (mainMessageTV != null) {
            contentView.addView(mainMessageTV);
        }
        if (subMessageTV != null) {
            contentView.addView(subMessageTV);
        }
    }

    /**
     * Same views and sizes as addMessageViews, but built from message2 and subMessage2, the pair
     * that simpleDialog uses.
     */
    private void addSecondMessageViews(LinearLayout contentView) {
        // Overwrites shareText with the second message pair, so sharing from a simpleDialog sends
        // this text.
        shareText = title + "\n" + message2 + "\n" + subMessage2;
        NaskhTextView mainMessageTV = null, subMessageTV = null;
        if (!message2.equals("")) {
            if (activity != null) {
                mainMessageTV = new NaskhTextView(activity);
            } else {
                mainMessageTV = new NaskhTextView(context);
            }
            mainMessageTV.setGravity(Gravity.RIGHT);
            mainMessageTV.setTextSize(21);
            mainMessageTV.setText(message2);
            mainMessageTV.setTextColor(context.getResources().getColor(R.color.black));
            mainMessageTV.setPadding(10, 10, 10, 10);
            mainMessageTV.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        if (!subMessage2.equals("")) {
            if (activity != null) {
                subMessageTV = new NaskhTextView(activity);
            } else {
                subMessageTV = new NaskhTextView(context);
            }
            subMessageTV.setGravity(Gravity.RIGHT);
            subMessageTV.setTextSize(17);
            subMessageTV.setText(subMessage2);
            final NaskhTextView finalSubMessageTV = subMessageTV;
            subMessageTV.post(new Runnable() {
                @Override
                public void run() {
                    if (finalSubMessageTV.getLineCount() > 1) {
                        finalSubMessageTV.setLineSpacing(0, 2);
                    }
                }
            });
            subMessageTV.setTextColor(context.getResources().getColor(R.color.black));
            subMessageTV.setPadding(10, 10, 10, 10);
            subMessageTV.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        if (mainMessageTV != null) {
            contentView.addView(mainMessageTV);
        }
        if (subMessageTV != null) {
            contentView.addView(subMessageTV);
        }
    }

    /**
     * Adds one row and one divider for each entry in keys that also appears in data, in the order
     * of keys, and appends "key: value" lines to shareText as it goes.
     */
    private void addPurchaseRows(LinearLayout contentView) {
        int keySize;
        // A null keys list becomes an empty list, so no rows are built and later findRowView calls
        // return null instead of failing.
        if (keys == null) {
            keySize = 0;
            keys = new ArrayList<>();
        } else {
            keySize = keys.size();
        }
        int validKeyIndex = 0;
        for (int k = 0; k < keySize; k++) {
            // The inner loop walks all data keys for each entry in keys, so row order comes from
            // keys rather than from the JSON object; data keys absent from keys are skipped.
            for (Iterator<String> iterator = data.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                if (keys.get(k).equals(key)) {
                    try {
                        Object value = data.get(key);
                        String nextLine = "";
                        // The first added row gets no leading newline, so shareText becomes "a:
                        // 1\nb: 2" when it starts empty.
                        if (validKeyIndex > 0) {
                            nextLine = "\n";
                        }
                        if (key.equals(billKey)) {
                            // The value is parsed as a resource id, and its entry name with "bill"
                            // removed picks a string named "BillType" plus the rest. A non-numeric
                            // value throws NumberFormatException, which the JSONException handler
                            // below does not catch.
                            String billTypeName = context.getResources().getResourceEntryName(Integer.parseInt(value.toString())).replace("bill", "").trim();
                            billTypeName = context.getResources().getString(context.getResources().getIdentifier(
                                    "BillType" + billTypeName, "string", context.getPackageName()));
                            shareText = MessageFormat.format("{0}{1}{2}: {3}", shareText, nextLine, key, billTypeName);
                        } else {
                            // MessageFormat formats numeric values with the default locale's
                            // grouping, so an Integer 12000 appears as "12,000" in shareText,
                            // while the row text uses toString and shows "12000".
                            shareText = MessageFormat.format("{0}{1}{2}: {3}", shareText, nextLine, key, value);
                        }

                        LinearLayout layoutRow;
                        if (activity != null) {
                            layoutRow = new LinearLayout(activity);
                        } else {
                            layoutRow = new LinearLayout(context);
                        }
                        layoutRow.setOrientation(LinearLayout.HORIZONTAL);
                        // The tag holds the row's position among added rows, which can differ from
                        // the key's index in keys.
                        layoutRow.setTag(validKeyIndex);
                        layoutRow.setGravity(Gravity.RIGHT);
                        layoutRow.setWeightSum(1);
                        layoutRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        // The metrics are those of the default display, not of the dialog window.
                        if (activity != null) {
                            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        } else {
                            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
                        }
                        // The full screen width in pixels is used later to give the key label a
                        // fixed share of the row.
                        int width = displayMetrics.widthPixels;
                        LinearLayout layoutBillItem;
                        NaskhTextView valueTV;
                        HorizontalScrollView scrollingValue;
                        // Each row gets exactly one value view: an image for the bill key, a
                        // scroll view for the scroll key, or a plain text view. The other two are
                        // set to null.
                        if (key.equals(billKey)) {
                            if (activity != null) {
                                layoutBillItem = new LinearLayout(activity);
                            } else {
                                layoutBillItem = new LinearLayout(context);
                            }
                            layoutBillItem.setGravity(Gravity.RIGHT);
                            layoutBillItem.setLayoutParams(new LinearLayout.LayoutParams(0,
                                    LinearLayout.LayoutParams.WRAP_CONTENT, 0.65f));
                            ImageView img;
                            if (activity != null) {
                                img = new ImageView(activity);
                            } else {
                                img = new ImageView(context);
                            }
                            img.setImageResource(Integer.parseInt(value.toString()));
                            img.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT));
                            layoutBillItem.addView(img);
                            valueTV = null;
                            scrollingValue = null;
                        } else {
                            if (activity != null) {
                                valueTV = new NaskhTextView(activity);
                            } else {
                                valueTV = new NaskhTextView(context);
                            }
                            valueTV.setGravity(Gravity.RIGHT);
                            valueTV.setTextSize(19);
                            valueTV.setText(value.toString());
                            valueTV.setTextColor(context.getResources().getColor(R.color.black));
                            valueTV.setPadding(10, 10, 10, 10);
                            valueTV.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT));
                            final NaskhTextView finalValueTV = valueTV;
                            final LinearLayout finalLayoutRow = layoutRow;
                            // Widths are known only after layout, so this runs later. If the value
                            // is wider than 17/24 of the row, for example wider than 1000 / 24 *
                            // 17 = 697 px with integer division, it switches to zero width with
                            // weight 1 so it fills what the label leaves.
                            valueTV.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (finalValueTV.getWidth() > finalLayoutRow.getWidth() / 24 * 17) {
                                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                                                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                                        finalValueTV.setLayoutParams(params);
                                    }
                                }
                            });
                            if (key.equals(scrollKey)) {
                                LinearLayout scrollContent;
                                if (activity != null) {
                                    scrollingValue = new HorizontalScrollView(activity);
                                    scrollContent = new LinearLayout(activity);
                                } else {
                                    scrollingValue = new HorizontalScrollView(context);
                                    scrollContent = new LinearLayout(context);
                                }
                                scrollContent.setOrientation(LinearLayout.HORIZONTAL);
                                scrollContent.setGravity(Gravity.RIGHT);
                                scrollingValue.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT));
                                scrollContent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT));
                                scrollContent.addView(valueTV);
                                scrollingValue.addView(scrollContent);
                                final HorizontalScrollView finalScrollingValue = scrollingValue;
                                // The same 17/24 test, but the icon counts too: a 48 px icon adds
                                // 48 / 2 * 3 = 72 px. When over the limit the scroll view takes
                                // weight 1 so it scrolls inside the row instead of pushing the
                                // label out.
                                scrollingValue.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        int iconWidth = 0;
                                        if (icon != null) {
                                            iconWidth = icon.getWidth();
                                        }
                                        if (finalScrollingValue.getWidth() + ((iconWidth / 2) * 3) > finalLayoutRow.getWidth() / 24 * 17) {
                                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                                                    LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                                            finalScrollingValue.setLayoutParams(params);
                                        }
                                    }
                                });
                            } else {
                                scrollingValue = null;
                            }
                            layoutBillItem = null;
                        }
                        NaskhTextView itemTitleTV;
                        if (activity != null) {
                            itemTitleTV = new NaskhTextView(activity);
                        } else {
                            itemTitleTV = new NaskhTextView(context);
                        }
                        itemTitleTV.setGravity(Gravity.RIGHT);
                        itemTitleTV.setTextSize(17);
                        itemTitleTV.setText(key);
                        itemTitleTV.setTextColor(context.getResources().getColor(R.color.gray));
                        itemTitleTV.setPadding(10, 10, 10, 10);
                        // The key label is fixed at 7/24 of the screen width; a 1080 px screen
                        // gives 1080 / 24 * 7 = 315 px, with integer division done before the
                        // multiply.
                        itemTitleTV.setLayoutParams(new LinearLayout.LayoutParams(
                                width / 24 * 7, LinearLayout.LayoutParams.WRAP_CONTENT));
                        LinearLayout layoutDivider;
                        if (activity != null) {
                            layoutDivider = new LinearLayout(activity);
                        } else {
                            layoutDivider = new LinearLayout(context);
                        }
                        layoutDivider.setOrientation(LinearLayout.HORIZONTAL);
                        layoutDivider.setBackgroundColor(context.getResources().getColor(R.color.divider));
                        // The divider is 1 dp tall; the alternating row and divider order is what
                        // findRowView's index doubling relies on.
                        layoutDivider.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(1)));

                        // The value is added before the label; with right gravity the label
                        // appears at the right end of the row.
                        if (key.equals(billKey)) {
                            layoutRow.addView(layoutBillItem);
                        } else if (key.equals(scrollKey)) {
                            layoutRow.addView(scrollingValue);
                        } else {
                            layoutRow.addView(valueTV);
                        }
                        layoutRow.addView(itemTitleTV);
                        contentView.addView(layoutRow);
                        contentView.addView(layoutDivider);
                        validKeyIndex++;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.i("HELPER", "Something went wrong in create dialog!: ", e);
                    }
                }
            }
            // Set after each key of the outer loop, so it ends as the total number of rows added.
            rowCount = validKeyIndex;
        }
    }

    /**
     * Returns true when WRITE_EXTERNAL_STORAGE is already granted. Otherwise it shows a notice
     * dialog with a confirm button and returns false.
     */
    private boolean requestStoragePermission() {
        if (context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            // The notice is built by a helper of its own, so this dialog's fields, and the text it
            // shares, stay as they are.
            DialogHelper notice = new DialogHelper(activity, context).setType("simpleDialog").setTitle("توجه");
            notice.setShowShare(false);
            notice.setMessage2("", "برای اشتراک گذاری عکس به صورت تصویری نیازمند دسترسی به کارت حافظه شما هستیم. با تایید در مرحله بعد این اجازه داده خواهد شد در غیر این صورت فقط به صورت متنی قادر به اشتراک گذاری رسید خواهید بود.");
            // The button is built with activity, not the context fallback, and goes in as the
            // notice's extra view at the end of its scrolling layout.
            NaskhButton btnUnderstood = new NaskhButton(activity);
            btnUnderstood.setText("متوجه شدم");
            btnUnderstood.setTextColor(Color.WHITE);
            btnUnderstood.setBackgroundColor(Color.parseColor("#99cc00"));
            btnUnderstood.setTextSize(18);
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(45));
            buttonParams.setMargins(dpToPx(15), dpToPx(10), dpToPx(15), dpToPx(10));
            btnUnderstood.setLayoutParams(buttonParams);
            notice.setExtraView(btnUnderstood);
            // build shows the notice at once; the click listener is attached afterwards because it
            // must capture the returned dialog in order to dismiss it.
            final Dialog dialog = notice.build();
            btnUnderstood.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Starts PermissionsResultActivity with service "simple_permission" and empty
                    // values for the other extras, then dismisses the notice.
                    Intent i = new Intent(context, PermissionsResultActivity.class);
                    i.putExtra("service", "simple_permission");
                    i.putExtra("amount", "");
                    i.putExtra("operator", "");
                    i.putExtra("phoneNumber", "");
                    i.putExtra("price", "");
                    if (activity != null) {
                        activity.startActivity(i);
                    } else {
                        context.startActivity(i);
                    }
                    dialog.dismiss();
                }
            });
        }
        // Reached only when permission was missing.
        return false;
    }

    /**
     * Rounds to the nearest pixel: at density 2.625, 45 dp gives 45 * 2.625 + 0.5 = 118.625,
     * truncated to 118 px.
     */
    private int dpToPx(int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        int px = (int) (dp * density + 0.5f);
        return px;
    }

}
