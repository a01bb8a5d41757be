/*
 * Classifies the active network and posts the self-update notifications. showNotification builds a
 * new notification on every call and always posts it under id 1, so each call replaces the one
 * shown before. The last manager and notification built are kept in the static fields.
 */
package com.eltavo.freeme.updateself;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.eltavo.freeme.R;

public final class NotificationHelper {
	
	public static NotificationManager nm;
	public static Notification notification;
	private static Notification.Builder builder;
	
	/**
	 * Passing this as progress skips setProgress, so no bar is drawn; values from 0 to 100 fill a
	 * determinate bar out of 100.
	 */
	public static int noProgress = -1;
	public static boolean persistent = false;
	
	/**
	 * Returns 3 for Wi-Fi, for no active network, and for any type other than mobile. For mobile
	 * it returns 2 for the UMTS, HSDPA, EVDO_0 and EVDO_A subtypes and 1 for every other subtype.
	 */
	public static byte getNetworkType(Context context){
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo =  connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            	return 3;
            }else if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE){
            	int type = networkInfo.getSubtype();
            	if (type == TelephonyManager.NETWORK_TYPE_UMTS || type == TelephonyManager.NETWORK_TYPE_HSDPA || type == TelephonyManager.NETWORK_TYPE_EVDO_0 || type == TelephonyManager.NETWORK_TYPE_EVDO_A) {
                	return 2;
            	}else{
            		return 1;
            	}            	
            }
        }
        return 3;
	}	
	
	@SuppressWarnings("deprecation")
	public static void showNotification(final Context context, Intent intent,
			String ticketText, String title, String message, boolean autoCancel, int progress) {
        nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Request code 0 with FLAG_UPDATE_CURRENT lets a matching pending broadcast be reused,
		// with its extras replaced by this intent's.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,0,intent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder = new Notification.Builder(context);
		builder.setSmallIcon(R.drawable.notify_sms);
		builder.setContentText(message);
		builder.setTicker(ticketText);
		builder.setContentTitle(title);
		builder.setContentIntent(pendingIntent);
		builder.setAutoCancel(autoCancel);
		if(progress >= 0){
			builder.setProgress(100, progress, false);
		}		
		notification = builder.getNotification();
		nm.notify(1, notification);
	}
}
