package com.mitetia.mobile.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mitetia.mobile.R;

/**
 * The app's question dialog: a title, a message, a confirm button and an optional cancel button.
 */
public class CustomDialog {

    public interface SimpleCustomDialogListener {
        void onClickConfirm();
    }

    public static Dialog show(Activity activity, String title, String message, boolean cancelable,
                              String cancelText, String confirmText, boolean showCancel,
                              final SimpleCustomDialogListener listener) {
        final Dialog dialog = new Dialog(activity, R.style.CustomDialog);
        View layout = activity.getLayoutInflater().inflate(R.layout.custom_dialog, null);
        ((TextView) layout.findViewById(R.id.custom_dialog_title)).setText(title);
        ((TextView) layout.findViewById(R.id.custom_dialog_message)).setText(message);
        Button cancel = (Button) layout.findViewById(R.id.custom_dialog_cancel);
        cancel.setText(cancelText);
        cancel.setVisibility(showCancel ? View.VISIBLE : View.GONE);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button confirm = (Button) layout.findViewById(R.id.custom_dialog_confirm);
        confirm.setText(confirmText);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) listener.onClickConfirm();
            }
        });
        dialog.setContentView(layout);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.show();
        return dialog;
    }
}
