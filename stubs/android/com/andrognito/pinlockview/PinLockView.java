// Stand-in for the PIN keypad view of com.andrognito.pinlockview, which no registry here serves.
// A keypad of Buttons "1".."9", "0" and "⌫" (delete); it tells the PinLockListener about each change and
// gives the complete PIN once pinLength digits are in. Only the members AppSecurity calls.
package com.andrognito.pinlockview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class PinLockView extends LinearLayout {

    private static final String DELETE = "\u232B";

    private int pinLength = 4;
    private String pin = "";
    private PinLockListener listener;
    private IndicatorDots indicatorDots;

    /**
     * Only the parent LinearLayout gets attrs here, so the PIN length stays 4 until setPinLength
     * is called; the library's view also reads its PIN length and keypad look from XML attributes.
     */
    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        String[][] keys = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"", "0", DELETE}};
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());
        for (String[] row : keys) {
            LinearLayout line = new LinearLayout(context);
            line.setOrientation(HORIZONTAL);
            for (final String key : row) {
                LayoutParams params = new LayoutParams(0, height, 1);
                if (key.isEmpty()) {
                    line.addView(new View(context), params);
                    continue;
                }
                Button button = new Button(context);
                button.setText(key);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                // Only plain clicks are handled here, so a long press on delete does nothing; in
                // the library's view, a long press on delete clears the whole PIN.
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (key.equals(DELETE)) onDelete();
                        else onDigit(key);
                    }
                });
                line.addView(button, params);
            }
            addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void setPinLength(int pinLength) {
        this.pinLength = pinLength;
    }

    public void setPinLockListener(PinLockListener listener) {
        this.listener = listener;
    }

    public void attachIndicatorDots(IndicatorDots indicatorDots) {
        this.indicatorDots = indicatorDots;
        indicatorDots.updateDots(pin.length());
    }

    private void onDigit(String digit) {
        // a digit after a complete PIN (e.g. a refused one) starts a new PIN
        if (pin.length() >= pinLength) pin = "";
        pin += digit;
        changed();
        if (pin.length() == pinLength && listener != null) listener.onComplete(pin);
    }

    private void onDelete() {
        if (pin.isEmpty()) return;
        pin = pin.substring(0, pin.length() - 1);
        changed();
        if (pin.isEmpty() && listener != null) listener.onEmpty();
    }

    private void changed() {
        if (indicatorDots != null) indicatorDots.updateDots(pin.length());
        if (listener != null) listener.onPinChange(pin.length(), pin);
    }
}
