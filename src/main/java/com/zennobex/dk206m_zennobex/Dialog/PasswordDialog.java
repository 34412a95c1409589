/*
 * Shows a password prompt with cancel and confirm buttons. On confirm, the typed text is checked
 * with MyPreference.checkPassword, and a registered OnCheckPasswordListener is told whether the
 * check succeeded or failed. Both buttons close the dialog afterwards. The views are looked up in
 * onCreate, so the listener can be set before or after show().
 */
package com.zennobex.dk206m_zennobex.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zennobex.dk206m_zennobex.R;
import com.zennobex.dk206m_zennobex.preference.MyPreference;

public class PasswordDialog extends Dialog {
    private EditText passwordEdit;
    /**
     * Stays null until a listener is set. With no listener, the check still runs but nobody learns
     * the outcome.
     */
    private OnCheckPasswordListener onCheckPasswordListener = null;
    public PasswordDialog(Context context) {
        super(context, R.style.dialog);
    }

    public void setOnCheckPasswordListener(OnCheckPasswordListener onCheckPasswordListener) {
        this.onCheckPasswordListener = onCheckPasswordListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_password);
        init();
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.btn_cancel:
                    PasswordDialog.this.dismiss();
                    break;
                case R.id.btn_sure:
                    if(MyPreference.checkPassword(passwordEdit.getText().toString())){
                        if(onCheckPasswordListener!=null){
                            onCheckPasswordListener.checkPasswordSuccess();
                        }
                    }else {
                        if(onCheckPasswordListener!=null){
                            onCheckPasswordListener.checkPasswordFail();
                        }
                    }
                    // The dialog closes whether the check passed or failed, so a wrong entry
                    // cannot be retried in the same dialog.
                    PasswordDialog.this.dismiss();
                    break;
            }
        }
    };

    public void init(){
        // Must run after setContentView so that the layout's views exist to be found.
        passwordEdit=findViewById(R.id.edt_password);

        findViewById(R.id.btn_cancel).setOnClickListener(onClickListener);
        findViewById(R.id.btn_sure).setOnClickListener(onClickListener);
    }

    public interface OnCheckPasswordListener{
        void checkPasswordSuccess();
        void checkPasswordFail();
    }
}
