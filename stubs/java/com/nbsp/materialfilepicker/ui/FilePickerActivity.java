// Stand-in for the MaterialFilePicker library's picker screen: a plain list of the external
// storage; a folder opens, a file is returned in the extra "result_file_path".
package com.nbsp.materialfilepicker.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class FilePickerActivity extends Activity {

    public static final String ARG_FILTER = "arg_filter";
    public static final String ARG_FILTER_DIRECTORIES = "arg_filter_directories";
    public static final String ARG_HIDDEN_FILES = "arg_hidden_files";
    public static final String RESULT_FILE_PATH = "result_file_path";

    private Pattern filter;
    private boolean filterDirectories;
    private boolean hiddenFiles;
    private final List<File> files = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String pattern = getIntent().getStringExtra(ARG_FILTER);
        filter = pattern != null ? Pattern.compile(pattern) : null;
        filterDirectories = getIntent().getBooleanExtra(ARG_FILTER_DIRECTORIES, true);
        hiddenFiles = getIntent().getBooleanExtra(ARG_HIDDEN_FILES, false);

        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = files.get(position);
                if (file.isDirectory()) {
                    // Opening a folder replaces the listing in place, so Back at any depth
                    // finishes with RESULT_CANCELED in this stub; the library's picker first steps
                    // back to the parent folder and finishes only at its start folder.
                    show(file);
                } else {
                    setResult(RESULT_OK, new Intent().putExtra(RESULT_FILE_PATH, file.getPath()));
                    finish();
                }
            }
        });
        setContentView(list);
        show(Environment.getExternalStorageDirectory());
    }

    private void show(File dir) {
        setTitle(dir.getPath());
        files.clear();
        adapter.clear();
        File[] entries = dir.listFiles();
        if (entries != null) {
            Arrays.sort(entries);
            for (File file : entries) {
                if (file.isHidden() && !hiddenFiles) {
                    continue;
                }
                boolean skipFilter = file.isDirectory() && !filterDirectories;
                if (filter != null && !skipFilter && !filter.matcher(file.getName()).matches()) {
                    continue;
                }
                files.add(file);
                adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
            }
        }
    }
}
