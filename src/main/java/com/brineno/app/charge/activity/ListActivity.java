/*
 * Shows the rows of one SQLite table as a newest-first list of hand-built rows, and lets the user
 * mark rows and delete them. The table name, a LIKE pattern for the pin table and a title all
 * arrive as intent extras in onCreate, which wires the header controls and draws the first list.
 * Every control works the same way: it sets selectionMode and selectAll, then calls buildList,
 * which throws away all row views and rebuilds them from a fresh query. buildList also refills the
 * shared state the handlers read: rowCount, the selectedIds list and the rowCache of per-row JSON
 * that a row tap passes to showPurchaseDialog.
 */
package com.brineno.app.charge.activity;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brineno.app.charge.G;
import com.brineno.app.charge.customview.NaskhTextView;
import com.elmiyou.app.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Header views such as logoText, trashIcon, trashLayout and markAllText, and the helpers
 * setupActionBar, dpToPx and showPurchaseDialog, are used unqualified and come from
 * PurchaseActivity.
 */
public class ListActivity extends PurchaseActivity
{
    /**
     * Maps "json" plus a row id to a JSONObject holding every column of that row as a string.
     * buildList puts entries on each rebuild and this class never removes them; the row click
     * handler reads them back by view id.
     */
    private JSONObject rowCache;
    /**
     * Read from the intent extras; tableName must be present, since buildList and onCreate call
     * equals and contains on it. whereClause is pasted into SQL right after LIKE, so it must carry
     * its own quoting.
     */
    private String tableName, whereClause, reportName;
    private Vibrator vibrator;
    private LinearLayout listContainer;
    /**
     * selectionMode decides whether each row ends in a checkbox or an image; selectAll is the
     * checked state every checkbox gets on the next rebuild.
     */
    private boolean selectAll, selectionMode;
    /**
     * Rows drawn by the last buildList; it is reset to 0 first, so a query that fails early leaves
     * it at 0.
     */
    private int rowCount = 0;
    /**
     * Ids of the checked rows; buildList swaps in a new list on each call, so the delete handler
     * only sees ticks made since the last rebuild.
     */
    private ArrayList<Integer> selectedIds;


    /**
     * Starts in display mode with nothing selected; onCreate later fills the table fields from the
     * intent.
     */
    public ListActivity()
    {
        rowCache = new JSONObject();

        selectionMode = false;
        selectAll = false;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);


        setupActionBar();


