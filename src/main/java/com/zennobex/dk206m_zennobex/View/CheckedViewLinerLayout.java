/*
 * Builds a row with a title and a checkbox, both inflated from R.layout.view_checked. The checkbox
 * text switches between two labels read from XML attributes. init inflates and wires the child
 * views, and setChecked keeps the isChecked field, the checkbox state and its label in step. User
 * toggles flow through onCheckedChangeListener into setChecked and then out to the registered
 * OnValueChangeListener.
 */
package com.zennobex.dk206m_zennobex.View;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennobex.dk206m_zennobex.R;

public class CheckedViewLinerLayout extends LinearLayout {
    String selectedName = "";
    String unselectedName = "";

    private TextView titleTextView;
    private CheckBox checkBox;
    /**
     * Holds this view itself, set in init, so the anonymous listener can pass the outer layout to
     * OnValueChangeListener.
     */
    private CheckedViewLinerLayout checkedViewLinerLayout;
    private Boolean isChecked = false;

    public void setOnValueChangeListener(OnValueChangeListener onValueChangeListener) {
        this.onValueChangeListener = onValueChangeListener;
    }

    private OnValueChangeListener onValueChangeListener;

    public interface OnValueChangeListener {
         void valueChange(CheckedViewLinerLayout checkedViewLinerLayout, Boolean value);
    }

    public CheckedViewLinerLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public CheckedViewLinerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public CheckedViewLinerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Runs on each user toggle; calling setChecked here only refreshes the label, because
            // CompoundButton does not notify its listener again when the state is unchanged.
            CheckedViewLinerLayout.this.isChecked = isChecked;
            setChecked(CheckedViewLinerLayout.this.isChecked);
            if (onValueChangeListener != null) {
                onValueChangeListener.valueChange(checkedViewLinerLayout ,CheckedViewLinerLayout.this.isChecked);
            }

        }
    };

    public void setChecked(Boolean checked) {
        isChecked = checked;
        checkBox.setChecked(checked);
        checkBox.setText(isChecked ? selectedName : unselectedName);
    }

    public void init(Context context, AttributeSet attrs, int defStyleAttr) {
        checkedViewLinerLayout = this;
        String title = "";
        if (attrs != null) {
            // The styleable indices feed fields as read here: 2 gives the title, 1 and 3 the
            // checked and unchecked labels, and 0 the initial state, which defaults to false.
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CheckedViewLinerLayout, defStyleAttr, 0);
            title = ta.getString(R.styleable.CheckedViewLinerLayout_cv_title);
            selectedName = ta.getString(R.styleable.CheckedViewLinerLayout_cv_selectedName);
            unselectedName = ta.getString(R.styleable.CheckedViewLinerLayout_cv_unselectedName);
            isChecked = ta.getBoolean(R.styleable.CheckedViewLinerLayout_cv_checked, false);
            ta.recycle();
        }

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View checkedView = layoutInflater.inflate(R.layout.view_checked, null, false);
        titleTextView = checkedView.findViewById(R.id.tv_title);
        titleTextView.setText(title);

        checkBox = checkedView.findViewById(R.id.cb_mute);
        checkBox.setOnCheckedChangeListener(onCheckedChangeListener);
        // The listener is attached first, so this initial setChecked may fire it, but
        // onValueChangeListener is still unset during construction and nothing is reported.
        setChecked(isChecked);

        addView(checkedView);
    }

    public void setTitle(String title) {
        titleTextView.setText(title);
    }
}
