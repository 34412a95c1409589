/*
 * A compound row that inflates a title, a mode spinner filled from a string-array attribute, a
 * name field and two buttons, and reports user actions to one OnModeListener. init reads the
 * styled attributes, wires the spinner and both buttons to the two anonymous listeners, then adds
 * the inflated view as its only child. Spinner selections are remembered in currPosition, so the
 * call and save buttons act on the last selected index. The save button also passes the current
 * text of the name field. With no listener registered every event is dropped.
 */
package com.zennobex.dk206m_zennobex.View;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennobex.dk206m_zennobex.R;

public class ModeSelectLinerLayout extends LinearLayout {
    private TextView titleTextView;
    private Spinner modeSelectSpinner;
    private EditText modeNameEdit;
    /**
     * Holds this layout so the anonymous listeners, where this means the listener itself, can hand
     * the outer view to the callbacks.
     */
    private View mview;
    /**
     * Starts at 0, which matches the spinner's first item before any selection event arrives.
     */
    private int currPosition = 0;        //当前模式选择框所选择的模式

    /**
     * Every callback receives this layout as view, so one listener can serve several instances and
     * tell them apart.
     */
    public interface OnModeListener {
        void onModeSelect(View view, int position);
        void callMode(View view, int position);
        void saveMode(View view, int position, String modeName);
    }

    private OnModeListener onModeListener = null;

    public void setOnModeListener(OnModeListener onModeListener) {
        this.onModeListener = onModeListener;
    }

    /**
     * Skips init, so no title, spinner or buttons are created, and setModeName has no field to
     * write to when the view is built this way.
     */
    public ModeSelectLinerLayout(Context context) {
        super(context);
    }

    public ModeSelectLinerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ModeSelectLinerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Runs after super, when the listener fields already exist, because Java field initializers
     * run right after the superclass constructor returns.
     */
    public void init(Context context, AttributeSet attrs, int defStyle) {
        mview = this;
        String titleStr = "";
        int spinnerItem = 0;

        // Load attributes
        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(
                    attrs, R.styleable.ModeSelectLinerLayout, defStyle, 0);

            // Indices follow the order of attributes in the ModeSelectLinerLayout styleable: 1 is
            // the title text, 0 the string-array resource id.
            titleStr = a.getString(R.styleable.ModeSelectLinerLayout_ms_title);              //获得xml文件中text属性值
            spinnerItem = a.getResourceId(R.styleable.ModeSelectLinerLayout_ms_entries, 0);  //get 数组

            // TypedArray is a pooled object and must be recycled once its values are read.
            a.recycle();
        }

        // attachToRoot is false so the inflated root takes this layout's LayoutParams without
        // being attached; addView at the end attaches it exactly once.
        View view = LayoutInflater.from(context).inflate(R.layout.view_mode_select, this, false);    //新建LayoutInflater导入layout

        titleTextView = view.findViewById(R.id.tv_title);
        titleTextView.setText(titleStr);

        modeSelectSpinner = view.findViewById(R.id.sp_select_mode);
        modeNameEdit = view.findViewById(R.id.edt_mode_name);
        Button callModeButton = view.findViewById(R.id.btn_call_mode);
        Button saveModeButton = view.findViewById(R.id.btn_save_mode);

        callModeButton.setOnClickListener(onClickListener);
        saveModeButton.setOnClickListener(onClickListener);

        // The array id comes only from the XML attribute; spinnerItem is still 0 when attrs is
        // null.
        String[] spinnerModes = getResources().getStringArray(spinnerItem);    //get 字符串数组

        // Closed items use simple_spinner_show_item; drop-down rows get their own layout set
        // below.
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(context, R.layout.simple_spinner_show_item);
        for (int t = 0; t < (spinnerModes.length); t++){
            spinnerAdapter.add(spinnerModes[t]);    //get 是数组的第t个
        }
        spinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_drop_down_item);
        modeSelectSpinner.setAdapter(spinnerAdapter);
        modeSelectSpinner.setOnItemSelectedListener(onItemSelectedListener);

        this.addView(view);
    }

    //模式选择改变
    AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        //选中Item时的响应
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Stored before notifying, so a later button press uses this index even if no listener
            // is registered yet.
            currPosition = position;
            if(onModeListener != null){
                onModeListener.onModeSelect(mview, position);
            }
        }
        @Override
        //无选中Item的响应
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    //点击此View的各个控件响应
    OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both buttons share this listener; the clicked view's id picks the callback and any
            // other id is ignored.
            switch (v.getId()){
                case R.id.btn_call_mode:
                    if (onModeListener != null){
                        onModeListener.callMode(mview, currPosition);
                    }
                    break;
                case R.id.btn_save_mode:
                    if (onModeListener != null){
                        // The name is read at click time, so text typed or set through setModeName
                        // after the selection is what gets saved.
                        onModeListener.saveMode(mview, currPosition, modeNameEdit.getText().toString());
                    }
                    break;
                default:
            }
        }
    };

    /**
     * Only changes the text field; it leaves currPosition alone and does not notify the listener.
     */
    public void setModeName(String name){
        modeNameEdit.setText(name);
    }

}
