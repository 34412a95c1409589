/*
 * A labeled spinner whose title and items come from XML attributes and which reports each
 * selection change to one optional listener. init reads the title text and the string-array id,
 * fills an ArrayAdapter with the array entries and adds the inflated row as this layout's child.
 * Selections made by the user or through setItemSelected pass through the same internal listener.
 * That listener forwards the position and this layout to the registered callback.
 */
package com.zennobex.dk206m_zennobex.View;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennobex.dk206m_zennobex.R;

public class SpinnerViewLinerLayout extends LinearLayout {
    /**
     * Kept for the anonymous listener, where this refers to the listener rather than the layout.
     */
    private SpinnerViewLinerLayout spinnerViewLinerLayout;        //本类 View
    private TextView titleTextView;
    private Spinner spinner;

    public interface OnItemSelectedChangeListener {
        void onSelectedItemChange(SpinnerViewLinerLayout spinnerViewLinerLayout, int position);
    }

    private OnItemSelectedChangeListener onItemSelectedChangeListener;
    public void setOnItemSelectedChangeListener(OnItemSelectedChangeListener onItemSelectedChangeListener){
        this.onItemSelectedChangeListener = onItemSelectedChangeListener;
    }

    /**
     * Does not call init, so spinner stays null and setItemSelected cannot be used on a view built
     * this way.
     */
    public SpinnerViewLinerLayout(Context context) {
        super(context);
    }

    public SpinnerViewLinerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public SpinnerViewLinerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    //真正创建
    public void init(Context context, AttributeSet attrs, int defStyle) {

        spinnerViewLinerLayout = this;
        String titleStr = "";
        int spinnerItem = 0;

        // Load attributes
        if (attrs != null) {
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.SpinnerViewLinerLayout, defStyle, 0);

            // Indices follow the order of attributes in the SpinnerViewLinerLayout styleable: 1 is
            // the title, 0 the array resource id.
            titleStr = a.getString(R.styleable.SpinnerViewLinerLayout_sv_title);              //获得xml文件中text属性值
            spinnerItem = a.getResourceId(R.styleable.SpinnerViewLinerLayout_sv_entries, 0);  //get 数组

            a.recycle();
        }

        // This layout is passed as parent only for LayoutParams; the row is attached by the
        // addView below.
        View view = LayoutInflater.from(context).inflate(R.layout.view_spinner, this, false);   //新建LayoutInflater导入layout

        titleTextView = view.findViewById(R.id.tv_title);
        titleTextView.setText(titleStr);

        spinner = view.findViewById(R.id.spinner);
        String[] spinnerSelecters = getResources().getStringArray(spinnerItem);           //get 字符串数组
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(context, R.layout.simple_spinner_show_item);
        for (int t = 0; t < (spinnerSelecters.length); t++){
            spinnerAdapter.add(spinnerSelecters[t]);    //get 是数组的第t个
        }
        spinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_drop_down_item);

        spinner.setAdapter(spinnerAdapter);
        spinner.setOnItemSelectedListener(onItemSelectedListener);

        //必须要有
        this.addView(view);
    }

    AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        //选中Item时的响应
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The listener may be unset, and then a selection only changes the spinner itself.
            if(onItemSelectedChangeListener != null){
                onItemSelectedChangeListener.onSelectedItemChange(spinnerViewLinerLayout, position);
            }
        }
        @Override
        //无选中Item的响应
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    //从外部被调用
    public void setItemSelected(int position){
        // Spinner notifies onItemSelected when the position actually changes, so an outside call
        // also reaches onSelectedItemChange.
        spinner.setSelection(position);
    }
}
