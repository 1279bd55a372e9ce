/*
 * Shows the user's friends as a list, one row per record from WtDbAdapter.fetchAllFriendsAll(),
 * with each friend's nickname, one shared figure and when it was last shared. fillData builds the
 * cursor and adapter, and the shared m_viewBinder turns the raw columns into display text using
 * the weight-unit and date-format preferences that onCreate loads. The Refresh menu item, a
 * confirmed delete and a tap on a row all call fillData again, so the list matches the database.
 * Adding a friend starts the NewFriend activity, whose result comes back through onActivityResult.
 * The database helper is opened in onCreate and closed in onDestroy.
 */
package com.solrodex.weightrecord;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

/**
 * This class displays your list of friends with some info about them
 * 
 */

public class FriendList extends ListActivity {

  /**
   * Menu item ids: DELETE_ID is used only in the context menu, and the other three only in the
   * options menu.
   */
  private static final int HELP_ID = 1;
  private static final int NEW_FRIEND_ID = 3;
  private static final int REFRESH_ID = 4;
  private static final int DELETE_ID = 2;

  /**
   * Dialog ids for showDialog; onCreateDialog builds only DIALOG_HELP.
   */
  private static final int DIALOG_HELP = 0;
  private static final int DIALOG_WARN_DELETE = DIALOG_HELP + 1;

  // call backs from neighbor activities
  private static final int FRIEND_SELECTED = 0;
  /**
   * Request codes for startActivityForResult; newFriend starts with FRIEND_CREATED, and
   * onActivityResult switches on these codes.
   */
  private static final int FRIEND_CREATED = 2;
  private static final int FRIEND_MODIFIED = 3;

  /**
   * Opened in onCreate and closed in onDestroy; every query, refresh and delete goes through it.
   */
  private WtDbAdapter mDbHelper;
  private Long mRowId;
  /**
   * The cursor behind the current adapter, kept so fillData can release it before replacing it.
   */
  private Cursor mFriendCursor;
  /**
   * Id returned by an activity started for a result, set in onActivityResult.
   */
  private long m_friendId;

  /**
   * This activity as a Context, so the binder can reach resources and refreshFriends gets a
   * context.
   */
  private Context m_activity;
  private TextView m_avempgTV;
  /**
   * Loaded in onCreate together with m_datePref, and read by the binder for every row it binds.
   */
  private PreferenceProvider m_pref;
  private String m_datePref;
  private int m_what;
  private TextView m_avempglabelTV;

