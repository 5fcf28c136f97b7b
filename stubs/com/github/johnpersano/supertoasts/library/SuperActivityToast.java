// Stand-in for SuperToasts 2.x (com.github.johnpersano:supertoasts, served only as 1.3.4 with another API): a
// toast drawn inside the activity's content view, at the bottom: a text and, for the progress type (3), a
// spinner. It hides itself after its duration, unless it is indeterminate, which stays until dismiss().
package com.github.johnpersano.supertoasts.library;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Builds the whole view in the constructor. show() then adds it to the activity's
 * android.R.id.content frame with a fade-in and, unless the toast is indeterminate, posts
 * dismiss() on a main-thread Handler to run after the duration. dismiss() cancels that post and
 * removes the view at once.
 */
public class SuperActivityToast {

    public static final int TYPE_STANDARD = 1;
    /**
     * TYPE_BUTTON gets only the text here, whereas SuperToasts adds an action button for this
     * type.
     */
    public static final int TYPE_BUTTON = 2;
    public static final int TYPE_PROGRESS_CIRCLE = 3;
    public static final int TYPE_PROGRESS_BAR = 4;

    private static final int DEFAULT_DURATION = 2750;
    private static final int FADE_DURATION = 250;

    private final Context context;
    private final int type;
    private final LinearLayout view;
    private final TextView textView;
    private final ProgressBar progressBar;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };
    private int duration = DEFAULT_DURATION;
    private boolean indeterminate;
    private boolean showing;

    public SuperActivityToast(Context context) {
        this(context, TYPE_STANDARD);
    }

    public SuperActivityToast(Context context, int type) {
        if (!(context instanceof Activity)) {
            throw new IllegalArgumentException("SuperActivityToast Context must be an Activity.");
        }
        this.context = context;
        this.type = type;
        float density = context.getResources().getDisplayMetrics().density;

        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) (12 * density);
        view.setPadding(2 * padding, padding, 2 * padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFF424242);
        background.setCornerRadius(4 * density);
        view.setBackground(background);

        if (type == TYPE_PROGRESS_CIRCLE || type == TYPE_PROGRESS_BAR) {
            progressBar = type == TYPE_PROGRESS_CIRCLE
                    ? new ProgressBar(context)
                    : new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            int size = (int) (24 * density);
            LinearLayout.LayoutParams params = type == TYPE_PROGRESS_CIRCLE
                    ? new LinearLayout.LayoutParams(size, size)
                    : new LinearLayout.LayoutParams((int) (96 * density), ViewGroup.LayoutParams.WRAP_CONTENT);
            params.rightMargin = padding;
            view.addView(progressBar, params);
        } else {
            progressBar = null;
        }

        textView = new TextView(context);
        textView.setTextColor(0xFFFFFFFF);
        textView.setTextSize(14);
        view.addView(textView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public SuperActivityToast setText(String text) {
        textView.setText(text);
        return this;
    }

    /** Display time in milliseconds. */
    public SuperActivityToast setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    /** An indeterminate toast stays until dismiss() is called. */
    public SuperActivityToast setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        return this;
    }

    public SuperActivityToast setProgressIndeterminate(boolean progressIndeterminate) {
        if (progressBar != null) {
            progressBar.setIndeterminate(progressIndeterminate);
        }
        return this;
    }

    public void show() {
        if (showing) {
            return;
        }
        ViewGroup content = ((Activity) context).findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.bottomMargin = (int) (64 * context.getResources().getDisplayMetrics().density);
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        content.addView(view, params);
        showing = true;
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(FADE_DURATION).start();
        if (!indeterminate) {
            handler.postDelayed(hideRunnable, duration);
        }
    }

    public void dismiss() {
        handler.removeCallbacks(hideRunnable);
        if (!showing) {
            return;
        }
        showing = false;
        view.animate().cancel();
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
