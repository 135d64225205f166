/*
 * Shows an OTP field in a bottom sheet and hands the typed text to an OtpListener on submit,
 * logging the shown, submitted and cancelled events. setListener and setAnalytics must be called
 * before the view is created. The countdown starts with the view and is cancelled with it in
 * onDestroyView, so no tick writes to a field that is gone.
 */
package com.dorlera.cashfreesdk.ui.web_checkout;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dorlera.cashfreesdk.PaymentSession;
import com.dorlera.cashfreesdk.R;
import com.dorlera.cashfreesdk.state.CheckoutConstants;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Asks for the OTP that the bank page wants. The hint counts down the page's timeout, in seconds,
 * one step every timer seconds.
 */
public class OtpBottomSheet extends BottomSheetDialogFragment {
    private final int timeout;
    private final int timer;
    private OtpListener listener;
    private PaymentSession analytics;
    private CountDownTimer countDown;

    public interface OtpListener {
        void submitOTP(String otp);
    }

    public OtpBottomSheet(int timeout, int timer) {
        this.timeout = timeout;
        this.timer = timer;
    }

    public void setListener(OtpListener listener) {
        this.listener = listener;
    }

    public void setAnalytics(PaymentSession analytics) {
        this.analytics = analytics;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.otp_bottom_sheet, container, false);
        final EditText otpField = view.findViewById(R.id.otp_field);
        view.findViewById(R.id.submit_otp).setOnClickListener(v -> {
            analytics.logEvent(CheckoutConstants.CheckoutEvent.OTP_UI_SUBMITTED);
            listener.submitOTP(otpField.getText().toString());
        });
        // Both values are seconds and are widened to long before multiplying. For example, timeout
        // 30 and timer 5 give a tick about every 5 s, each showing the whole seconds left, and
        // then the plain hint at the end.
        countDown = new CountDownTimer(timeout * 1000L, timer * 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division drops the fraction, so 29,400 ms left shows as 29 s.
                otpField.setHint("Enter OTP (" + millisUntilFinished / 1000 + " s)");
            }

            @Override
            public void onFinish() {
                otpField.setHint("Enter OTP");
            }
        }.start();
        analytics.logEvent(CheckoutConstants.CheckoutEvent.OTP_UI_SHOWN);
        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        analytics.logEvent(CheckoutConstants.CheckoutEvent.OTP_UI_CANCELLED);
    }

    @Override
    public void onDestroyView() {
        countDown.cancel();
        super.onDestroyView();
    }
}
