/*
 * Preference row with a color swatch beside its title; binding fills the swatch from the
 * "pref_notif_led_color7" preference, blue if unset, and setColor repaints it.
 */
package by.valvirix.d1bdg.s2mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class CustomPreferenceColors extends Preference {
    TextView colorTextView;
    public CustomPreferenceColors(Context context) {
        super(context);
    }

    public CustomPreferenceColors(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public CustomPreferenceColors(Context context, AttributeSet attributeSet, int defStyle) {
        // The four-argument Preference constructor needs API level 21 or later.
        super(context, attributeSet, defStyle, R.style.CustomPreferenceText);
        setWidgetLayoutResource(R.layout.custom_preference_color);
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        TextView title = (TextView) view.findViewById(android.R.id.title);
        title.setTextSize(16);

        TextView summary = (TextView) view.findViewById(android.R.id.summary);
        summary.setTextSize(14);

        colorTextView = (TextView) view.findViewById(R.id.textViewCustomPreferenceColor);
        SharedPreferences sharedPrefs = getSharedPreferences();
        colorTextView.setBackgroundColor(sharedPrefs.getInt("pref_notif_led_color7", Color.BLUE));
    }

    @Override
    public View onCreateView(ViewGroup parent) {
        // The super view is discarded; the returned layout must hold the title, summary and swatch
        // ids that onBindView looks up.
        super.onCreateView(parent);
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        return layoutInflater.inflate(R.layout.custom_preference_color, null);
    }

    /**
     * Works only after onBindView has set colorTextView. The color is not saved, so the next bind
     * shows the stored preference again.
     */
    public void setColor(int color)
    {
        colorTextView.setBackgroundColor(color);
    }
}
