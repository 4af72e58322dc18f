/*
 * Covers the screen with an opaque panel while content loads, looping a left-to-right fill across
 * the wordmark. Attaching to the window starts the fill and arms a 25-second timer. When the timer
 * fires, the status text changes and a retry button appears and takes focus. Retry restores the
 * status text, re-arms the timer, then runs the caller's callback. Detaching cancels both the fill
 * and the timer.
 */
package net.velnetec.blackeye;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Opaque cover shown during startup, with an animated wordmark. After a timeout
 * it offers a retry button so the app is never left stuck behind the cover.
 */
final class StartupCover extends FrameLayout {
    private final TextView status;
    private final Button retry;
    private final ValueAnimator fill;
    private final Runnable slow;

    StartupCover(Context context, Runnable onRetry) {
        super(context);
        setBackgroundColor(Color.rgb(2, 5, 12));
        // Being clickable makes the cover consume touches, so views beneath it can't be tapped.
        setClickable(true);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        addView(column, new LayoutParams(-1, -2, Gravity.CENTER));
        // Width is the smaller of 290dp and 55% of the screen; at 1080px and density 3, 870 versus
        // 594 gives 594.
        int logoWidth = Math.min(dp(290), Math.round(getResources().getDisplayMetrics().widthPixels * .55f));
        FrameLayout logo = new FrameLayout(context);
        // Keeps the wordmark's 597:195 aspect, so 594 wide gives a height of 194.
        column.addView(logo, new LinearLayout.LayoutParams(logoWidth, Math.round(logoWidth * 195f / 597f)));
        ImageView faint = new ImageView(context);
        faint.setImageResource(R.drawable.evo_plus_wordmark);
        faint.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // This dim full copy shows the whole outline under the clipped fill.
        faint.setAlpha(.20f);
        logo.addView(faint, new LayoutParams(-1, -1));
        ImageView fillImage = new ImageView(context);
        // Clipped from the left edge, so level 0 shows nothing and level 10000 shows the full
        // wordmark.
        ClipDrawable clip = new ClipDrawable(context.getDrawable(R.drawable.evo_plus_wordmark),
                Gravity.LEFT, ClipDrawable.HORIZONTAL);
        fillImage.setImageDrawable(clip);
        fillImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.addView(fillImage, new LayoutParams(-1, -1));
        logo.setContentDescription("EVO+");
        status = new TextView(context);
        status.setText("Preparando contenido…");
        status.setTextColor(0xFF9BADC7);
        status.setTextSize(14);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, dp(18), 0, dp(8));
        column.addView(status);
        TextView version = new TextView(context);
        version.setText("EVO+ · 3.2.2");
        version.setTextSize(12);
        version.setGravity(Gravity.CENTER);
        version.setTextColor(0xFF9BADC7);
        column.addView(version);
        retry = new Button(context);
        retry.setText("REINTENTAR");
        retry.setTextColor(0xFFFFFFFF);
        retry.setVisibility(GONE);
        retry.setOnClickListener(v -> {
            retry.setVisibility(GONE);
            status.setText("Preparando contenido…");
            // Re-arming before the callback means the button returns after another 25 seconds if
            // loading stalls again.
            armTimeout();
            onRetry.run();
        });
        column.addView(retry);
        // The range 0 to 10000 matches the ClipDrawable level range, so each 1.8-second cycle
        // sweeps the full width.
        fill = ValueAnimator.ofInt(0, 10_000);
        fill.setDuration(1_800)
                .setRepeatCount(ValueAnimator.INFINITE);
        fill.addUpdateListener(animation -> clip.setLevel((Integer) animation.getAnimatedValue()));
        slow = () -> {
            status.setText("La conexión está tardando. Puedes reintentar.");
            retry.setVisibility(VISIBLE);
            retry.requestFocus();
        };
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void armTimeout() {
        // Clearing any earlier timer first keeps a single pending timeout and restarts its
        // 25-second window.
        removeCallbacks(slow);
        postDelayed(slow, 25_000);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        fill.start();
        armTimeout();
    }

    @Override protected void onDetachedFromWindow() {
        fill.cancel();
        removeCallbacks(slow);
        super.onDetachedFromWindow();
    }
}
