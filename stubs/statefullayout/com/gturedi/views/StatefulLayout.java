/*
 * Stand-in for the StatefulLayout library, which is served nowhere here. It wraps the one content
 * view given in XML and shows instead of it a loading indicator, or an image with a message and,
 * for errors, a retry button.
 */
package com.gturedi.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class StatefulLayout extends FrameLayout {

    private View content;
    private LinearLayout state;
    private ProgressBar progress;
    private ImageView image;
    private TextView message;
    private Button retry;

    public StatefulLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only the first child becomes the content; this stub does not check the child count,
        // unlike the library, which throws when the layout holds more than one child.
        content = getChildAt(0);
        state = new LinearLayout(getContext());
        state.setOrientation(LinearLayout.VERTICAL);
        state.setGravity(Gravity.CENTER);
        progress = new ProgressBar(getContext());
        image = new ImageView(getContext());
        message = new TextView(getContext());
        message.setGravity(Gravity.CENTER);
        retry = new Button(getContext());
        retry.setText("Erneut versuchen");
        state.addView(progress);
        state.addView(image);
        state.addView(message);
        state.addView(retry);
        addView(state, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        showContent();
    }

    public void showContent() {
        content.setVisibility(VISIBLE);
        state.setVisibility(GONE);
    }

    public void showLoading() {
        show(true, 0, null, null);
    }

    public void showError(OnClickListener onRetry) {
        show(false, android.R.drawable.ic_dialog_alert, "Ein Fehler ist aufgetreten.", onRetry);
    }

    public void showOffline(OnClickListener onRetry) {
        show(false, android.R.drawable.stat_notify_error, "Keine Internetverbindung.", onRetry);
    }

    public void showCustom(CustomStateOptions options) {
        show(false, options.image, options.message, null);
    }

    private void show(boolean loading, int imageRes, String text, OnClickListener onRetry) {
        // States switch at once here, whereas the library animates the change by default.
        content.setVisibility(GONE);
        state.setVisibility(VISIBLE);
        progress.setVisibility(loading ? VISIBLE : GONE);
        if (imageRes != 0) {
            image.setImageResource(imageRes);
        }
        image.setVisibility(imageRes != 0 ? VISIBLE : GONE);
        message.setText(text);
        message.setVisibility(text != null ? VISIBLE : GONE);
        retry.setOnClickListener(onRetry);
        retry.setVisibility(onRetry != null ? VISIBLE : GONE);
    }
}
