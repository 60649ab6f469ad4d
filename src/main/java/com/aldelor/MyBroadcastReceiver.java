/*
 * The intent's action and extras are never read; every delivery calls startService for MyService
 * the same way.
 */
package com.aldelor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts MyService whenever a broadcast is received.
 */
public class MyBroadcastReceiver extends BroadcastReceiver   {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(context, MyService.class);	
		context.startService(service);
	}
}
