/*
 * Base activity that applies StorageUtils' style to the AppCompat delegate both before the
 * activity is created and before it is recreated. The getSupportActionBar override only passes the
 * call to its parent.
 */
package com.ralrilor.app.filemanager;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.ralrilor.app.filemanager.misc.StorageUtils;

public class ActionBarActivity extends AppCompatActivity {
    @Override
    @Nullable
    public ActionBar getSupportActionBar() {
        return super.getSupportActionBar();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        StorageUtils.applyStyle(getDelegate());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void recreate() {
        // Applied again here, because recreate builds the activity anew and would otherwise miss
        // the style.
        StorageUtils.applyStyle(getDelegate());
        super.recreate();
    }
}
