/*
 * Shows one row for each entry of the dashboard_titles array and, on a tap, starts the activity
 * whose class name is at the same position in dashboard_classes; the two arrays must keep the same
 * length and order.
 */
package com.calralix.ins;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the app's screens (from resources) and opens the one tapped. */
public class DashboardActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard);
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.dashboard_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped position indexes the parallel array directly; a shorter classes array throws
        // here.
        String className = getResources().getStringArray(R.array.dashboard_classes)[position];
        startActivity(new Intent().setClassName(this, className));
    }
}
