/*
 * Loads the call-log rows for the host saved under MainActivity.PREF_HOST through CallLogHelper
 * into CallLogPojo objects, then shows them in a ListView. The list's adapter inflates
 * getRowLayout() and fills rows with bindRow(), and a tap calls onPick(). These three protected
 * methods are the hooks ListCDR overrides to show counts and times and to ignore taps. Here the
 * rows show name and number, and a tap returns the number.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quatafen.voize.app.R;
import com.selsafen.db.CallLogHelper;
import com.selsafen.ui2.pojo.CallLogPojo;

import java.util.ArrayList;
import java.util.List;

/**
 * The calls logged on this host; a tap gives the number back as "result".
 */
public class ListCallLogs extends Activity {

	List<CallLogPojo> callLogs = new ArrayList<CallLogPojo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listview);
		// An unset host becomes "", which is passed to getCallLogList as is.
		String host = PreferenceManager.getDefaultSharedPreferences(this).getString(MainActivity.PREF_HOST, "");
		CallLogHelper callLogHelper = new CallLogHelper(this);
		Cursor c = callLogHelper.getCallLogList(host);
		// The whole cursor is copied into callLogs and closed before the list is built, so the
		// adapter never reads the database.
		while (c.moveToNext()) {
			CallLogPojo callLog = new CallLogPojo();
			// The cursor must contain these four columns, since each is looked up by name.
			callLog.number = c.getString(c.getColumnIndex("contact_id"));
			callLog.name = c.getString(c.getColumnIndex("contactName"));
			callLog.noOfTimes = c.getString(c.getColumnIndex("noOfTimes"));
			callLog.time = c.getLong(c.getColumnIndex("time"));
			callLogs.add(callLog);
		}
		c.close();
		callLogHelper.close();

		ListView listView = (ListView) findViewById(R.id.list_view);
		listView.setAdapter(new ArrayAdapter<CallLogPojo>(this, getRowLayout(), callLogs) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// getView is overridden, so the adapter never inflates the constructor's layout
				// itself. A recycled row is reused, otherwise getRowLayout() is inflated, and
				// bindRow sets every field either way.
				View row = convertView != null ? convertView : getLayoutInflater().inflate(getRowLayout(), parent, false);
				bindRow(row, getItem(position));
				return row;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes callLogs directly, which matches the adapter because both use
				// the same list.
				onPick(callLogs.get(position));
			}
		});
	}

	protected int getRowLayout() {
		return R.layout.activity_callloglist;
	}

	protected void bindRow(View row, CallLogPojo callLog) {
		((TextView) row.findViewById(R.id.name)).setText(callLog.name);
		((TextView) row.findViewById(R.id.number)).setText(callLog.number);
	}

	protected void onPick(CallLogPojo callLog) {
		// The caller reads the picked number from the "result" extra.
		setResult(RESULT_OK, new Intent().putExtra("result", callLog.number));
		finish();
	}
}
