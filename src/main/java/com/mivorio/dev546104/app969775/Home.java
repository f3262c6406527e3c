/*
 * Shows a plain list built from the home_titles array and, on a tap, starts the activity named at
 * the same position in home_classes, so both arrays must stay index-aligned.
 */
package com.mivorio.dev546104.app969775;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the screens by their titles and opens the chosen one.
 */
public class Home extends AppCompatActivity implements AdapterView.OnItemClickListener {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_name);
        ListView list = new ListView(this);
        // With an id, the list saves and restores its own state, such as its scroll position, when
        // the screen is recreated.
        list.setId(R.id.home_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.home_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped row's position picks the class name; a name this app does not declare as an
        // activity makes startActivity throw ActivityNotFoundException.
        startActivity(new Intent().setClassName(this, getResources().getStringArray(R.array.home_classes)[position]));
    }
}
