package com.selsafen.ui2.pojo;

/**
 * One logged call: the number, its contact name, how often it was called and when (milliseconds).
 */
public class CallLogPojo {

	public String number;
	public String name;
	/**
	 * Kept as text, as read from the cursor.
	 */
	public String noOfTimes;
	public long time;
}
