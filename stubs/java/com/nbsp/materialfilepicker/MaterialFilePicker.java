// Stand-in for the MaterialFilePicker library (not served here): the builder calls the app makes,
// starting FilePickerActivity, which returns the chosen path in the extra "result_file_path".
package com.nbsp.materialfilepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.nbsp.materialfilepicker.ui.FilePickerActivity;

import java.util.regex.Pattern;

/**
 * Collects picker options through chained setters; start() launches FilePickerActivity for a
 * result from the fragment when one was set, else from the activity, passing the filter's regex
 * text and both flags as extras.
 */
public class MaterialFilePicker {

    private Activity activity;
    private Fragment supportFragment;
    private int requestCode;
    private Pattern filter;
    private boolean filterDirectories = true;
    private boolean hiddenFiles;

    public MaterialFilePicker withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public MaterialFilePicker withSupportFragment(Fragment fragment) {
        this.supportFragment = fragment;
        return this;
    }

    public MaterialFilePicker withRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public MaterialFilePicker withFilter(Pattern pattern) {
        this.filter = pattern;
        return this;
    }

    public MaterialFilePicker withFilterDirectories(boolean filterDirectories) {
        this.filterDirectories = filterDirectories;
        return this;
    }

    public MaterialFilePicker withHiddenFiles(boolean show) {
        this.hiddenFiles = show;
        return this;
    }

    public void start() {
        Context context = supportFragment != null ? supportFragment.getActivity() : activity;
        Intent intent = new Intent(context, FilePickerActivity.class);
        if (filter != null) {
            intent.putExtra(FilePickerActivity.ARG_FILTER, filter.pattern());
        }
        intent.putExtra(FilePickerActivity.ARG_FILTER_DIRECTORIES, filterDirectories);
        intent.putExtra(FilePickerActivity.ARG_HIDDEN_FILES, hiddenFiles);
        if (supportFragment != null) {
            supportFragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
