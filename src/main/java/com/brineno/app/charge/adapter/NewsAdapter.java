/*
 * Shows news titles, with an unread icon on items whose readStatus is "0". Tapping a row marks the
 * item read in the news table and in memory. It then opens a half-height dialog with the title,
 * date and HTML content in a WebView, and links tapped there open in another app.
 */
package com.brineno.app.charge.adapter;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.model.NewsItem;
import com.elmiyou.app.R;

import java.util.ArrayList;

public class NewsAdapter extends ArrayAdapter<NewsItem> {

    public NewsAdapter(ArrayList<NewsItem> news) {
        super(G.appContext, R.layout.adapter_news, news);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final NewsItem news = getItem(position);
        NewsHolder holder = null;

        if (convertView == null) {
            convertView = G.layoutInflater.inflate(R.layout.adapter_news, parent, false);
            holder = new NewsHolder(convertView);
            convertView.setTag(holder);
        } else
            holder = (NewsHolder) convertView.getTag();

        holder.bind(this, news, position);
        return convertView;
    }


    private static class NewsHolder {
        TextView title;
        LinearLayout titleLayout;
        ImageView readIcon;

        public NewsHolder(View v) {
            titleLayout = (LinearLayout) v.findViewById(R.id.layoutNewsTitle);
            title = (TextView) v.findViewById(R.id.txtTitle);
            readIcon = (ImageView) v.findViewById(R.id.imgRead);
        }

        public void bind(ArrayAdapter<NewsItem> adapter, final NewsItem item, int position) {
            title.setText(item.title);
            // Only "0" and "1" change the icon. Any other value leaves the visibility a recycled
            // row already had.
            switch (item.readStatus) {
                case "0":
                    readIcon.setVisibility(View.VISIBLE);
                    break;
                case "1":
                    readIcon.setVisibility(View.GONE);
                    break;
            }
            titleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The id is bound as a query argument. If the update fails, the error is
                        // logged and readStatus stays unchanged, but the icon is still hidden
                        // below.
                        G.database.execSQL("UPDATE news SET is_read='1' WHERE id=?", new Object[]{item.id});
                        item.readStatus = "1";
                    } catch (Exception e) {
                        Log.i("LOG", "problem in updating table in news: " + e.getMessage());
                    }
                    readIcon.setVisibility(View.GONE);
                    final Dialog dialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setContentView(R.layout.dialog_news);
                    // The dialog is as wide as the screen and half its pixel height, for example
                    // 1920 gives 960.
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    G.currentActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                    int height = displaymetrics.heightPixels;
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                    params.copyFrom(dialog.getWindow().getAttributes());
                    params.width = WindowManager.LayoutParams.MATCH_PARENT;
                    params.height = height / 2;
                    dialog.getWindow().setAttributes(params);
                    final WebView webView = (WebView) dialog.findViewById(R.id.webViewDescription);
                    final TextView title = (TextView) dialog.findViewById(R.id.txtNewsTitle);
                    final TextView date = (TextView) dialog.findViewById(R.id.txtDate);
                    title.setText(item.title);
                    date.setText(item.date);
                    // The WebView setup is posted to G.mainHandler, so it runs when that handler
                    // processes it, not inline in this click.
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            // item.content is placed as markup inside a right-to-left, justified
                            // block, so any tags in it are rendered.
                            String html = "<html><body><div style='text-align:justify; direction: rtl; line-height: 2.0em; font-size: 14px; color: #000'>" + item.content + "</div></body></html>";
                            webView.setBackgroundColor(Color.TRANSPARENT);
                            // Returning true consumes long presses, so no selection menu appears
                            // on the text.
                            webView.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    return true;
                                }
                            });
                            webView.setWebViewClient(new WebViewClient() {
                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    if (url != null) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                        view.getContext().startActivity(intent);
                                        readIcon.setVisibility(View.GONE);
                                        return true;
                                    } else
                                        return false;
                                }
                            });
                            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                        }
                    };
                    G.mainHandler.post(r);
                    dialog.show();
                }
            });
        }
    }
}
