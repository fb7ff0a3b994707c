/*
 * Fills a ListView from the main_titles array and, on a tap, starts the activity whose class name
 * stands at the same position in main_classes. The two arrays must match in order, and
 * main_classes needs at least as many entries as main_titles.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the playlist screens by their titles and opens the one tapped.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener
{
    private String[] classNames;

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.main_layout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Read once here and indexed by the tapped row in onItemClick.
        classNames = getResources().getStringArray(R.array.main_classes);
        final ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.main_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The class is resolved within this app's package by its name.
        startActivity(new Intent().setClassName(this, classNames[position]));
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * A top-level screen: it has no parent class names to go up to.
     */
    @Override
    protected boolean isParentReachable()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return new String[0];
    }
}
