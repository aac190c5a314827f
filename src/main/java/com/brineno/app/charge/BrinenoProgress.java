package com.brineno.app.charge;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The countdown bar of the verification screen. Its progress is the seconds left, 60 to 0.
 */
public class BrinenoProgress extends ProgressBar {

    public BrinenoProgress(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(false);
        setMax(60);
    }
}
