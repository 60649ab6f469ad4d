package com.aldelor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;

import java.io.File;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MyService extends Service
{
    
	private static final int HELLO_ID = 1;
	private Timer timer;
	private File cache;
	private volatile String last;
    /**
     * Polls the server for a new push message and shows it as a notification.
     */
    private TimerTask updateTask = new TimerTask() {
		public void run() {
			// last is never null once onCreate has run, since an unread file yields "".
			if (last != null) {
				String url = getString(R.string.baseurl) + "/push/get/" + getString(R.string.id_app);
				HashMap<String, String> datas = new HashMap<String, String>();
				datas.put("last", last);
				String msg = Utility.getRemoteFile(url, datas, true);
				if (msg == null || msg.length() == 0)
					return;
				
				// The limit of 2 keeps any further "###" inside the message text.
				String[] d = msg.split("###", 2);
				if (d.length != 2 || d[1].length() == 0)
					return;
				
				last = d[0];
				// The id is saved before notifying, so a crash during notification will not repeat
				// the same message.
				Utility.writeToFile(last, cache);

		        Context c = getContext();
		        String ns = Context.NOTIFICATION_SERVICE;
		        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		        int icon = R.drawable.icon;
		        CharSequence tickerText = d[1];
		        long when = System.currentTimeMillis();
		        
		        Notification notification = new Notification(icon, tickerText, when);
		        
		        Context context = getApplicationContext();
		        CharSequence contentTitle = getString(R.string.app_name);
		        CharSequence contentText = d[1];
		        Intent notificationIntent = new Intent(c, AppsBuilderSplash.class);
		        PendingIntent contentIntent = PendingIntent.getActivity(c, 0, notificationIntent, 0);

		        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

		        notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
		        notification.ledARGB = Color.GREEN;
		        notification.ledOnMS = 300; //Set led blink
		        notification.ledOffMS = 1000; //Set led blink

		        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		        // Pass the Notification to the NotificationManager:
		        mNotificationManager.notify(HELLO_ID, notification);

			}
		}
	};
    
	public MyService getContext() {
		return this;
	}
    /**
     * Returns null. This service does not deal with IPC. 
     * @param intent Not used. 
     * @return     null, always
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Schedules the polling timer and loads the last received push id.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        
		// The last id is read before the timer starts, so the first poll runs with it.
		File f = new File (getCacheDir().getAbsolutePath() + "/lastpush" );
		cache = f;
		String s = Utility.ReadFile(f);
		if (s != null) 
			last = s;
		else {
			last = "";
		}

    	timer = new Timer();
    	// 60*60*500 ms = 1,800,000 ms, which is half an hour; the first poll runs immediately.
    	timer.scheduleAtFixedRate(updateTask, 0, 60*60*500);	//delay 0, interval 0.5 hour
    }

    /**
     * Cancels the polling timer and saves the last received push id.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        timer.cancel();
        timer.purge();
        // Saves the last push id so that polling resumes from it after a restart.
        Utility.writeToFile(last, cache);
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        super.onStart(intent, startId);
    }
}
