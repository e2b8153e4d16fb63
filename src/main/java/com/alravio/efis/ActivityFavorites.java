/*
 * Lets the user manage the flight plan held in the shared WaypointManager.waypoints list: reorder,
 * rename, delete, reverse it and pick the destination. onCreate turns each waypoint into a
 * three-line label in listItems and shows them through FavoritesAdapter in a SwipeMenuListView.
 * Swipe actions, row taps, long presses and the reverse button all change the shared list, call
 * saveWaypoints, and then re-point the destination by index, because moves shift positions.
 * listItems must stay in the same order as WaypointManager.waypoints, since list positions are
 * used directly as waypoint indexes.
 */
package com.alravio.efis;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.alravio.efis_sense.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ActivityFavorites extends AppCompatActivity implements View.OnClickListener
{
    Button reverseButton;

    /**
     * These are the labels the adapter shows, in the same order as WaypointManager.waypoints. The
     * field is final because the adapter keeps this one instance; changes are made by mutating it
     * and then calling notifyDataSetChanged.
     */
    final ArrayList<String> listItems = new ArrayList<String>();

    /**
     * Converts density-independent pixels to pixels for this screen and truncates to int; for
     * example, 60 dp at density 2.0 gives 120 px.
     */
    private int dpToPx(int dp)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    public void onClick(View v)
    {
        if (v == reverseButton)
        {
            // The destination object is captured before reversing so its new index can be found
            // with indexOf afterwards. For example, with four waypoints and the destination at 1,
            // it ends up at 2. recreate() then rebuilds listItems and the adapter in the new
            // order.
            Waypoint destination = WaypointManager.currentWaypoint();
            Collections.reverse(WaypointManager.waypoints);

            WaypointManager.saveWaypoints();
            WaypointManager.setDestination(WaypointManager.waypoints.indexOf(destination));
            recreate();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);

        // Runs full screen and keeps the screen on while the list is open.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The same preference is checked four times. Any other value, including the default
        // "NONE", leaves the orientation to the system.
        if (settings.getString("pref_initial_orientation", "NONE").equals("SCREEN_ORIENTATION_PORTRAIT"))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else if (settings.getString("pref_initial_orientation", "NONE").equals("SCREEN_ORIENTATION_LANDSCAPE"))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else if (settings.getString("pref_initial_orientation", "NONE").equals("SCREEN_ORIENTATION_REVERSE_PORTRAIT"))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        }
        else if (settings.getString("pref_initial_orientation", "NONE").equals("SCREEN_ORIENTATION_REVERSE_LANDSCAPE"))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.edit_waypoints_toolbar);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Edit Flight Plan");
        actionBar.setDisplayHomeAsUpEnabled(true);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        // The button text size scales with the shorter screen side: 80% of it divided by 16. For
        // example, a 1080x1920 display gives 1080, then 864, then 54 px.
        int shorterSide = width < height ? width : height;
        int scaledWidth = (int) (0.8 * shorterSide);
        int textSize = (int) (scaledWidth / (16.0));

        reverseButton = (Button) findViewById(R.id.reverse_flight_plan_btn);
        reverseButton.setClickable(true);
        reverseButton.setOnClickListener(this);
        reverseButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (textSize + 0.5));

        SwipeMenuListView listView = (SwipeMenuListView) findViewById(R.id.favorites_listview);
        int i;

        for (i = 0; i < WaypointManager.waypoints.size(); i++)
        {
            // Stored names hold '^' where the user typed a space, so labels swap it back.
            // Coordinates are shown with eight decimal places.
            String displayName = WaypointManager.waypoints.get(i).name.replace('^', ' ');
            listItems.add(displayName + "\nLat: " + String.format("%.8f", WaypointManager.waypoints.get(i).lat) + "\nLon: " + String.format("%.8f", WaypointManager.waypoints.get(i).lon));
        }

        // The adapter is built over listItems itself, so later edits to that list appear after
        // notifyDataSetChanged.
        final FavoritesAdapter adapter = new FavoritesAdapter(this, android.R.layout.simple_list_item_1, listItems);

        listView.setAdapter(adapter);

        // The four swipe buttons are added in the order Edit, Top, Up, Down. That order defines
        // the index values 0 to 3 handled in onMenuItemClick, so reordering them here changes
        // which action runs.
        listView.setMenuCreator(new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem editItem = new SwipeMenuItem(getApplicationContext());
                editItem.setBackground(new ColorDrawable(Color.rgb(30, 144, 255)));
                editItem.setWidth(dpToPx(60));
                editItem.setTitle("Edit");
                editItem.setTitleSize(18);
                editItem.setTitleColor(0xFFFFFFFF);
                menu.addMenuItem(editItem);

                SwipeMenuItem topItem = new SwipeMenuItem(getApplicationContext());
                topItem.setBackground(new ColorDrawable(Color.rgb(249, 63, 37)));
                topItem.setWidth(dpToPx(60));
                topItem.setTitle("Top");
                topItem.setTitleSize(18);
                topItem.setTitleColor(0xFFFFFFFF);
                menu.addMenuItem(topItem);

                SwipeMenuItem upItem = new SwipeMenuItem(getApplicationContext());
                upItem.setBackground(new ColorDrawable(Color.rgb(30, 144, 255)));
                upItem.setWidth(dpToPx(60));
                upItem.setTitle("Up");
                upItem.setTitleSize(18);
                upItem.setTitleColor(0xFFFFFFFF);
                menu.addMenuItem(upItem);

                SwipeMenuItem downItem = new SwipeMenuItem(getApplicationContext());
                downItem.setBackground(new ColorDrawable(Color.rgb(249, 63, 37)));
                downItem.setWidth(dpToPx(60));
                downItem.setTitle("Down");
                downItem.setTitleSize(18);
                downItem.setTitleColor(0xFFFFFFFF);
                menu.addMenuItem(downItem);
            }
        });

        // set SwipeListener
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

            // position is the swiped row and index is the swipe button pressed. The destination
            // waypoint is captured first so that after a move its new index can be looked up by
            // identity.
            @Override
            public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
                Waypoint destination = WaypointManager.currentWaypoint();

                switch (index)
                {
                    case 0:                                     // Edit waypoint name

                        // The rename dialog is prefilled with the displayed name. Clearing the
                        // field and then appending leaves the cursor at the end.
                        View editWaypointView = LayoutInflater.from(ActivityFavorites.this).inflate(R.layout.edit_name, null);
                        AlertDialog.Builder editWaypointBuild = new AlertDialog.Builder(ActivityFavorites.this);
                        editWaypointBuild.setView(editWaypointView);

                        final EditText text = (EditText)editWaypointView.findViewById(R.id.edit_name_edittext);
                        text.setText("");
                        text.append(WaypointManager.waypoints.get(position).name.replace('^', ' '));

                        editWaypointBuild
                                .setCancelable(false)
                                .setTitle("Edit Waypoint Name")
                                .setIcon(R.drawable.icon_register)
                                .setPositiveButton("OK",
                                        new DialogInterface.OnClickListener()
                                        {

                                            public void onClick(DialogInterface dialog, int id)
                                            {

                                                // The new name is converted to stored form, with
                                                // spaces as '^'. It is checked both in that form and
                                                // as typed, and the rename happens only if
                                                // contains_waypoint finds neither.
                                                String name = text.getText().toString().replace(' ', '^');

                                                boolean waypointExists = WaypointManager.contains_waypoint(name);
                                                boolean waypointExists2 = WaypointManager.contains_waypoint(text.getText().toString());

                                                if (waypointExists == false && waypointExists2 == false)
                                                {

                                                    App.toast("\"" + text.getText().toString() + "\" waypoint name was edited successfully!");
                                                    WaypointManager.waypoints.get(position).name = name;
                                                    WaypointManager.saveWaypoints();

                                                    // Positions do not change on a rename, so the
                                                    // destination is set again at the same dest_index.
                                                    WaypointManager.setDestination(WaypointManager.dest_index);

                                                    listItems.remove(position);
                                                    listItems.add(position, name + "\nLat: " + String.format("%.8f", WaypointManager.waypoints.get(position).lat) + "\nLon: " + String.format("%.8f", WaypointManager.waypoints.get(position).lon));

                                                    // Finishing and restarting with the same intent
                                                    // rebuilds the whole list from the saved waypoints.
                                                    ActivityFavorites.this.finish();
                                                    startActivity(getIntent());
                                                }
                                                else
                                                {
                                                    new AlertDialog.Builder(ActivityFavorites.this)
                                                            .setTitle("Add to Flight Plan")
                                                            .setMessage("\"" + name.replace('^', ' ') + "\" already exists in your current Flight Plan! Please try again to edit the current name with a different waypoint name.")
                                                            .setIcon(R.drawable.error_icon)
                                                            .setCancelable(false)
                                                            .setPositiveButton("OK", new DialogInterface.OnClickListener()
                                                            {
                                                                public void onClick(DialogInterface dialog, int whichButton)
                                                                {
                                                                    dialog.cancel();
                                                                }
                                                            })
                                                            .create().show();
                                                }
                                            }
                                        }
                                )
                                .setNegativeButton("Cancel",
                                        new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int id)
                                            {
                                                dialog.cancel();
                                            }
                                        }
                                );

                        AlertDialog editWaypointAlertDialog = editWaypointBuild.create();
                        // Asks for the soft keyboard to show as soon as the rename dialog opens.
                        editWaypointAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                        editWaypointAlertDialog.show();
                        return false;
                    case 1:                                     // Move waypoint to the top of the list

                        // remove returns the moved waypoint, which is reinserted at the front. For
                        // example, [A,B,C] with position 2 becomes [C,A,B], and a destination B
                        // moves from index 1 to 2. The labels are then rebuilt from scratch.
                        WaypointManager.waypoints.add(0, WaypointManager.waypoints.remove(position));
                        WaypointManager.saveWaypoints();

                        WaypointManager.setDestination(WaypointManager.waypoints.indexOf(destination));

                        listItems.clear();
                        for (int i = 0; i < WaypointManager.waypoints.size(); i++)
                        {
                            String displayName = WaypointManager.waypoints.get(i).name.replace('^', ' ');
                            listItems.add(displayName + "\nLat: " + String.format("%.8f", WaypointManager.waypoints.get(i).lat) + "\nLon: " + String.format("%.8f", WaypointManager.waypoints.get(i).lon));
                        }

                        break;
                    case 2:                                     // Move waypoint up
                        // Up on the first row does nothing and skips the refresh. Otherwise the
                        // row swaps with the one above; for example, position 2 in [A,B,C] gives
                        // [A,C,B].
                        if ((position - 1) < 0) return false;
                        WaypointManager.waypoints.add(position - 1, WaypointManager.waypoints.remove(position));
                        WaypointManager.saveWaypoints();

                        WaypointManager.setDestination(WaypointManager.waypoints.indexOf(destination));

                        listItems.clear();
                        for (int i = 0; i < WaypointManager.waypoints.size(); i++)
                        {
                            String displayName = WaypointManager.waypoints.get(i).name.replace('^', ' ');
                            listItems.add(displayName + "\nLat: " + String.format("%.8f", WaypointManager.waypoints.get(i).lat) + "\nLon: " + String.format("%.8f", WaypointManager.waypoints.get(i).lon));
                        }

                        break;
                    case 3:                                     // Move waypoint down
                        // Down on the last row does nothing. Otherwise the row swaps with the one
                        // below; for example, position 0 in [A,B,C] gives [B,A,C].
                        if ((position + 1) > WaypointManager.waypoints.size() - 1) return false;
                        WaypointManager.waypoints.add(position + 1, WaypointManager.waypoints.remove(position));
                        WaypointManager.saveWaypoints();

                        WaypointManager.setDestination(WaypointManager.waypoints.indexOf(destination));

                        listItems.clear();
                        for (int i = 0; i < WaypointManager.waypoints.size(); i++)
                        {
                            String displayName = WaypointManager.waypoints.get(i).name.replace('^', ' ');
                            listItems.add(displayName + "\nLat: " + String.format("%.8f", WaypointManager.waypoints.get(i).lat) + "\nLon: " + String.format("%.8f", WaypointManager.waypoints.get(i).lon));
                        }

                        break;
                    default:
                        return false;
                }

                // Only the move actions reach this refresh. The rename and out-of-range cases
                // return earlier, and a rename restarts the activity anyway.
                adapter.notifyDataSetChanged();

                return false;
            }
        });

        listView.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View itemView, final int position, long id) {
                final String item = (String)parent.getItemAtPosition(position);

                AlertDialog alertDialog = new AlertDialog.Builder(ActivityFavorites.this)
                        .setTitle("Set Destination")
                        .setMessage(String.format("Do you want to add this waypoint as your current destination waypoint?"))
                        .setCancelable(false)
                        .setIcon(R.drawable.finish_flag)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // The tapped row's position becomes the destination index
                                // directly, relying on the list and waypoint orders matching.
                                WaypointManager.setDestination(position);
                                itemView.animate().setDuration(50).alpha(0).withEndAction(new Runnable() {
                                    @Override
                                    public void run() {

                                        adapter.notifyDataSetChanged();
                                        itemView.setAlpha(1);
                                    }

                                });

                                App.toast("\"" + new String(WaypointManager.waypoints.get(position).name).replace('^', ' ') + "\" was set up as a destination successfully!");
                                // RESULT_OK tells the caller a destination was chosen. Leaving by
                                // back or after "No" returns the default result instead.
                                setResult(RESULT_OK);
                                ActivityFavorites.this.finish();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                dialog.cancel();
                            }
                        })
                        .create();

                alertDialog.show();
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View itemView, final int position, long id) {
                // The name is copied before deletion so the toast can still show it once the
                // waypoint is gone.
                final String name = new String(WaypointManager.waypoints.get(position).name);
                final String item = (String)parent.getItemAtPosition(position);

                AlertDialog alertDialog = new AlertDialog.Builder(ActivityFavorites.this)
                        .setTitle("Delete from Flight Plan")
                        .setMessage(String.format("Are you sure that you want to delete this airport from your current Flight Plan?"))
                        .setCancelable(false)
                        .setIcon(R.drawable.delete)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // The label is removed by value, so the first equal string goes.
                                // The waypoint is removed by position.
                                listItems.remove(item);
                                WaypointManager.waypoints.remove(position);
                                // Deleting at or before the destination shifts its index down by
                                // one, with -1 as the floor. For example, destination 3 with row 1
                                // deleted becomes 2. Destination 0 with row 0 deleted becomes -1.
                                // Deleting the destination itself makes the previous waypoint the
                                // destination.
                                if (position <= WaypointManager.dest_index) {
                                    WaypointManager.dest_index--;
                                    if (WaypointManager.dest_index < -1) WaypointManager.dest_index = -1;
                                    WaypointManager.setDestination(WaypointManager.dest_index);
                                }
                                WaypointManager.saveWaypoints();

                                itemView.animate().setDuration(50).alpha(0).withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.notifyDataSetChanged();
                                        itemView.setAlpha(1);
                                    }
                                });

                                App.toast("\"" + name.replace('^', ' ') + "\" was deleted from Flight Plan successfully!");
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                dialog.cancel();
                            }
                        })
                        .create();

                alertDialog.show();
                // Returning true consumes the long press, so the row's tap handler and its
                // destination dialog do not also run.
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The toolbar's up arrow behaves like the back button.
        if (id == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The adapter reports stable item ids by looking up each row's label in a map of original
     * positions.
     */
    private class FavoritesAdapter extends ArrayAdapter<String>
    {
        /**
         * Maps each label to its position when the adapter was constructed. It is filled once, and
         * a label that appears twice keeps its last position.
         */
        HashMap<String, Integer> indexByLabel = new HashMap<String, Integer>();

        public FavoritesAdapter(Context context, int textViewResourceId, List<String> objects)
        {
            super(context, textViewResourceId, objects);
            for (int i = 0; i < objects.size(); ++i)
            {
                indexByLabel.put(objects.get(i), i);
            }
        }

        @Override
        public long getItemId(int position)
        {
            String item = getItem(position);
            return indexByLabel.get(item);
        }

        @Override
        public boolean hasStableIds()
        {
            // Declaring ids stable lets the list view keep track of rows by getItemId across
            // notifyDataSetChanged calls.
            return true;
        }
    }
}