        // Without extras the table fields stay null and the later calls on tableName fail.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            tableName = extras.getString("table_name");
            whereClause = extras.getString("where");
            reportName = extras.getString("report_name");
        }


        // Every tap handler below gives the same 30 ms vibration.
        vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);


        logoText.setText(reportName);
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        trashIcon.setVisibility(View.VISIBLE);

        // Tapping the title bar leaves the screen, clearing G.isSessionCleared just as
        // onBackPressed does.
        logoLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                vibrator.vibrate(30);
                G.isSessionCleared = false;
                finish();
            }
        });


        listContainer = (LinearLayout) findViewById(R.id.layoutMain);

        final LinearLayout layoutRoot = (LinearLayout) findViewById(R.id.layoutRoot);

        // Masking with SCREENLAYOUT_SIZE_MASK gives the screen size class: 1 small, 2 normal, 3
        // large, 4 xlarge, so the later test "> 2" picks large and xlarge screens.
        int screenSize = G.appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;


        // Enters selection mode with nothing checked. The list is rebuilt before the test so that
        // rowCount is current, and the trash bar only opens when there is at least one row to
        // mark.
        trashIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selectionMode = true;
                selectAll = false;

                buildList();


                if (rowCount > 0)
                {
                    vibrator.vibrate(30);

                    logoLayout.setVisibility(View.GONE);
                    trashLayout.setVisibility(View.VISIBLE);


                    // Zero width with weight 1 makes the moved views share the trash bar's width
                    // equally; the 10 margin is in raw pixels, not dp.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                    params.setMargins(10, 0, 0, 0);

                    // on large screens the action buttons move into the trash bar
                    if (screenSize > 2)
                    {
                        ((LinearLayout) markLayout.getParent()).removeView(markLayout);
                        // A view that still has a parent makes addView throw
                        // IllegalStateException, which is why each view is detached first. On a
                        // later tap the views already sit in trashLayout and are simply put back
                        // there.
                        trashLayout.addView(markLayout, params);

                        ((LinearLayout) deleteText.getParent()).removeView(deleteText);
                        trashLayout.addView(deleteText, params);

                        ((LinearLayout) backText.getParent()).removeView(backText);
                        trashLayout.addView(backText, params);
                    }
                }


                // Drops the icon's pressed-state background while in selection mode; the back
                // handler puts R.drawable.selector back.
                trashIcon.setBackgroundResource(0);
            }
        });


        // Marks every row: the rebuild with selectAll true checks each new checkbox and adds its
        // id to selectedIds, then the mark/unmark controls swap.
        markAllText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                vibrator.vibrate(30);

                markAllText.setVisibility(View.GONE);
                unmarkAllText.setVisibility(View.VISIBLE);


                selectionMode = true;
                selectAll = true;

                buildList();
            }
        });


        // Clears every mark by rebuilding with selectAll false, so selectedIds ends up empty.
        unmarkAllText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                vibrator.vibrate(30);

                markAllText.setVisibility(View.VISIBLE);
                unmarkAllText.setVisibility(View.GONE);


                selectionMode = true;
                selectAll = false;

                buildList();
            }
        });


        // Issues one DELETE per selected id. Each statement has its own try, so a failing id is
        // logged and the remaining ids are still deleted. With nothing selected, nothing is
        // deleted but the list is still rebuilt.
        deleteText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                for (int i = 0; i < selectedIds.size(); i++)
                {
                    try
                    {
                        // The pin table is also narrowed by the same LIKE filter that buildList
                        // uses. For example, whereClause "'%A%'" and id 7 give: DELETE FROM pin
                        // WHERE pin_product_kind LIKE '%A%' AND id=7.
                        if (tableName.equals("pin")) G.database.execSQL("DELETE FROM " + tableName + " WHERE pin_product_kind LIKE " + whereClause + " AND id=" + String.valueOf(selectedIds.get(i)));
                        else G.database.execSQL("DELETE FROM " + tableName + " WHERE id=" + String.valueOf(selectedIds.get(i)));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        Log.i("LOG", "problem in updating table in topup list activity: ", e);
                    }
                }


                // The screen stays in selection mode after deleting, with all marks cleared by the
                // rebuild.
                selectionMode = true;
                selectAll = false;

                buildList();


                // If nothing is left, the trash bar and icon are hidden and the title bar comes
                // back. Otherwise the "mark all" control is reset to match the empty selection.
                if (rowCount == 0)
                {
                    trashLayout.setVisibility(View.GONE);
                    trashIcon.setVisibility(View.GONE);
                    logoLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    markAllText.setVisibility(View.VISIBLE);
                    unmarkAllText.setVisibility(View.GONE);
                }
            }
        });


        // Leaves selection mode: the header returns to its normal state and the rebuild draws
        // images instead of checkboxes. On large screens the views that were moved into
        // trashLayout stay there.
        backText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                vibrator.vibrate(30);

                logoLayout.setVisibility(View.VISIBLE);
                trashLayout.setVisibility(View.GONE);
                markAllText.setVisibility(View.VISIBLE);
                unmarkAllText.setVisibility(View.GONE);

                trashIcon.setBackgroundResource(R.drawable.selector);


                selectionMode = false;
                selectAll = false;

                buildList();
            }
        });


        // First draw in display mode; rowCount afterwards decides whether the empty-state message
        // is needed.
        buildList();


        if (rowCount == 0)
        {
            trashIcon.setVisibility(LinearLayout.GONE);


            NaskhTextView textView = new NaskhTextView(this);
            textView.setText(getResources().getString(R.string.no_buy_yet));


            // The message is picked by substring: a table name such as "bill" gets no_pay_yet, and
            // "topup" keeps no_buy_yet.
            if (tableName.contains("bill")) textView.setText(getResources().getString(R.string.no_pay_yet));


            textView.setTextSize(21);
            textView.setTextColor(getResources().getColor(R.color.black));
            textView.setGravity(Gravity.CENTER);


            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            textView.setLayoutParams(params);

            // The message goes into layoutRoot, not listContainer, so later calls to buildList and
            // their removeAllViews do not remove it.
            layoutRoot.addView(textView);
        }
    }


    /**
     * Turns four known column names into localized labels. Any other key, for example "date" or
     * "package_name", comes back unchanged, and that raw name is what the row shows as its label.
     */
    private String getColumnLabel(String key)
    {
        switch (key)
        {
            case "cell_phone":
                key = G.resources.getString(R.string.phone_number);
                break;

            case "bill_id":
                key = G.resources.getString(R.string.bill_id);
                break;

            case "payment_id":
                key = G.resources.getString(R.string.payment_id);
                break;

            case "pin":
                key = G.resources.getString(R.string.pin);
                break;
        }

        return key;
    }


    /**
     * Queries the table, keeps the display columns it actually has, clears the container and adds
     * one row view per cursor row. It needs at least three matched columns, or four for the bill
     * table; with fewer, keys.get throws and the catch ends the rebuild.
     */
    private void buildList()
    {
        rowCount = 0;
        Cursor c = null;

        try
        {
            // A new list on every call, so earlier marks are dropped; only selectAll or later
            // checkbox changes fill it.
            selectedIds = new ArrayList<>();

            // Only the pin table is filtered. Both queries sort by id descending, so the newest
            // row comes first.
            if (tableName.equals("pin")) c = G.database.rawQuery("SELECT * FROM " + tableName + " WHERE pin_product_kind LIKE " + whereClause + " ORDER BY id DESC", null);
            else c = G.database.rawQuery("SELECT * FROM " + tableName + " ORDER BY id DESC", null);


            ArrayList<String> keys = new ArrayList<>();
            ArrayList<String> keysValue = new ArrayList<>();


            String[] cols = c.getColumnNames();
            // columns shown in each row, in display order
            String[] shownColumns = {"cell_phone", "bill_id", "payment_id", "pin", "date", "amount", "unit_amount", "bill_amount"};


            ArrayList<String> columnNames = new ArrayList<>(Arrays.asList(cols));
            Log.i("HELPER", "databaseQuery: list: " + columnNames);

            ArrayList<String> primaryList = new ArrayList<>(Arrays.asList(shownColumns));

            // Keeps shownColumns' order, not the table's. For example, columns id, amount, date,
            // cell_phone give keys [cell_phone, date, amount]. For internet_package, "amount" is
            // swapped in place for "package_name", which that table must then have.
            for (int i = 0; i < primaryList.size(); i++)
            {
                for (int j = 0; j < columnNames.size(); j++)
                {
                    if (primaryList.get(i).equals(columnNames.get(j)))
                    {
                        if (tableName.equals("internet_package") && primaryList.get(i).equals("amount")) primaryList.set(i, "package_name");

                        keys.add(primaryList.get(i));
                        keysValue.add(getColumnLabel(primaryList.get(i)));

                        break;
                    }
                }
            }


            // The rebuild replaces the old rows instead of adding to them.
            listContainer.removeAllViews();


            while (c.moveToNext())
            {
                // Every column goes into the cached JSON, not just the displayed ones, so the
                // purchase dialog gets the whole row.
                JSONObject object = new JSONObject();
                for (int i = 0; i < columnNames.size(); i++)
                {
                    object.put(columnNames.get(i), c.getString(c.getColumnIndex(columnNames.get(i))));
                }

                // The table must have an "id" column; it keys the cache, the view id and the
                // checkbox tag.
                final int rowId = c.getInt(c.getColumnIndex("id"));
                rowCache.put("json" + rowId, object);


                LinearLayout.LayoutParams layoutParams;


                LinearLayout rowLayout = new LinearLayout(this);
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);

                // The click handler reads v.getId() to find the cached row, so the view id must
                // equal the row id.
                rowLayout.setId(c.getInt(c.getColumnIndex("id")));
                rowLayout.setTag(c.getInt(c.getColumnIndex("id")));


                layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, 0, dpToPx(10));
                rowLayout.setLayoutParams(layoutParams);


                // Works in both modes. Building a new JSONObject from the cached string gives the
                // dialog its own object rather than the cached one.
                rowLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            JSONObject params = new JSONObject(rowCache.getString("json" + v.getId()));
                            showPurchaseDialog(ListActivity.this, params, tableName, "", false, true, true);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                            Log.i("HELPER", "list activity layout content click exception: ", e);
                        }
                    }
                });


                // A 2dp green strip at the leading edge of each row.
                LinearLayout optionLayout = new LinearLayout(this);
                optionLayout.setOrientation(LinearLayout.VERTICAL);
                optionLayout.setBackgroundColor(G.resources.getColor(R.color.green));

                layoutParams = new LinearLayout.LayoutParams(dpToPx(2), LinearLayout.LayoutParams.MATCH_PARENT);
                layoutParams.rightMargin = dpToPx(8);
                optionLayout.setLayoutParams(layoutParams);


                // Weight 1 with zero width lets the content column take all the width the strip
                // and the trailing view leave.
                LinearLayout contentLayout = new LinearLayout(this);
                contentLayout.setOrientation(LinearLayout.VERTICAL);

                layoutParams.rightMargin = dpToPx(8);
                contentLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

                LinearLayout contentLayout1 = new LinearLayout(this);
                contentLayout1.setOrientation(LinearLayout.HORIZONTAL);
                contentLayout1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));


                // First line: the value of the first key on the left and its label on the right.
                NaskhTextView contentText1 = new NaskhTextView(this);
                contentText1.setGravity(Gravity.LEFT);
                contentText1.setTextSize(19);
                contentText1.setTextColor(G.resources.getColor(R.color.black));
                contentText1.setText(c.getString(c.getColumnIndex(keys.get(0))));
                contentText1.setPadding(5, 5, 5, 5);

                layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                contentText1.setLayoutParams(layoutParams);

                NaskhTextView contentText2 = new NaskhTextView(this);
                contentText2.setGravity(Gravity.RIGHT);
                contentText2.setTextSize(19);
                contentText2.setTextColor(G.resources.getColor(R.color.black));
                contentText2.setText(keysValue.get(0));
                contentText2.setPadding(5, 5, 5, 5);

                layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
                contentText2.setLayoutParams(layoutParams);


                contentLayout1.addView(contentText1);
                contentLayout1.addView(contentText2);


                LinearLayout contentLayout2 = null, contentLayout3;

                // Index in keys of the left value on the last line. The bill table uses an extra
                // line for the second key, which shifts it from 1 to 2.
                int keyIndex = 1;

                // For bill, a second line shows the second key's value and label, for example
                // payment_id when keys are [bill_id, payment_id, date, amount].
                if (tableName.equals("bill"))
                {
                    keyIndex = 2;

                    contentLayout2 = new LinearLayout(this);
                    contentLayout2.setOrientation(LinearLayout.HORIZONTAL);
                    contentLayout2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));


                    NaskhTextView contentText3 = new NaskhTextView(this);
                    contentText3.setGravity(Gravity.LEFT);
                    contentText3.setTextSize(19);
                    contentText3.setTextColor(G.resources.getColor(R.color.black));
                    contentText3.setText(c.getString(c.getColumnIndex(keys.get(1))));
                    contentText3.setPadding(5, 5, 5, 5);

                    layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
                    contentText3.setLayoutParams(layoutParams);

                    NaskhTextView contentText4 = new NaskhTextView(this);
                    contentText4.setGravity(Gravity.RIGHT);
                    contentText4.setTextSize(19);
                    contentText4.setTextColor(G.resources.getColor(R.color.black));
                    contentText4.setText(keysValue.get(1));
                    contentText4.setPadding(5, 5, 5, 5);

                    layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
                    contentText4.setLayoutParams(layoutParams);


                    contentLayout2.addView(contentText3);
                    contentLayout2.addView(contentText4);
                }


                // Last line: keys[keyIndex] on the left and keys[keyIndex + 1] on the right. In
                // the bill example these are date and amount; for a table with keys [cell_phone,
                // date, amount] they are date and amount too.
                contentLayout3 = new LinearLayout(this);
                contentLayout3.setOrientation(LinearLayout.HORIZONTAL);
                contentLayout3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));


                NaskhTextView contentText5 = new NaskhTextView(this);
                contentText5.setGravity(Gravity.LEFT);
                contentText5.setTextSize(19);
                contentText5.setTextColor(G.resources.getColor(R.color.black));
                contentText5.setText(c.getString(c.getColumnIndex(keys.get(keyIndex))));
                contentText5.setPadding(5, 5, 5, 5);

                layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
                contentText5.setLayoutParams(layoutParams);

                keyIndex++;


                LinearLayout contentLayout5 = new LinearLayout(this);
                contentLayout5.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                contentLayout5.setOrientation(LinearLayout.HORIZONTAL);
                contentLayout5.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));


                // Every table except internet_package shows the currency icon next to the amount.
                ImageView contentImage = null;
                if (!tableName.equals("internet_package"))
                {
                    contentImage = new ImageView(this);
                    contentImage.setImageResource(R.drawable.toman);
                    contentImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }

                NaskhTextView contentText6 = new NaskhTextView(this);
                contentText6.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                contentText6.setTextSize(19);
                contentText6.setTextColor(G.resources.getColor(R.color.black));

                // For internet_package the right value is the package name: only the text before
                // the first '-' is kept, with four fixed phrases removed. Other tables pass the
                // value through G.formatAmount.
                if (tableName.equals("internet_package"))
                {
                    String[] nameParts = c.getString(c.getColumnIndex(keys.get(keyIndex))).split("[-]");
                    nameParts[0] = nameParts[0].replace("\u0627\u06cc\u0646\u062a\u0631\u0646\u062a", "");
                    nameParts[0] = nameParts[0].replace("\u0627\u06cc\u0631\u0627\u0646\u0633\u0644", "");
                    nameParts[0] = nameParts[0].replace("\u0647\u0645\u0631\u0627\u0647 \u0627\u0648\u0644", "");
                    nameParts[0] = nameParts[0].replace("\u0631\u0627\u06cc\u062a\u0644", "");

                    contentText6.setText(nameParts[0]);
                }
                else contentText6.setText(G.formatAmount(c.getString(c.getColumnIndex(keys.get(keyIndex)))));
                contentText6.setPadding(5, 5, 5, 5);

                layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                contentText6.setLayoutParams(layoutParams);


                // Uses the same test as the creation above, so the image is only added when it
                // exists.
                if (!tableName.equals("internet_package")) contentLayout5.addView(contentImage);
                contentLayout5.addView(contentText6);


                contentLayout3.addView(contentText5);
                contentLayout3.addView(contentLayout5);


                contentLayout.addView(contentLayout1);
                if (tableName.equals("bill")) contentLayout.addView(contentLayout2);
                contentLayout.addView(contentLayout3);


                // The trailing view is a checkbox in selection mode and an image otherwise; only
                // one of these two is created.
                CheckBox checkBox = null;
                ImageView contentImage2 = null;

                if (selectionMode)
                {
                    checkBox = new CheckBox(this);
                    checkBox.setTag(rowId);
                    // Removing the default button lets the checkbox_selector background alone show
                    // the checked state.
                    checkBox.setButtonDrawable(null);
                    // The checked state is set before any listener is attached, so selectedIds is
                    // filled directly on the next line instead of through the listener.
                    checkBox.setChecked(selectAll);

                    if (selectAll) selectedIds.add(rowId);
                    else selectedIds.remove(Integer.valueOf(rowId));

                    // setBackground exists from API 16; older devices use setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        checkBox.setBackground(G.resources.getDrawable(R.drawable.checkbox_selector));
                    else checkBox.setBackgroundDrawable(G.resources.getDrawable(R.drawable.checkbox_selector));


                    layoutParams = new LinearLayout.LayoutParams(dpToPx(64), dpToPx(64));
                    layoutParams.setMargins(dpToPx(5), 0, 0, 0);
                    checkBox.setLayoutParams(layoutParams);


                    // selectedIds is rebuilt with each buildList call, so this handler only
                    // tracks changes made since the last rebuild.
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                    {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                        {
                            if (isChecked) selectedIds.add(rowId);
                            else selectedIds.remove(Integer.valueOf(rowId));


                            // rowCount is read when the user taps, after the loop has finished, so
                            // it is the full row count. With 3 rows, ticking all three one by one
                            // brings the size to 3 and switches to "unmark all"; unticking the
                            // last one shows "mark all".
                            if (selectedIds.isEmpty())
                            {
                                unmarkAllText.setVisibility(View.GONE);
                                markAllText.setVisibility(View.VISIBLE);
                            }

                            if (selectedIds.size() == rowCount)
                            {
                                markAllText.setVisibility(View.GONE);
                                unmarkAllText.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
                else
                {
                    contentImage2 = new ImageView(this);

                    switch (tableName)
                    {
                        // Loads the drawable named "bill" plus the lowercased bill_type;
                        // getIdentifier returns 0 when no drawable has that name.
                        case "bill":
                            String packageType = c.getString(c.getColumnIndex("bill_type")).toLowerCase();
                            contentImage2.setImageResource(G.resources.getIdentifier("bill" + packageType, "drawable", G.appContext.getPackageName()));
                            break;

                        // Picks one of three operator drawables by looking for two fixed phrases
                        // in package_name; anything else falls to the last one.
                        case "internet_package":
                            packageType = c.getString(c.getColumnIndex("package_name"));
                            if (packageType.contains("\u0647\u0645\u0631\u0627\u0647 \u0627\u0648\u0644"))
                                contentImage2.setImageResource(R.drawable.operator_mci);
                            else if (packageType.contains("\u0631\u0627\u06cc\u062a\u0644"))
                                contentImage2.setImageResource(R.drawable.operator_rtl);
                            else contentImage2.setImageResource(R.drawable.operator_mtn);
                            break;

                        // Lowercases the operator, maps "wimax" to "mtn" and removes '!' and '#'.
                        // For example, "Abc#" becomes operator_abc.
                        case "topup":
                            packageType = c.getString(c.getColumnIndex("operator")).toLowerCase();
                            if (packageType.equals("wimax")) packageType = "mtn";
                            packageType = packageType.replace("!", "");
                            packageType = packageType.replace("#", "");
                            contentImage2.setImageResource(G.resources.getIdentifier("operator_" + packageType, "drawable", G.appContext.getPackageName()));
                            break;

                        // Pin rows: the segment after the first '-' in pin_product_kind names the
                        // image, for example "X-Foo" gives "foo". When the filter contains "CC" it
                        // names a drawable; otherwise it is a preference key whose value is the
                        // stored file name. A kind without '-' throws here and ends the rebuild.
                        default:
                            if (whereClause.contains("CC"))
                            {
                                packageType = c.getString(c.getColumnIndex("pin_product_kind")).split("[-]")[1].toLowerCase();
                                packageType = packageType.replace("!", "");
                                packageType = packageType.replace("#", "");
                                contentImage2.setImageResource(G.resources.getIdentifier("operator_" + packageType, "drawable", G.appContext.getPackageName()));
                            }
                            else
                            {
                                SharedPreferences prefs = G.appContext.getSharedPreferences("share_preferences", Context.MODE_PRIVATE);
                                String image = c.getString(c.getColumnIndex("pin_product_kind")).split("[-]")[1].toLowerCase();
                                contentImage2.setImageBitmap(loadImageFromStorage(prefs.getString(image, "")));
                            }
                            break;
                    }


                    layoutParams = new LinearLayout.LayoutParams(dpToPx(64), LinearLayout.LayoutParams.MATCH_PARENT);
                    layoutParams.setMargins(dpToPx(5), 0, 0, 0);
                    contentImage2.setLayoutParams(layoutParams);
                }


                rowLayout.addView(optionLayout);
                rowLayout.addView(contentLayout);
                if (selectionMode) rowLayout.addView(checkBox);
                else rowLayout.addView(contentImage2);


                listContainer.addView(rowLayout);


                rowCount += 1;
            }
            // Closed only after the last row is drawn.
            c.close();

            Log.i("HELPER", "databaseQuery: array id: " + selectedIds);
        }
        catch (Exception e)
        {
            // Any failure (missing column, short keys, JSON or query error) lands here. Rows drawn
            // before the failure stay on screen, and rowCount counts them.
            Log.i("HELPER", "Exception in topup list activity: ", e);
            if (c != null) c.close();


            G.appContext.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }


    /**
     * Opens <path>.jpg in the app's private "imageDir" directory, which getDir creates if missing.
     * A file that can't be opened or decoded gives null, and setImageBitmap(null) leaves the image
     * empty.
     */
    private Bitmap loadImageFromStorage(String path)
    {
        try
        {
            ContextWrapper cw = new ContextWrapper(G.appContext);
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

            File f = new File(directory, path + ".jpg");
            FileInputStream in = new FileInputStream(f);
            Bitmap b = BitmapFactory.decodeStream(in);
            in.close();

            if (b != null) return b;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            Log.i("LOG", "loadImageFromInternalStorage: exception: ", e);
        }

        return null;
    }


    /**
     * Leaves with the same G.isSessionCleared reset as a tap on the title bar, so both exits leave
     * the flag in the same state.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        G.isSessionCleared = false;
        finish();
    }
}
