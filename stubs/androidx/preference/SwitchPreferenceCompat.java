// Stand-in for androidx SwitchPreferenceCompat (AAR not usable here): a Preference with a checked state.
package androidx.preference;

public class SwitchPreferenceCompat extends Preference {
    private boolean checked;

    public void setChecked(boolean checked) {
        this.checked = checked;
        changed();
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    void performClick() {
        // The new value is applied only when the change listener, if any, accepts it.
        boolean value = !checked;
        if (changeListener == null || changeListener.onPreferenceChange(this, value)) setChecked(value);
        super.performClick();
    }
}
