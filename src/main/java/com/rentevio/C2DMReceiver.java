/*
 * Handles push-messaging registration and incoming messages. onRegistered keeps the new id in a
 * field and sends it to the server only if it differs from the one saved in the app preferences.
 * This receiver is also the server call's delegate, and callSuccess saves that same field.
 * onMessage checks whether the app's package is in the foreground or among recent tasks, then
 * posts a notification whose tap target depends on the result. The static isRecentIntent flag is
 * the only state visible outside this class.
 */
package com.rentevio;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.rentevio.activities.HomeActivity;
import com.rentevio.utilities.BCReceiver;
import com.rentevio.utilities.WebService;
import com.rentevio.utilities.WebServiceDelegate;
import com.google.android.c2dm.C2DMBaseReceiver;
import com.ralrimex.rentevio.R;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

public class C2DMReceiver extends C2DMBaseReceiver implements WebServiceDelegate{
	public C2DMReceiver() {
		super("dummy@google.com");
	}
	/**
	 * Filled by onRegistered and read by callSuccess, so callSuccess saves the id that was
	 * actually sent. It depends on onRegistered having run first on this instance.
	 */
	private String registration;
	private static String REGISTRATION_KEY = "registrationKey";
	/**
	 * Set to true only in the branch that resumes a recent task; nothing here resets it to false.
	 */
	public static boolean isRecentIntent = false;
	
	@Override
	public void onRegistered(Context context, String registration) throws IOException {
		this.registration = registration;
		Log.d("c2dm",registration);
		SharedPreferences sp = RenteVioApp.App().prefs;	
		String reg = sp.getString(REGISTRATION_KEY, null);
		// Only send the registration id to the server when it changed
		if(reg == null || !reg.equals(registration)){
			// Passing this as delegate sends the server reply to callSuccess, callError or
			// callFail. The preference is written only on success, so a failed send is tried again
			// the next time onRegistered gets the same id.
			WebService.updateNotificationCode(registration, this, 0, false);
		}
	}
	
	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.e("c2dm","Message: Fantastic!!!");
		String appPackage = "com.ralrimex.rentevio";
		Intent intentRecentApp = null;
		boolean isRunning = false;
		boolean isRecentRunning = false;
		ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);	    
		List< ActivityManager.RunningAppProcessInfo > runningProcesses = am.getRunningAppProcesses();
		// Scans up to 10 recent tasks, including excluded ones. If the package appears more than
		// once, the loop keeps the baseIntent of the last match in the list.
		List< ActivityManager.RecentTaskInfo > recentTasks = am.getRecentTasks(10, ActivityManager.RECENT_WITH_EXCLUDED);
		for (ActivityManager.RecentTaskInfo recentTaskInfo : recentTasks) {
			 Log.e("c2dm", recentTaskInfo.baseIntent.getComponent().getPackageName());
		     if(recentTaskInfo.baseIntent.getComponent().getPackageName().equals(appPackage)) {
		    	 isRecentRunning = true;
		    	 intentRecentApp = recentTaskInfo.baseIntent;
		     }
		} 
	    for(ActivityManager.RunningAppProcessInfo process : runningProcesses ) {
	    	// Only foreground-importance processes count. A background process of the app leaves
	    	// isRunning false.
	    	if(process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
	    		if(process.processName.equals( appPackage )){
		               isRunning  = true;
		        }
	           Log.e("c2dm", process.processName);
	        }
	    }
	    Bundle extras = intent.getExtras();
		
		if (extras != null)
		{
			String message = extras.getString("message");
			String title = extras.getString("title");
			// A missing extra, the literal text "null" and an empty string all get the default
			// text. For example, "" becomes "You have a new gift!".
			if(message == null || message.equals("null") || message.length() ==0){
				message = "You have a new gift!";
			}
			Log.e("c2dm",message);
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);	
			Notification myNotif = new Notification(R.drawable.flipicon, title, System.currentTimeMillis());
			// Auto-cancel removes the notification when it is tapped. Only-alert-once keeps
			// updates to it silent.
			myNotif.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
			myNotif.defaults = Notification.DEFAULT_SOUND;
			// The branches follow the two checks. Not foreground but in recent tasks resumes that
			// task. In neither list opens HomeActivity. Any foreground case falls to the broadcast
			// branch. isRecentRunning and intentRecentApp are set together, so the null check only
			// guards the first case.
			if(isRunning == false && isRecentRunning && intentRecentApp != null){
				// App is in the background: resume its recent task
				isRecentIntent = true;
				Log.e("c2dm","pausing");
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0,intentRecentApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),PendingIntent.FLAG_UPDATE_CURRENT);
				myNotif.setLatestEventInfo(getBaseContext(),"Message from RenteVio", message, contentIntent);			
				// Every branch notifies with id 0, so each new message replaces the previous
				// notification instead of adding another.
				notificationManager.notify(0, myNotif);
				
			} 
			else if(isRunning == false && isRecentRunning == false){
				// App is not running: open the home screen with the gift flag
				Log.e("c2dm","stopped");
				Intent tmpIntent = new Intent(getBaseContext(), HomeActivity.class);
				tmpIntent.putExtra("hasGift", true);
				// NEW_TASK is needed because the activity is started from a service context, not
				// from an activity.
				tmpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// With request code 0 and FLAG_UPDATE_CURRENT, a matching pending intent is reused
				// and its extras are replaced, so the hasGift extra stays current.
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0,tmpIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				myNotif.setLatestEventInfo(getBaseContext(),"Message from RenteVio", message, contentIntent);	
				notificationManager.notify(0, myNotif);
				am.restartPackage(appPackage);
			}
			else{
				// App is in the foreground: deliver the message through a broadcast
				Log.e("c2dm","running");
				Intent tmpIntent = new Intent(getApplicationContext(), BCReceiver.class);
		        tmpIntent.putExtra("messageNotify", message);
		        // Tapping sends the message text to BCReceiver as the "messageNotify" extra
		        // instead of opening an activity; the extra is updated for each new message.
		        PendingIntent contentIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, tmpIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				myNotif.setLatestEventInfo(getBaseContext(),"Message from RenteVio", message, contentIntent);			
				notificationManager.notify(0, myNotif);
			}
		}
	}
	
	@Override
	public void onError(Context context, String errorId) {
		Log.e("C2DM", "Error occured!!!");
		if (errorId.equals("SERVICE_NOT_AVAILABLE")) {
			
		} else if (errorId.equals("ACCOUNT_MISSING")) {
			
		} else if (errorId.equals("AUTHENTICATION_FAILED")) {
			
		} else if (errorId.equals("TOO_MANY_REGISTRATIONS")) {
			
		} else if (errorId.equals("INVALID_SENDER")) {
			
		} else if (errorId.equals("PHONE_REGISTRATION_ERROR")) {
			
		}
	}

	
	@Override
	public void callSuccess(Object result, Object tag) throws Exception {
		Log.d("c2dm","registration sent to server");
		SharedPreferences.Editor editor = RenteVioApp.App().prefs.edit();
		editor.putString(REGISTRATION_KEY, registration);
		// commit writes synchronously. Later onRegistered calls compare against this value.
		editor.commit();
	}

	@Override
	public void callError(String result, Object tag) {
		// Here, and in callFail, the stored key is left unchanged, so the same id will be sent
		// again on the next registration.
		Log.d("c2dm","registration send to server error:"+result);	
	}

	@Override
	public void callFail(JSONObject result, Object tag) {
		Log.d("c2dm","registration send to server fail");	
	}
}
