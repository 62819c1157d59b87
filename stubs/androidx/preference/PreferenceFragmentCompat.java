// Stand-in for androidx PreferenceFragmentCompat (AAR not usable here): inflates res/xml preferences into a ListView.
package androidx.preference;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;

public abstract class PreferenceFragmentCompat extends Fragment {
    private static final String NS = "http://schemas.android.com/apk/res/android";
    private final ArrayList<Preference> preferences = new ArrayList<>();
    private final BaseAdapter list = new BaseAdapter() {
        @Override
        public int getCount() {
            return preferences.size();
        }

        @Override
        public Object getItem(int position) {
            return preferences.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            Preference preference = preferences.get(position);
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(32, 24, 32, 24);
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(context);
            title.setTextSize(18);
            title.setText(preference.getTitle());
            TextView summary = new TextView(context);
            summary.setText(preference.getSummary());
            texts.addView(title);
            texts.addView(summary);
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (preference instanceof SwitchPreferenceCompat) {
                // The row takes the tap; the switch only shows the state.
                Switch toggle = new Switch(context);
                toggle.setChecked(((SwitchPreferenceCompat) preference).isChecked());
                toggle.setClickable(false);
                toggle.setFocusable(false);
                row.addView(toggle);
            }
            return row;
        }
    };

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // rootKey is always null here, while androidx passes the root key from the fragment's
        // arguments.
        onCreatePreferences(savedInstanceState, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView view = new ListView(getActivity());
        view.setAdapter(list);
        view.setOnItemClickListener((parent, row, position, id) -> preferences.get(position).performClick());
        return view;
    }

    public void addPreferencesFromResource(int preferencesResId) {
        try (XmlResourceParser parser = getResources().getXml(preferencesResId)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                String tag = parser.getName().replace("androidx.preference.", "");
                // Only Preference and SwitchPreferenceCompat tags become rows, in one flat list,
                // and only android: attributes are read. androidx inflates every preference type
                // and group, also reads app: attributes, and loads each switch's state from
                // SharedPreferences or its defaultValue.
                Preference preference = tag.equals("SwitchPreferenceCompat") ? new SwitchPreferenceCompat()
                        : tag.equals("Preference") ? new Preference() : null;
                if (preference == null) continue;
                preference.key = attribute(parser, "key");
                preference.title = attribute(parser, "title");
                preference.summary = attribute(parser, "summary");
                preference.list = list;
                preferences.add(preference);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read preferences " + preferencesResId, e);
        }
        list.notifyDataSetChanged();
    }

    @SuppressWarnings("unchecked")
    public <T extends Preference> T findPreference(CharSequence key) {
        for (Preference preference : preferences) {
            if (key.toString().equals(preference.getKey())) return (T) preference;
        }
        return null;
    }

    /** An android: attribute, a string resource reference resolved. */
    private String attribute(XmlResourceParser parser, String name) {
        int id = parser.getAttributeResourceValue(NS, name, 0);
        return id != 0 ? getResources().getString(id) : parser.getAttributeValue(NS, name);
    }
}
