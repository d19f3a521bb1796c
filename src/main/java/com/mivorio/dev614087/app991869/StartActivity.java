/*
 * Builds a list of screens from a string array of activity class names and labels each with its
 * manifest label. Tapping a row starts that class by name.
 */
package com.mivorio.dev614087.app991869;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's home screen: lists the screens of R.array.screen_classes by their titles and opens
 * the one chosen.
 */
public class StartActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The array is final so the click listener can index it directly, which means list
        // position i always starts classNames[i].
        final String[] classNames = getResources().getStringArray(R.array.screen_classes);
        CharSequence[] titles = new CharSequence[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            try {
                // The package manager resolves the activity's label from the manifest.
                titles[i] = getPackageManager().getActivityInfo(new ComponentName(this, classNames[i]), 0).loadLabel(getPackageManager());
            } catch (PackageManager.NameNotFoundException e) {
                // A name that is not a declared activity shows its raw class name instead of a
                // label.
                titles[i] = classNames[i];
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The class name is resolved inside this app's package.
                startActivity(new Intent().setClassName(StartActivity.this, classNames[position]));
            }
        });
        setContentView(list);
    }
}
