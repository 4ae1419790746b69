/*
 * Shows a modal, non-cancelable text dialog sized to 80% of the screen, with two buttons: one
 * closes it and notifies the listener, the other finishes the host activity. All layout and
 * listener wiring happens inside show(), so each call inflates a fresh layout. setListener must be
 * called before show, because both onShow and the agree button use the listener without a null
 * check.
 */
package com.mitetia.mobile.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitetia.mobile.R;
import com.mitetia.mobile.util.UIUtils;

public class PrivacyDialog extends Dialog {

    private Activity activity;
    private TextView textView;
    private PrivacyDialogListener listener;

    public PrivacyDialog(Context context) {
        super(context, R.style.CustomDialog);
        // The cast makes an Activity context a precondition; any other Context throws
        // ClassCastException here.
        activity = (Activity) context;
    }

    public void setListener(PrivacyDialogListener listener) {
        this.listener = listener;
    }

    public interface PrivacyDialogListener {

        void onCancel();

        void onShow();

    }

    @Override
    public void show() {
        int[] wh = UIUtils.getScreenWH(activity);
        int width = wh[0];
        int height = wh[1];
        // On a 1080x1920 screen the dialog becomes 864x1536, truncated toward zero by the int
        // cast.
        int layoutWidth = (int) (width * 0.8);
        int layoutHeight = (int) (height * 0.8);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = layoutWidth;
        layoutParams.height = layoutHeight;
        getWindow().setAttributes(layoutParams);

        LinearLayout layout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.privacy_dialog, null);
        LinearLayout privacyLayout = (LinearLayout) layout.findViewById(R.id.privacy_dialog_text_layout);
        ViewGroup.LayoutParams privacyLayoutLayoutParams = privacyLayout.getLayoutParams();
        // The text area gets the dialog height minus twice the pixel size of 44dp.
        privacyLayoutLayoutParams.height = layoutHeight - UIUtils.dip2px(activity, 44.0F) * 2;
        privacyLayout.setLayoutParams(privacyLayoutLayoutParams);
        textView = (TextView) layout.findViewById(R.id.privacy_dialog_text);
        // Two transparent leading characters act as a first-line indent
        SpannableStringBuilder span = new SpannableStringBuilder("缩进" + textView.getText());
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.TRANSPARENT);
        // The span covers indices 0 to 2, exactly the two prepended characters, so the visible
        // text starts indented; a fresh layout is inflated on every show, so the prefix never
        // stacks.
        span.setSpan(colorSpan, 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        textView.setText(span);
        // Lets the text scroll within its fixed-height container.
        textView.setMovementMethod(ScrollingMovementMethod.getInstance());

        Button agreeButton = (Button) layout.findViewById(R.id.privacy_dialog_button_agree);
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The agree button closes the dialog with cancel() and then reports onCancel to
                // the listener.
                cancel();
                listener.onCancel();
            }
        });
        Button disagreeButton = (Button) layout.findViewById(R.id.privacy_dialog_button_disagree);
        disagreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disagreeing finishes the host activity directly, without notifying the listener.
                activity.finish();
            }
        });

        setContentView(layout);
        // With these two settings neither back nor an outside tap closes the dialog, leaving the
        // buttons as the only exits.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                listener.onShow();
            }
        });
        setOnKeyListener(new DialogInterface.OnKeyListener() {

            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Returning false leaves every key to default dialog handling, which
                // setCancelable(false) keeps from closing the dialog.
                return false;
            }
        });
        // Reapplies the 80% size to the window just before it appears.
        getWindow().setLayout(layoutWidth, layoutHeight);
        super.show();
    }

}
