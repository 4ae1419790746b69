package com.mitetia.mobile.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mitetia.mobile.R;

/**
 * The download's progress: a bar, the percent, and a cancel button unless it is hidden.
 */
public class ProgressDialog extends Dialog {

    public interface ProgressDialogListener {
        void onShow();

        void onCancel();
    }

    private final ProgressBar progressBar;
    private final TextView percentText;
    private final View cancelButton;
    private ProgressDialogListener listener;

    public ProgressDialog(Context context) {
        super(context, R.style.CustomDialog);
        View layout = View.inflate(context, R.layout.progress_dialog, null);
        progressBar = (ProgressBar) layout.findViewById(R.id.progress_dialog_bar);
        percentText = (TextView) layout.findViewById(R.id.progress_dialog_percent);
        cancelButton = layout.findViewById(R.id.progress_dialog_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onCancel();
            }
        });
        setContentView(layout);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (listener != null) listener.onShow();
            }
        });
    }

    public void setOnProgressDialogListener(ProgressDialogListener listener) {
        this.listener = listener;
    }

    public void setShowCancel(boolean showCancel) {
        cancelButton.setVisibility(showCancel ? View.VISIBLE : View.GONE);
    }

    public void updateProgress(int percent) {
        progressBar.setProgress(percent);
        percentText.setText(percent + "%");
    }
}
