/*
 * Each listing in this stub refills two lists kept in step, the entries of File objects and the
 * adapter's labels, so a tapped position maps straight to its File. Sorted folders come first and
 * matching files after them, an unreadable folder shows as empty, and ".." is left out at the
 * external storage root, so browsing never climbs above it.
 */
package com.nbsp.materialfilepicker.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Stand-in for MaterialFilePicker's FilePickerActivity (com.nbsp.materialfilepicker, not served
 * here): lists the folders and the files matching the filter, starting at external storage. Tapping
 * a folder enters it, ".." goes up, tapping a file finishes with RESULT_OK and its absolute path
 * under RESULT_FILE_PATH.
 */
public class FilePickerActivity extends Activity {

    public static final String ARG_FILTER = "arg_filter";
    public static final String ARG_FILTER_DIRECTORIES = "arg_filter_directories";
    public static final String ARG_TITLE = "arg_title";
    public static final String RESULT_FILE_PATH = "result_file_path";

    private static final String UP = "..";

    private Pattern filter;
    private boolean filterDirectories;
    private CharSequence title;
    private File root;
    private final List<File> entries = new ArrayList<>();
    private TextView header;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filter = (Pattern) getIntent().getSerializableExtra(ARG_FILTER);
        filterDirectories = getIntent().getBooleanExtra(ARG_FILTER_DIRECTORIES, false);
        title = getIntent().getCharSequenceExtra(ARG_TITLE);
        root = Environment.getExternalStorageDirectory();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        header = new TextView(this);
        header.setPadding(24, 24, 24, 24);
        layout.addView(header);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(entries.get(position));
            }
        });
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
        show(root);
    }

    private void open(File file) {
        if (file.isDirectory()) {
            show(file);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(RESULT_FILE_PATH, file.getAbsolutePath()));
            finish();
        }
    }

    private void show(File dir) {
        header.setText((title != null ? title + "\n" : "") + dir.getAbsolutePath());
        entries.clear();
        adapter.clear();
        if (!dir.equals(root) && dir.getParentFile() != null) {
            entries.add(dir.getParentFile());
            adapter.add(UP);
        }
        File[] files = dir.listFiles();
        if (files == null) {
            files = new File[0];
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory() && (!filterDirectories || matches(file))) {
                entries.add(file);
                adapter.add(file.getName() + "/");
            }
        }
        for (File file : files) {
            if (file.isFile() && matches(file)) {
                entries.add(file);
                adapter.add(file.getName());
            }
        }
    }

    private boolean matches(File file) {
        return filter == null || filter.matcher(file.getName()).matches();
    }
}
