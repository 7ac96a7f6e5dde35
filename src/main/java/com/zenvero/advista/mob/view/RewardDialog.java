/*
 * Builds the whole view in the constructor: a vertical card holding a message and a button-styled
 * text, padded by 20 dp scaled to the screen density. The card's only action is the button click,
 * which reports to the callback and then dismisses the dialog.
 */
package com.zenvero.advista.mob.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvero.advista.R;

/**
 * Shown when a reward video is closed before the reward is earned: the seconds still to watch and
 * a "keep watching" button. The callback hears whether the time was already up.
 */
public class RewardDialog extends Dialog {

    public interface Callback {
        /**
         * isComplete is fixed from secondsLeft at construction (zero or negative means true); it
         * is not worked out again at click time.
         */
        void onResult(RewardDialog dialog, boolean isComplete);
    }

    public final int secondsLeft;
    public final Callback callback;

    public RewardDialog(Context context, int secondsLeft, Callback callback) {
        super(context);
        this.secondsLeft = secondsLeft;
        this.callback = callback;
        // Must come before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 20 dp to pixels by truncation; at density 2.75 this gives 55 px, and the button's
        // vertical padding uses half of that (27).
        int pad = (int) (20 * context.getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundResource(R.drawable.advista_card_bg);

        TextView tip = new TextView(context);
        tip.setTextColor(Color.parseColor("#222222"));
        tip.setTextSize(16);
        // A positive count fills the tip's format argument; zero or a negative count shows the
        // done text with no number.
        tip.setText(secondsLeft > 0 ? context.getString(R.string.advista_reward_dialog_tip, secondsLeft)
                : context.getString(R.string.advista_reward_dialog_done));
        root.addView(tip);

        TextView button = new TextView(context);
        button.setText(R.string.advista_reward_continue);
        button.setTextColor(Color.WHITE);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundResource(R.drawable.advista_button_bg);
        button.setPadding(pad, pad / 2, pad, pad / 2);
        button.setOnClickListener(v -> {
            // With a null callback the click only dismisses.
            if (this.callback != null) {
                this.callback.onResult(this, this.secondsLeft <= 0);
            }
            // Runs after the callback, so the callback sees the dialog still showing.
            dismiss();
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = pad;
        root.addView(button, params);
        setContentView(root);
    }
}
