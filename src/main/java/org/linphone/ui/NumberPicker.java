package org.linphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A picker for a whole number in a range, shown as a "-" button, the current value and a "+"
 * button. Each value can be shown as a text of its own (setRange with displayed values, e.g. month
 * names); stepping past either end wraps around. setCurrent keeps the value inside the range.
 * Each change made by the buttons is reported to the OnChangeListener.
 */
public class NumberPicker extends LinearLayout {

    public interface OnChangeListener {
        void onChange(NumberPicker picker, int oldVal, int newVal);
    }

    private final Button decrementButton;
    private final Button incrementButton;
    private final TextView valueText;
    private int start = 0;
    private int end = 0;
    private int current = 0;
    private String[] displayedValues;
    private OnChangeListener listener;

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        decrementButton = new Button(context);
        decrementButton.setText("-");
        valueText = new TextView(context);
        valueText.setGravity(Gravity.CENTER);
        incrementButton = new Button(context);
        incrementButton.setText("+");

        LayoutParams valueParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        addView(decrementButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(valueText, valueParams);
        addView(incrementButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        decrementButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                step(-1);
            }
        });
        incrementButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                step(1);
            }
        });
        updateView();
    }

    public void setOnChangeListener(OnChangeListener listener) {
        this.listener = listener;
    }

    public void setRange(int start, int end) {
        setRange(start, end, null);
    }

    /**
     * displayedValues, when given, holds the text of each value from start to end in order. The
     * current value is kept if it still lies in the range, otherwise it moves to the nearest end.
     */
    public void setRange(int start, int end, String[] displayedValues) {
        this.start = start;
        this.end = end;
        this.displayedValues = displayedValues;
        current = clamp(current);
        updateView();
    }

    public void setCurrent(int value) {
        current = clamp(value);
        updateView();
    }

    public int getCurrent() {
        return current;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        decrementButton.setEnabled(enabled);
        incrementButton.setEnabled(enabled);
        valueText.setEnabled(enabled);
    }

    private void step(int delta) {
        int old = current;
        int next = current + delta;
        if (next > end) {
            next = start;
        } else if (next < start) {
            next = end;
        }
        current = next;
        updateView();
        if (listener != null && old != current) {
            listener.onChange(this, old, current);
        }
    }

    private int clamp(int value) {
        return Math.max(start, Math.min(end, value));
    }

    private void updateView() {
        int index = current - start;
        if (displayedValues != null && index >= 0 && index < displayedValues.length) {
            valueText.setText(displayedValues[index]);
        } else {
            valueText.setText(String.valueOf(current));
        }
    }
}
