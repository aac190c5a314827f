package com.brineno.app.charge.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.brineno.app.charge.G;

/**
 * A Button that draws with the app font once G has loaded it.
 */
public class NaskhButton extends Button {

    public NaskhButton(Context context) {
        super(context);

        init();
    }

    public NaskhButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }


    private void init() {
        if (G.appTypeface != null)
            setTypeface(G.appTypeface);
    }
}
