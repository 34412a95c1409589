/*
 * Non-cancelable loading dialog showing a rotating image, a tip text and a percentage. Text set
 * before showing is stored in strTip and applied when init runs from onCreate.
 */
package com.zennobex.dk206m_zennobex.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennobex.dk206m_zennobex.R;

public class LoadingDialog extends Dialog {
    ImageView ivLoadingImage;
    TextView tvTip, tvProgress;
    private String strTip;

    public LoadingDialog(Context context) {
        super(context, R.style.loading_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_loading);

        // Neither back nor outside touch closes it, so the caller must call dismiss.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        init();
    }

    public void init() {
        ivLoadingImage = findViewById(R.id.iv_loading);
        tvTip = findViewById(R.id.tv_tip);
        tvProgress = findViewById(R.id.tv_progress);

        tvTip.setText(strTip);
        // The percentage is blank each time the dialog is created, until setProgress is called.
        tvProgress.setText("");

        Animation operatingAnim = AnimationUtils.loadAnimation(getContext(), R.anim.loading_animation);
        ivLoadingImage.startAnimation(operatingAnim);
    }

    /**
     * Turns the image each time the dialog is shown, also when it is shown again after dismiss.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ivLoadingImage.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.loading_animation));
    }

    @Override
    public void dismiss() {
        // ivLoadingImage is only assigned in init, so a dialog never shown has nothing to stop.
        if (ivLoadingImage != null) {
            ivLoadingImage.clearAnimation();
        }
        super.dismiss();
    }

    /**
     * Example: 45 is shown as "45%". This needs the dialog to have been created, because
     * tvProgress is set in init.
     */
    public void setProgress(int progress) {
        tvProgress.setText(progress + "%");
    }

    /**
     * Works before and after onCreate: the text is always stored, and the label is updated only
     * once it exists.
     */
    public void setText(String text) {
        strTip = text;
        if (tvTip != null) {
            tvTip.setText(strTip);
        }
    }
}
