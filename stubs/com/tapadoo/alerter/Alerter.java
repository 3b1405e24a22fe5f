/*
 * Small working replacement for the Alerter library, which no registry here serves; see
 * README.md. Only the members that the app calls: a banner at the top of the activity, in the
 * given colour, that goes after the duration or on a swipe.
 */
package com.tapadoo.alerter;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class Alerter {
    private final Activity activity;
    private final TextView banner;
    private long duration = 3000;
    private boolean swipeToDismiss;

    private Alerter(Activity activity) {
        this.activity = activity;
        banner = new TextView(activity);
        banner.setTextColor(Color.WHITE);
        banner.setPadding(32, 48, 32, 32);
    }

    public static Alerter create(Activity activity) {
        return new Alerter(activity);
    }

    public Alerter setText(CharSequence text) {
        banner.setText(text);
        return this;
    }

    public Alerter setBackgroundColorRes(int colorRes) {
        banner.setBackgroundColor(activity.getResources().getColor(colorRes));
        return this;
    }

    public Alerter enableSwipeToDismiss() {
        swipeToDismiss = true;
        return this;
    }

    public Alerter setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public TextView show() {
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        if (swipeToDismiss) {
            final float[] downX = new float[1];
            banner.setOnTouchListener((view, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX[0] = event.getX();
                } else if (event.getAction() == MotionEvent.ACTION_UP && Math.abs(event.getX() - downX[0]) > view.getWidth() / 4f) {
                    decor.removeView(view);
                }
                return true;
            });
        }
        decor.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        banner.postDelayed(() -> decor.removeView(banner), duration);
        return banner;
    }
}
