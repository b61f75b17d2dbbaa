/*
 * Shows a retry prompt with an image and a message from resources, and hands the user's choice,
 * retry or cancel, to a RetryListener. With autoRetry set, a 20-second countdown updates a label
 * each second and retries by itself when it ends. The buttons and cancelling the dialog all stop
 * the timer and dismiss before calling the listener, so the countdown cannot fire a second retry.
 * The no-argument constructor leaves the listener null, and onCreate treats that as a signal to
 * close at once.
 */
package com.eldatia.mintsoftwms.fragment.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.eldatia.mintsoftwms.R;
import com.eldatia.mintsoftwms.listeners.RetryListener;

public class RetryActionDialogFragment extends DialogFragment {
    private RetryListener listener;
    private final int imageResId;
    private final int textResId;
    private final boolean autoRetry;
    /**
     * Only set when autoRetry is true; otherwise it stays null, which cancelTimer allows for.
     */
    private CountDownTimer timer;

    /**
     * Yields a null listener and zero resource IDs, so onCreate closes this instance before any
     * view is built.
     */
    public RetryActionDialogFragment() {
        this(null, 0, 0, false);
    }

    public RetryActionDialogFragment(RetryListener listener, int imageResId, int textResId, boolean autoRetry) {
        this.listener = listener;
        this.imageResId = imageResId;
        this.textResId = textResId;
        this.autoRetry = autoRetry;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system (e.g. on rotation), the dialog has lost the task it retries, so
        // it closes without building its view.
        if (listener == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final View view = requireActivity().getLayoutInflater()
                .inflate(R.layout.dialog_retry_action, null);

        final ImageView imageView = view.findViewById(R.id.retry_image);
        imageView.setImageResource(imageResId);

        final TextView textView = view.findViewById(R.id.retry_text);
        textView.setText(textResId);

        if (autoRetry) {
            final TextView countdownToRetryText = view.findViewById(R.id.countdown_to_retry);

            timer = new CountDownTimer(20000, 1000) {
                public void onTick(long millisUntilFinished) {
                    // Integer division floors the remaining time, so for example 19500 ms shows as
                    // 19.
                    final long seconds = millisUntilFinished / 1000;
                    countdownToRetryText.setText(String.valueOf(seconds));
                }

                public void onFinish() {
                    // Fires once after 20000 ms if neither button was pressed first.
                    retryCall();
                }
            }.start();
        }

        builder.setView(view)
                .setPositiveButton(R.string.retry, (dialog, id) -> retryCall())
                .setNegativeButton(R.string.cancel, (dialog, id) -> cancelCall());

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        cancelCall();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A countdown left running would retry for a screen that is gone.
        cancelTimer();
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    private void retryCall() {
        cancelTimer();
        // The timer is stopped before dismissing so that a pending onFinish cannot call retry
        // again.
        dismiss();
        listener.retry();
    }

    private void cancelCall() {
        cancelTimer();
        dismiss();
        listener.onCancel();
    }
}
