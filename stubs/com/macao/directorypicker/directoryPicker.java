// Stand-in for the directory picker library's activity (library not available): browse folders under external storage, return one.
package com.macao.directorypicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

public class directoryPicker extends Activity {
    private File folder;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Button select = new Button(this);
        select.setText("Select");
        select.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra(PickerExtras.CHOSEN_DIR, folder.getAbsolutePath()));
            finish();
        });
        list = new ListView(this);
        list.setOnItemClickListener((parent, row, position, id) ->
                show(new File(folder, (String) parent.getItemAtPosition(position))));
        root.addView(select);
        root.addView(list);
        setContentView(root);
        show(Environment.getExternalStorageDirectory());
    }

    private void show(File dir) {
        folder = dir;
        setTitle(dir.getAbsolutePath());
        File[] subfolders = dir.listFiles(File::isDirectory);
        String[] names = new String[subfolders == null ? 0 : subfolders.length];
        for (int i = 0; i < names.length; i++) names[i] = subfolders[i].getName();
        Arrays.sort(names);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }
}
