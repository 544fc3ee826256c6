/*
 * Builds the start screen from a resource array of fully qualified activity class names. Each
 * row's title is the string resource named after the class's simple name plus "_activity_title",
 * and a tap launches the class at that row.
 */
package com.lorlavio.tflow;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The app's start: the audio screens by their titles; a tap opens one. */
public class HomeActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Titles are built in the same order as screens, so a row's position indexes both arrays.
        // For a name ending in ".RainActivity", the lookup is the string
        // RainActivity_activity_title; if that string is missing, getIdentifier gives 0 and
        // getString throws.
        final String[] screens = getResources().getStringArray(R.array.home_screen_classes);
        String[] titles = new String[screens.length];
        for (int i = 0; i < screens.length; i++)
            titles[i] = getString(getResources().getIdentifier(
                    screens[i].substring(screens[i].lastIndexOf('.') + 1) + "_activity_title", "string", getPackageName()));
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // screens is final so this listener can read it. setClassName with this activity
                // as the context resolves the class name within this app's package.
                startActivity(new Intent().setClassName(HomeActivity.this, screens[position]));
            }
        });
        setContentView(list);
    }
}
