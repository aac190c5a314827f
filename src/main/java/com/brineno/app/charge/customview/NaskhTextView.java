package com.brineno.app.charge.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brineno.app.charge.G;

/**
 * A TextView that draws with the app font once G has loaded it.
 */
public class NaskhTextView extends TextView {

    public NaskhTextView(Context context) {
        super(context);

        init();
    }

    public NaskhTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }


    private void init() {
        if (G.appTypeface != null)
            setTypeface(G.appTypeface);
    }
}