  /**
   * Turns each bound column into formatted text for its TextView; SimpleCursorAdapter calls it for
   * nickname, what and sync_date in every row.
   */
  private SimpleCursorAdapter.ViewBinder m_viewBinder = new SimpleCursorAdapter.ViewBinder(){

    // Returns true once it has set the text, so the adapter skips its own binding; only a null
    // view returns false.
    public boolean setViewValue(View view, Cursor cursor, int columnIndex)
    {
      boolean res = false;
      String text = null;

      // All three target views in the row layout are cast to TextView.
      TextView v = (TextView) view;
      if (v == null)
        res = false; // continue with original cursor
      else {

        // go through the cursor columns and set the text for each to be displayed in the appropriate field
        if ( columnIndex == cursor.getColumnIndex("what")) {
          // The what column holds a code for the statistic the friend shares, and the value is
          // read from that statistic's own column in the same row; a code that matches no case
          // leaves text null, so the view is cleared.
          int col = cursor.getInt(columnIndex);
          switch (col) {
          // The weight is multiplied by a factor from weight_conversion at the index given by
          // weight_preference (default 0), and labelled with the unit from weight_short at the
          // same index; a factor of 2.0, for example, turns 80 into 160.0.
          case WeightShare.CURRENT_WEIGHT:
            int column = cursor.getColumnIndex("last_weight");
            double lastwt = cursor.getDouble(column);
            int which = m_pref.getInt("weight_preference", 0);
            Resources r = m_activity.getResources();

        		String weightunitsshort = r.getStringArray(R.array.weight_short)[which];
        		String weightunit_conv = r.getStringArray(R.array.weight_conversion)[which];
        		double weightunitsconv = Double.parseDouble(weightunit_conv);

        		lastwt *= weightunitsconv;

            text =  "Last Weight: "+String.format("%.1f", lastwt)+" "+weightunitsshort;
            break;
          // Loss is converted and labelled in the same way as the current weight.
          case WeightShare.LOSS_OR_GAIN:
            column = cursor.getColumnIndex("loss");
            double loss = cursor.getDouble(column);
            which = m_pref.getInt("weight_preference", 0);
            r = m_activity.getResources();

        		weightunitsshort = r.getStringArray(R.array.weight_short)[which];
        		weightunit_conv = r.getStringArray(R.array.weight_conversion)[which];
        		weightunitsconv = Double.parseDouble(weightunit_conv);

        		loss *= weightunitsconv;

            text = "Current Loss: "+String.format("%.1f", loss)+" "+weightunitsshort;
            break;
          case WeightShare.PERCENT_GOAL:
            column = cursor.getColumnIndex("percent");
            double percent = cursor.getDouble(column);
            // Percent is rounded to a whole number, so 62.6 shows as "63 %".
            text = "Percent to Goal: "+String.format("%.0f", percent)+" %";
            break;
          case WeightShare.CURRENT_BMI:
            column = cursor.getColumnIndex("bmi");
            double bmi = cursor.getDouble(column);
            text = "BMI: "+String.format("%.1f", bmi);
            break;
          }
        }
        else if (columnIndex == cursor.getColumnIndex("nickname")) {
          // The nickname is shown unchanged.
          text = cursor.getString(columnIndex);
        }
        else if (columnIndex == cursor.getColumnIndex("sync_date")) {

          // sync_date is treated as milliseconds on the same time base as
          // System.currentTimeMillis, because the two are subtracted.
          Long longdate = cursor.getLong(columnIndex);
          CharSequence inFormat = m_datePref; // date pattern from preferences
          double sincelaststat = 0.0;
          String type;

          long current_date = System.currentTimeMillis();
          long time_diff = (current_date - longdate);

          // The gap is shown in the largest unit below its next bound: a zero or negative gap
          // shows 0.0 minutes, and any gap under a minute is shown as 1.0 minute.
          if ( time_diff <= 0) {
            sincelaststat = 0.0;
        	type = " minutes ";
          }
          else if ( time_diff < (60.0 * 1000.0)) {
            sincelaststat = 1.0;
        	type = " minute ";
          }
          else if ( time_diff < (60.0 * 60.0 * 1000.0)) {
            sincelaststat = (time_diff) / (60.0 * 1000.0);
            type = " minutes ";
          }
          else if ( time_diff <(60.0 * 60.0 * 24.0 * 1000.0)) {
            // For example, 5,400,000 ms is not under an hour but is under a day, so it becomes
            // 5,400,000 / 3,600,000 = 1.5 hours.
            sincelaststat = (time_diff) / (60.0 * 60.0 * 1000.0);
            type = " hours ";
          }
          else if ( time_diff < (60.0 * 60.0 * 24.0 * 7.0 * 1000.0)) {
            sincelaststat = (time_diff) / (60.0 * 60.0 * 24.0 * 1000.0);
            type = " days ";
          }
          else if ( time_diff < (60.0 * 60.0 * 24.0 * 7.0 * 52.0 / 12.0 * 1000.0)) {
            // A month here is 52/12 weeks (about 4.33 weeks, or 30.3 days) and a year is 52 weeks
            // (364 days); these bounds choose between weeks, months and years.
            sincelaststat = (time_diff) / (60.0 * 60.0 * 24.0 * 7.0 * 1000.0);
            type = " weeks ";
          }
          else if ( time_diff < (60.0 * 60.0 * 24.0 * 7.0 * 52.0 * 1000.0)) {
            sincelaststat = (time_diff) / (60.0 * 60.0 * 24.0 * 7.0 * 52.0 / 12.0 * 1000.0);
            type = " months ";
          }
          else {
            sincelaststat = (time_diff) / (60.0 * 60.0 * 24.0 * 7.0 * 52.0 * 1000.0);
            type = " years ";
          }

          // The result reads like "Last Shared: <date>   1.5 hours ago", with the date pattern
          // taken from preferences.
          text = "   " + String.format("%.1f", sincelaststat) + type + "ago";
          String dateString = (String) DateFormat.format(inFormat, longdate);

          text = "Last Shared: "+dateString+text;
        }
        v.setText(text);
        // Any non-null view counts as bound here, including the what column when its code is
        // unknown.
        res = true;
      }
      // Return false to allow SimpleCursorAdapter to perform its own binding
      return res;
    }
  };

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.friend_list);

    mRowId = null;

    // An SQLException while opening is only reported in a toast, and the activity carries on.
    mDbHelper = new WtDbAdapter(this);
    try {
      mDbHelper.open();
    } catch (SQLException e) {
      Toast.makeText(this, "SQLException "+e, Toast.LENGTH_SHORT).show();
    }

    m_activity = this;
    // fillData runs before m_pref and m_datePref are loaded below; the binder reads them when rows
    // are bound, not when the adapter is created.
    fillData();

    // get this at startup only
    m_pref = PreferenceProvider.getInstance(this);
    // The date preference is an index into the date_string array, read once here, so a change
    // shows only when the activity is created again.
    int datepref = m_pref.getInt("date_preference", 0);
    Resources r = m_activity.getResources();
    m_datePref = r.getStringArray(R.array.date_string)[datepref];

    // A long press on a row opens the menu built in onCreateContextMenu.
    registerForContextMenu(getListView());

    ImageButton addfriend = (ImageButton)findViewById(R.id.addFriendButton);

    addfriend.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        newFriend();
      }
    });

  }

  @Override
  public void onBackPressed() {
     // Back always reports RESULT_CANCELED with an empty intent before finishing.
     Intent i = new Intent();
     setResult(RESULT_CANCELED, i);
     finish();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    mDbHelper.close();
  }

  private void fillData() {
    // Each call opens a new cursor that the activity manages; the one it replaces is released.
    if (mFriendCursor != null) {
      stopManagingCursor(mFriendCursor);
      mFriendCursor.close();
    }
    // Besides the three mapped columns, the binder reads last_weight, loss, percent and bmi from
    // this same cursor.
    mFriendCursor = mDbHelper.fetchAllFriendsAll();
    startManagingCursor(mFriendCursor);

    // Create an array to specify the fields we want to display in the list and the view to bind them to
    String[] from = new String[] { "nickname", "what", "sync_date" };
    // Matched by position with from: nickname goes to name, what to value, and sync_date to last.
    int[] to = new int[] { R.id.name, R.id.value, R.id.last };

    // Now create a simple cursor adapter.
    SimpleCursorAdapter friendadapt = new SimpleCursorAdapter(this, R.layout.friend_row, mFriendCursor, from, to);

    // Without this binder the adapter would show the raw what code and the raw sync_date number.
    friendadapt.setViewBinder(m_viewBinder);
    setListAdapter(friendadapt);
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);

    // A null intent is ignored, whatever the result code.
    if (intent != null) {
      Bundle extras = intent.getExtras();

      // Any result code other than RESULT_CANCELED counts as success.
      switch (resultCode) {
      case RESULT_CANCELED:
        break;
      default:
        switch (requestCode) {
        case FRIEND_CREATED:
          // The returned _id is only stored in m_friendId; the list is not refilled here.
          Long friendId = extras.getLong("_id");
          if (friendId != null) {
            m_friendId = friendId;
          }
          break;
        case FRIEND_MODIFIED:
          friendId = extras.getLong("_id");
          if (friendId != null) {
            m_friendId = friendId;
          }
          break;
        }
      }
    }
  }

  /* Creates the menu items */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    // These ids match the cases in onMenuItemSelected.
    menu.add(0, HELP_ID, 0, R.string.menu_help).setIcon(android.R.drawable.ic_menu_help);
    menu.add(0, NEW_FRIEND_ID, 0, R.string.menu_add_friend).setIcon(android.R.drawable.ic_menu_add);
    menu.add(0, REFRESH_ID, 0, R.string.menu_refresh_friend).setIcon(android.R.drawable.ic_menu_share);

    return true;
  }

  @Override
  public boolean onMenuItemSelected(int featureid, MenuItem item) {
    boolean res = true;

    switch (item.getItemId()) {
    case HELP_ID:
      showDialog(DIALOG_HELP);
      break;
    case NEW_FRIEND_ID:
      newFriend();
      break;
    case REFRESH_ID:
      // refreshFriends runs only while WeightRecord.networkActive is set, and the toast appears
      // only when it returns true; the list is refilled from the local database either way.
      if (WeightRecord.networkActive && mDbHelper.refreshFriends(m_activity))
    	  Toast.makeText(this, "Friends Updated", Toast.LENGTH_SHORT).show();
      fillData(); // refresh the cursor
      break;
    default:
      // Unhandled items go to the framework's default handling.
      res = super.onMenuItemSelected(featureid, item);
    }

    return res;
  }

  private void newFriend() {
    Intent i = new Intent(this, NewFriend.class);
    try {
      // The result comes back to onActivityResult with request code FRIEND_CREATED.
      startActivityForResult(i, FRIEND_CREATED);
    } catch (ActivityNotFoundException e) {
      Toast.makeText(this, "Activity not found", Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    AlertDialog dialog;
    // Any id other than DIALOG_HELP returns null.
    switch(id) {
    case DIALOG_HELP:

      TextView myTV = new TextView(this);
      myTV.setText("The list view of your friends shows the nickname, and value that your friend has selected to share with you.\n\nTo Add a new friend: select the Add Friend menu.\n\nTo Edit a friend: Tap a friend.\n\nTo Delete a friend: Tap and hold a friend.\n\n");
      myTV.setPadding(15, 15, 15, 15);
      myTV.setTextColor(Color.WHITE);
      myTV.setTextSize(14.0f);

      dialog = new AlertDialog.Builder(this)
      .setIcon(R.drawable.icon)
      .setTitle(getString(R.string.app_name)+" Friend Help")
      .setView(myTV)
      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
        }
      })
      .create();
      return dialog;
    }
    return null;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    menu.add(0, DELETE_ID, 0, R.string.menu_delete_friend);
  }

  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
    case DELETE_ID:

      // The confirmation dialog is built fresh for each delete request, not through showDialog.
      TextView myTV = new TextView(this);
      myTV.setText("If you delete a friend, only the link with the data your friend has shared with you will be deleted. Nothing will be deleted from your friends data.\n\nDo you want to delete this friend?\n\n");
      myTV.setPadding(15, 15, 15, 15);
      myTV.setTextColor(Color.WHITE);
      myTV.setTextSize(14.0f);

      AlertDialog.Builder dialog = new AlertDialog.Builder(this);
      dialog.setIcon(R.drawable.icon);
      dialog.setTitle(getString(R.string.app_name)+" Friend Delete");
      dialog.setView(myTV);
      dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          // info.id is the _id of the long-pressed row, which SimpleCursorAdapter takes from the
          // cursor's _id column.
          AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
          mDbHelper.deleteFriend(info.id);
          Toast.makeText(FriendList.this, "Friend Data Deleted ", Toast.LENGTH_SHORT).show();
          // The list is refilled so the deleted friend disappears.
          fillData();
        }
      });
      dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          // Canceled.
        }
      });
      dialog.show();
      break;

    }

    // The dialog is only shown here; the delete happens later, when Yes is tapped after this
    // method has returned.
    return super.onContextItemSelected(item);
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);

    // A tap on any row triggers the same refresh as the Refresh menu item; the tapped position and
    // id are not used.
    if (WeightRecord.networkActive && mDbHelper.refreshFriends(m_activity))
   	  Toast.makeText(this, "Friends Updated", Toast.LENGTH_SHORT).show();

    fillData(); // refresh the cursor
  }

}
