package com.selsafen.ui2;

import android.view.View;
import android.widget.TextView;

import com.quatafen.voize.app.R;
import com.selsafen.ui2.pojo.CallLogPojo;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Call records: the same rows as ListCallLogs with how often and when; a tap does nothing.
 */
public class ListCDR extends ListCallLogs {

	@Override
	protected int getRowLayout() {
		return R.layout.activity_cdrlist;
	}

	@Override
	protected void bindRow(View row, CallLogPojo callLog) {
		((TextView) row.findViewById(R.id.number)).setText(callLog.number);
		((TextView) row.findViewById(R.id.call_sec)).setText(callLog.noOfTimes);
		((TextView) row.findViewById(R.id.text)).setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(callLog.time)));
	}

	@Override
	protected void onPick(CallLogPojo callLog) {
	}
}
