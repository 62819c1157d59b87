// Stand-in for androidx Preference (AAR not usable here): one row of PreferenceFragmentCompat's list.
package androidx.preference;

import android.widget.BaseAdapter;

public class Preference {
    String key;
    CharSequence title, summary;
    BaseAdapter list;
    private OnPreferenceClickListener clickListener;
    OnPreferenceChangeListener changeListener;

    public interface OnPreferenceClickListener {
        boolean onPreferenceClick(Preference preference);
    }

    public interface OnPreferenceChangeListener {
        boolean onPreferenceChange(Preference preference, Object newValue);
    }

    public String getKey() {
        return key;
    }

    public CharSequence getTitle() {
        return title;
    }

    public CharSequence getSummary() {
        return summary;
    }

    public void setSummary(CharSequence summary) {
        this.summary = summary;
        changed();
    }

    public void setOnPreferenceClickListener(OnPreferenceClickListener listener) {
        clickListener = listener;
    }

    public void setOnPreferenceChangeListener(OnPreferenceChangeListener listener) {
        changeListener = listener;
    }

    /**
     * Calls the listener unconditionally; androidx first ignores clicks on a disabled or
     * unselectable preference.
     */
    void performClick() {
        if (clickListener != null) clickListener.onPreferenceClick(this);
    }

    void changed() {
        if (list != null) list.notifyDataSetChanged();
    }
}
