/*
 * Runs a home-screen widget with four tabs (news, nearby, subscriptions, settings) drawn from one
 * RemoteViews layout, and reacts to every click on it as a broadcast. onReceive routes each action
 * by a lowercase substring of its name to a handler; the handler writes per-widget state into the
 * "widgetXml" preferences under keys of the form widgetId plus a suffix. It then either redraws
 * the whole widget through updateWidget or calls notifyAppWidgetViewDataChanged so the remote
 * adapter bound to that list reloads. A news load starts on LOAD_DATA_START, runs in
 * GetNewsListTask and reports back to a Handler that stores the outcome and broadcasts
 * LOAD_DATA_FINISH. handleInformationListAction then turns that outcome into a list refresh code
 * read back through getListFreshStatus.
 */
package com.eltavo.freeme.Widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.eltavo.freeme.AboutActivity;
import com.eltavo.freeme.Application.NewsApplication;
import com.eltavo.freeme.CheckTheNewsActivity;
import com.eltavo.freeme.Download.DownloadUtils;
import com.eltavo.freeme.GetNewsListTask;
import com.eltavo.freeme.R;
import com.eltavo.freeme.common.NetworkUtil;
import com.eltavo.freeme.common.NewsAppUtils;
import com.eltavo.freeme.common.ProviderContract;
import com.eltavo.freeme.common.WeatherUtil;
import com.eltavo.freeme.news.cache.NewsCache;
import com.eltavo.freeme.nearby.NearbyInfo;
import com.eltavo.freeme.information.news.NewsDatabase;
import com.eltavo.freeme.util.UpdateCheckTask;
import com.eltavo.freeme.updateself.UpdateManager;
import com.eltavo.freeme.updateself.UpdateSelfReceiver;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Timer;

/**
 * Per-widget state is kept in SharedPreferences, not in instance fields, so every handler reopens
 * "widgetXml" and reads the value again before acting on it.
 */
public class NewsAppWidgetProvider2 extends AppWidgetProvider {

	public static ArrayList<NearbyInfo> cachedItems = null;
	private boolean refreshEnabled = true;
	/**
	 * Created on the first LOAD_DATA_START handled by this instance and reused for later loads; it
	 * is also handed to UpdateCheckTask when the weather timer is scheduled.
	 */
	private Handler handler = null;
	/**
	 * Shared static reference that every helper reassigns to the "widgetXml" file before use, so
	 * no method depends on an earlier call having set it.
	 */
	static SharedPreferences prefs;

	

	/**
	 * Drops every per-widget key for the removed ids so a later widget that reuses an id starts
	 * from defaults; the suffixes must match the setters exactly, including _subsrcibestatus, or
	 * stale values survive.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		final int N = appWidgetIds.length;

		prefs = context.getSharedPreferences("widgetXml", Context.MODE_PRIVATE);
		Editor editor = prefs.edit();

		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			editor.remove(appWidgetId+"_newStamp");
			editor.remove(appWidgetId+"_loadingOldStatus");
			editor.remove(appWidgetId+"_loadingNewStatus");
			editor.remove(appWidgetId+"_listfreshstatus");
			editor.remove(appWidgetId+"_locationstatus");
			editor.remove(appWidgetId+"_tabbarstatus");
			editor.remove(appWidgetId+"_subsrcibestatus");
			editor.remove(appWidgetId+"_nearbystatus");
			editor.remove(appWidgetId+"_nearbycurrenttype");
		}

		// One commit for the whole batch; commit writes synchronously before returning.
		editor.commit();
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);

	}

	/**
	 * Dispatch uses contains on the action, so order matters: the tabbar actions end in uppercase
	 * words such as ACTION_NEARBY, which never match the lowercase "nearby" or "information"
	 * tests, and system widget actions match none and fall through to the base class.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		// Title bar: the location button, the address change sent after a relocation, and the
		// refresh button.
		if (action.contains("title")) {
			final String titleAction = intent.getAction();
			// The title bar intents built in updateWidget carry the widget id under
			// EXTRA_APPWIDGET_ID; a click with no id leaves it INVALID_APPWIDGET_ID.
			int widgetId = intent.getIntExtra(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);

			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);
			// Location status 1 makes the redraw show the pressed location icon until
			// TITLE_ACTION_CHANGE_ADDRESS sets it back to 0.
			if (titleAction.equals("com.eltavo.freeme.title.TITLE_ACTION_LOCATION")) {
				if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
					// 启动定位
					NewsApplication.locationManager.startLocation(false);
					setLocationStatus(context, widgetId, 1);
					updateWidget(context, appWidgetManager, widgetId);
				}

			} else if (titleAction
					.equals("com.eltavo.freeme.title.TITLE_ACTION_CHANGE_ADDRESS")) {
				// 当重新定位成功后，更新微件的地址显示
				int[] allWidgets = appWidgetManager
						.getAppWidgetIds(getWidgetComponent(context));
				// The address comes from NewsAppUtils.getLocationAddress without a widget id, so
				// every widget of this provider is cleared and redrawn, not only the one that was
				// tapped.
				for (int i = 0; i < allWidgets.length; i++) {
					setLocationStatus(context, allWidgets[i], 0);
					// Redrawn with locate false, so an address that is still empty does not
					// trigger another location request from this redraw.
					updateWidget(context, appWidgetManager, allWidgets[i], false);
				}

			} else if (titleAction.equals("com.eltavo.freeme.title.TITLE_ACTION_FRESH_LIST")) {

				// Refresh acts on the current tab: 1 reloads nearby, 2 reloads subscriptions, 3
				// does nothing, and anything else (0 or the unset -1) reloads news.
				int status = getTabbarStatus(context, widgetId);
				if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
					switch (status) {
					case 1:
						// A nonzero nearby status means a nearby load is already in progress, so a
						// second tap only shows a toast; NEARBY_ACTION_FRESH sets the status back
						// to 0.
						status = getNearbyStatus(context, widgetId);

						if (status != 0) {
							showToast(
									context,
									context.getResources().getString(
											R.string.again_load));
							return;
						}

						// A network type of -1 is treated as no connection, and nothing is marked
						// as loading.
						if (NetworkUtil.getNetworkType(context) == -1) {
							showToast(
									context,
									context.getResources().getString(
											R.string.no_network));
							return;
						}

						// The status is stored before the redraw because updateWidget shows the
						// progress bar whenever the nearby status is nonzero.
						setNearbyStatus(context, widgetId, 1);
						updateWidget(context, appWidgetManager, widgetId);
						appWidgetManager.notifyAppWidgetViewDataChanged(
								widgetId, R.id.nearby_list_type);
						break;
					case 2:
						// Same guard and sequence as the nearby tab, using the subscribe status
						// that SUBSCRIBE_ACTION_FRESH resets to 0.
						int subscribeStatus = getSubscribeStatus(
								context, widgetId);
						if (subscribeStatus != 0) {
							showToast(
									context,
									context.getResources().getString(
											R.string.again_load));
							return;
						}

						if (NetworkUtil.getNetworkType(context) == -1) {
							showToast(
									context,
									context.getResources().getString(
											R.string.no_network));
							return;
						}

						setSubscribeStatus(context, widgetId, 1);
						updateWidget(context, appWidgetManager, widgetId);
						appWidgetManager.notifyAppWidgetViewDataChanged(
								widgetId, R.id.subcribe_list);
						break;
					case 3:

						break;

					default:
						// A loading flag of 0 means GetNewsListTask is running in that direction
						// for this widget; -1 means no load has ever been recorded.
						prefs = context.getSharedPreferences("widgetXml", Context.MODE_PRIVATE);
						int newLoadingStatus = prefs.getInt(widgetId + "_loadingNewStatus", -1);
						int oldLoadingStatus = prefs.getInt(widgetId + "_loadingOldStatus", -1);
						if (newLoadingStatus == 0 || oldLoadingStatus == 0) {
							showToast(
									context,
									context.getResources().getString(
											R.string.again_load));
							return;
						}

						// The list code depends only on the stored news count: 4 when the database
						// is empty, 8 otherwise; the list is then told to reload and reads the
						// code through getListFreshStatus.
						int newsCount = NewsDatabase.getNewsCount(context);
						if(newsCount==0){
							setListFreshStatus(context, widgetId, 4);
							appWidgetManager.notifyAppWidgetViewDataChanged(
									widgetId, R.id.infomation_list);
						}else{
							setListFreshStatus(context, widgetId, 8);
							appWidgetManager.notifyAppWidgetViewDataChanged(
									widgetId, R.id.infomation_list);
						}

						// The static weather state is cleared after the list is notified, as part
						// of every news refresh.
						WeatherUtil.currentWeather = null;
						WeatherUtil.updateStatus = "";
						break;
					}

				}
			}
		} else if (action.contains("tabbar")) {
			// The literal "appWidgetId" is the value of AppWidgetManager.EXTRA_APPWIDGET_ID, so
			// this reads the id from every tab intent, including those put under the constant.
			String tabbarAction = intent.getAction();
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);
			int appWidgetId = intent.getIntExtra("appWidgetId",
					AppWidgetManager.INVALID_APPWIDGET_ID);

			// Tab codes: NEARBY 1, SUBSCRIBE 2, SETTING 3, any other tabbar action 0; tapping the
			// tab already shown returns without writing or redrawing. On a new widget the stored
			// -1 differs from 0, so the first news-tab tap still writes 0.
			int currentStatus = getTabbarStatus(context, appWidgetId);
			int status = -1;
			if (tabbarAction.equals("com.eltavo.freeme.tabbar.ACTION_NEARBY")) {
				if (currentStatus == 1) {
					return;
				}

				status = 1;
			} else if (tabbarAction.equals("com.eltavo.freeme.tabbar.ACTION_SUBSCRIBE")) {
				if (currentStatus == 2) {
					return;
				}

				status = 2;
			} else if (tabbarAction.equals("com.eltavo.freeme.tabbar.ACTION_SETTING")) {
				if (currentStatus == 3) {
					return;
				}

				status = 3;
			} else {
				if (currentStatus == 0) {
					return;
				}
				status = 0;
			}

			// Committed before the redraw because updateWidget reads the tab back from preferences
			// to choose the layout.
			prefs = context.getSharedPreferences("widgetXml", Context.MODE_PRIVATE);
			Editor editor = prefs.edit();
			editor.putInt(appWidgetId+"_tabbarstatus", status);
			editor.commit();
			updateWidget(context, appWidgetManager, appWidgetId);
		} else if (action.contains("information")) {

			handleInformationAction(context, intent);

		} else if (action.contains("nearby")) {
			String nearbyAction = intent.getAction();

			// Nearby load finished: for a valid id, clear its loading flag and redraw to hide the
			// progress bar; both nearby lists are then reloaded on every widget, even when the id
			// is invalid.
			if (nearbyAction.equals("com.eltavo.freeme.nearby.NEARBY_ACTION_FRESH")) {

				AppWidgetManager appWidgetManager = AppWidgetManager
						.getInstance(context);
				int appWidgetId = intent.getIntExtra("appWidgetId",
						AppWidgetManager.INVALID_APPWIDGET_ID);

				if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
					setNearbyStatus(context, appWidgetId, 0);
					updateWidget(context, appWidgetManager, appWidgetId);
				}

				int[] ids = appWidgetManager
						.getAppWidgetIds(getWidgetComponent(context));
				appWidgetManager.notifyAppWidgetViewDataChanged(ids,
						R.id.nearby_list_type);
				appWidgetManager.notifyAppWidgetViewDataChanged(ids,
						R.id.nearby_list_type_ex);

				return;
			}

			if (nearbyAction
					.equals("com.eltavo.freeme.nearby.NEARBY_ACTION_SEARCH")) {

				AppWidgetManager appWidgetManager = AppWidgetManager
						.getInstance(context);
				// The item template set in updateWidget has no extras, so index and widget id both
				// come from the tapped item's fill-in intent; without an id, no type is stored and
				// no list reloads.
				int index = intent.getIntExtra("index", 0);
				int appWidgetId = intent.getIntExtra("appWidgetId",
						AppWidgetManager.INVALID_APPWIDGET_ID);

				if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
					prefs = context.getSharedPreferences("widgetXml", Context.MODE_PRIVATE);
					Editor editor = prefs.edit();
					// Stored as the current nearby type, read back through getNearbyCurrentType;
					// index defaults to 0 when absent.
					editor.putInt(appWidgetId+"_nearbycurrenttype", index);
					editor.commit();
					appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId,
							R.id.nearby_list_type);
					appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId,
							R.id.nearby_list_type_ex);
				}

				return;
			}
			
			if(nearbyAction.equals("com.eltavo.freeme.nearby.NEARBY_ACTION_SEARCH_EX")){
				
				// A search runs only when the fill-in intent supplies a "content" keyword.
				String keyWord = intent.getStringExtra("content");
				
				if(keyWord!=null){
					NewsApplication.mapSearcher.search(keyWord);
				}
			}

		} else if (action.contains("subscribe")) {

			handleSubscribeAction(context, intent);

		} else if (action.contains("setting")) {

			final String settingAction = intent.getAction();

			// Both actions only make every widget reload its settings list.
			if (settingAction.equals("com.eltavo.freeme.setting.ACTION_FONTSIZE_CHANGE")
					|| settingAction.equals("com.eltavo.freeme.setting.SETTING_ACTION_LIST_FRESH")) {
				AppWidgetManager appWidgetManager = AppWidgetManager
						.getInstance(context);
				int[] ids = appWidgetManager
						.getAppWidgetIds(getWidgetComponent(context));
				appWidgetManager.notifyAppWidgetViewDataChanged(ids,
						R.id.setting_list);
			} else if (settingAction.equals("com.eltavo.freeme.setting.SETTING_ACTION")) {

				handleSettingAction(context, intent);
			} else if (settingAction.equals("com.eltavo.freeme.setting.ACTION_SHAREAPP_DIALOG")) {

				// The incoming intent is retargeted at ShareDialog so its extras pass through as
				// they are; NEW_TASK is required to start an activity from a receiver context.
				intent.setClass(context, ShareDialog.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}

		} else {
			// Standard widget broadcasts such as update and delete go to the base class, which
			// calls onUpdate and onDeleted.
			super.onReceive(context, intent);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// Perform this loop procedure for each App Widget that belongs to this
		// provider
		for (int i = 0; i < appWidgetIds.length; i++) {
			// Each id is redrawn with locate true, so a widget with no stored address asks for a
			// location fix when a network is present.
			updateWidget(context, appWidgetManager, appWidgetIds[i]);
		}
	}

	/*
	 * 此方法主要处理资讯相关的action
	 */
	private void handleInformationAction(Context context, Intent intent) {
		// Handles news list loading, item clicks, removal of missing news and weather refresh for
		// the news tab.
		final String informationAction = intent.getAction();
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		int appWidgetId = intent.getIntExtra("appWidgetId",
				AppWidgetManager.INVALID_APPWIDGET_ID);

		// Extra "action" gives the load direction: 0 loads older items below the list using the
		// caller's stamp, any other value loads newer items.
		if (informationAction.equals("com.eltavo.freeme.information.INFORMATION_ACTION_LOAD_DATA_START")) {
			int action = intent.getIntExtra("action", -1);
			long stamp = intent.getLongExtra("stamp", 0);

			prefs = context.getSharedPreferences("widgetXml", Context.MODE_PRIVATE);
			// Per-direction flags set by this class: 0 running, 1 data received, 2 nothing more, 4
			// failure with the no-network toast, 8 failure with the load-fail toast.
			int oldLoadingStatus = prefs.getInt(appWidgetId+"_loadingOldStatus", -1);
			int newLoadingStatus = prefs.getInt(appWidgetId+"_loadingNewStatus", -1);

			// Only one load per widget at a time: a new load starts only if neither direction is
			// running. Otherwise, when the newer load is the one running and the list code is 4,
			// the code becomes 6; e.g. old 1, new 0, code 4 gives 6.
			if (oldLoadingStatus != 0 && newLoadingStatus != 0) {
				// Once an older-items load has returned nothing (flag 2), further scroll-to-bottom
				// loads are ignored until something resets the flag, such as resetLoadingStatus.
				if (action == 0 && oldLoadingStatus == 2) {
					// 如果判断为刷新，但是之前已经加载到底部. 则不再加载插入新闻列表底.
					return;
				}

				Editor editor = prefs.edit();
				if (action == 0) {
					editor.putInt(appWidgetId+"_loadingOldStatus", 0);
				}else{
					// Newer loads ignore the caller's stamp and use the stored newest stamp, which
					// is 0 when none has been saved.
					stamp = getNewStamp(context, appWidgetId);
					editor.putInt(appWidgetId+"_loadingNewStatus", 0);
				}

				// Committed before the task starts, so a second START arriving during the load
				// sees the 0 and is rejected.
				editor.commit();
			}else{
				if(oldLoadingStatus != 0 ){
					int listFreshStatus = getListFreshStatus(context,appWidgetId);
					if(listFreshStatus==4){
						setListFreshStatus(context,appWidgetId,6);
						appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId,R.id.infomation_list);
					}
				}
				return;
			}

			updateWidget(context, appWidgetManager, appWidgetId);
			// The Handler binds to the thread running onReceive, which for a broadcast receiver is
			// the main thread, so handleMessage, the preference writes and the toasts run there.
			if (handler == null) {

				handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);

						// Message layout from the task: obj is an Integer item count, arg1 the
						// result code, arg2 the widget id and what the load direction.
						int code = (Integer) msg.obj;
						int msgcode = msg.arg1;
						int widgetId = msg.arg2;
						int action = msg.what;

						// Result code 1 with a count of 0 or less is handled like reaching the
						// end: flag 2, finish broadcast, and a toast only for newer loads.
						if (msgcode == 1) {
							if (code <= 0) { // 获取到的新闻列表数据为空
								prefs = context.getSharedPreferences("widgetXml", Context.MODE_PRIVATE);
								Editor editor = prefs.edit();

								if(action==0){
									editor.putInt(widgetId+"_loadingOldStatus", 2);// 这里的2表示加载到列表底部
								}else{
									editor.putInt(widgetId+"_loadingNewStatus", 2);
								}
								editor.commit();

								// The finish broadcast comes back into onReceive through the
								// "information" branch and reaches handleInformationListAction,
								// which turns the flag into a list code.
								Intent intent = new Intent(
										"com.eltavo.freeme.information.INFORMATION_ACTION_LOAD_DATA_FINISH");
								intent.putExtra("appWidgetId", widgetId);
								intent.putExtra("action", action);
								context.sendBroadcast(intent);

								if (action != 0) {// 非下拉刷新的话，需要toast提示
									showToast(
											context,
											context.getResources()
													.getString(
															R.string.nod_data));
								}

							} else {
								// With items received, only direction 0 or 1 sets flag 1 and
								// broadcasts finish; any other direction leaves both flags as they
								// are and sends nothing.
								switch (msg.what) {
								case 0:
									prefs = context.getSharedPreferences("widgetXml", Context.MODE_PRIVATE);
									Editor editor = prefs.edit();
									editor.putInt(widgetId+"_loadingOldStatus", 1);
									editor.commit();

									Intent intent = new Intent(
											"com.eltavo.freeme.information.INFORMATION_ACTION_LOAD_DATA_FINISH");
									intent.putExtra("appWidgetId", widgetId);
									intent.putExtra("action", 0);
									context.sendBroadcast(intent);

									break;
								case 1:
									prefs = context.getSharedPreferences("widgetXml", Context.MODE_PRIVATE);
									Editor editor2 = prefs.edit();
									editor2.putInt(widgetId+"_loadingNewStatus", 1);
									editor2.commit();

									Intent intent2 = new Intent(
											"com.eltavo.freeme.information.INFORMATION_ACTION_LOAD_DATA_FINISH");
									intent2.putExtra("appWidgetId", widgetId);
									intent2.putExtra("action", 1);
									context.sendBroadcast(intent2);

									break;

								default:
									break;
								}
							}
						} else if (msgcode == 2) {
							// Result code 2 has the same effect as an empty result: flag 2, a
							// finish broadcast, and a toast for newer loads only.
							prefs = context.getSharedPreferences("widgetXml", Context.MODE_PRIVATE);
							Editor editor = prefs.edit();

							if(action==0){
								editor.putInt(widgetId+"_loadingOldStatus", 2);// 这里的2表示加载到列表底部
							}else{
								editor.putInt(widgetId+"_loadingNewStatus", 2);
							}
							editor.commit();

							Intent intent = new Intent(
									"com.eltavo.freeme.information.INFORMATION_ACTION_LOAD_DATA_FINISH");
							intent.putExtra("appWidgetId", widgetId);
							intent.putExtra("action", msg.what);
							context.sendBroadcast(intent);

							if (action != 0) {// 非下拉刷新的话，需要toast提示
								showToast(
										context,
										context.getResources().getString(
												R.string.nod_data));
							}
						} else if (msgcode == 8) {

							// Result code 8 stores 8 in the direction's flag and always shows the
							// load-failed toast, for older loads as well.
							prefs = context.getSharedPreferences("widgetXml", Context.MODE_PRIVATE);

							Editor editor = prefs.edit();
							if(action==0){
								editor.putInt(widgetId+"_loadingOldStatus", 8);
							} else {
								editor.putInt(widgetId+"_loadingNewStatus", 8);
							}
							editor.commit();

							Intent intent = new Intent(
									"com.eltavo.freeme.information.INFORMATION_ACTION_LOAD_DATA_FINISH");
							intent.putExtra("appWidgetId", widgetId);
							intent.putExtra("action", msg.what);
							context.sendBroadcast(intent);

							showToast(context, context.getResources().getString(R.string.loade_data_fail));
						} else {

							// Every other result code stores 4 and shows the no-network toast;
							// since 4 is not 0, the next START is allowed.
							prefs = context.getSharedPreferences("widgetXml", Context.MODE_PRIVATE);
							Editor editor = prefs.edit();

							if(action==0){
								editor.putInt(widgetId+"_loadingOldStatus", 4);// 這里的4表示加载失败
							} else {
								editor.putInt(widgetId+"_loadingNewStatus", 4);
							}
							editor.commit();

							Intent intent = new Intent(
									"com.eltavo.freeme.information.INFORMATION_ACTION_LOAD_DATA_FINISH");
							intent.putExtra("appWidgetId", widgetId);
							intent.putExtra("action", msg.what);
							context.sendBroadcast(intent);

							showToast(context, context.getResources().getString(R.string.no_network));
						}
					};
				};

			}

			// A new task runs for every accepted START while they share one handler; the widget id
			// given here is the one the task sends back in arg2.
			new GetNewsListTask(context, handler, appWidgetId).execute(stamp,action);

		} else if (informationAction.equals("com.eltavo.freeme.information.INFORMATION_ACTION_LOAD_DATA_FINISH")) {

			handleInformationListAction(context, intent);

		} else if (informationAction	.equals("com.eltavo.freeme.information.INFORMATION_ACTION_CHECK_NEWS")) {
			// An item click whose fill-in carries a widget id only sets list code 4 and reloads
			// that list; a news activity opens only when there is no id and "id" is present.
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				setListFreshStatus(context, appWidgetId, 4);
				appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId,
						R.id.infomation_list);
				return;
			}
			long newsId = intent.getLongExtra("id", -1);

			if (newsId != -1) {
				// 启动查看新闻界面
				Intent activityIntent = new Intent(context,CheckTheNewsActivity.class);
				// NEW_TASK together with CLEAR_TASK starts the activity in a fresh task;
				// "fromsubscribe" 0 marks the news list, where the subscription path passes 1.
				activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				activityIntent.putExtra("id", newsId);
				activityIntent.putExtra("fromsubscribe", 0);
				context.startActivity(activityIntent);
			}

		} else if (informationAction	.equals("com.eltavo.freeme.information.INFORMATION_ACTION_REMOVE_NOEXIST_NEWS")) {
			
			// Every widget gets list code 7 and reloads its news list.
			int[] ids = appWidgetManager.getAppWidgetIds(getWidgetComponent(context));
			for(int i=0;i<ids.length;i++){
				setListFreshStatus(context, ids[i], 7);
				appWidgetManager.notifyAppWidgetViewDataChanged(ids[i], R.id.infomation_list);
			}

		} else if (informationAction.equals("com.eltavo.freeme.information.INFORMATION_ACTION_REFRESH_WEATHER")) {

			// Every widget gets list code 11 first; the daily timer is scheduled only once,
			// guarded by the weather-updated mark.
			int[] ids = appWidgetManager.getAppWidgetIds(getWidgetComponent(context));
			for(int i=0;i<ids.length;i++){
				setListFreshStatus(context, ids[i], 11);
				appWidgetManager.notifyAppWidgetViewDataChanged(ids[i], R.id.infomation_list);
			}
			
			if (!NewsAppUtils.isWeatherUpdated(context)) {

				long serverTime = NewsAppUtils.getServerTime(context);
				// Delay until the first run, in milliseconds: if serverTime is 1,000,000 and the
				// next update falls at 1,600,000, the first run comes after 600,000 ms (ten
				// minutes) and then every 86,400,000 ms (24 hours). Timer.schedule throws on a
				// negative delay, so nextUpdateTime must not return a time before serverTime.
				long initDelay = WeatherUtil.nextUpdateTime(serverTime).getTime() - serverTime;

				new Timer().schedule(new UpdateCheckTask(context, handler),initDelay, 86400000L);// 一天更新一次天气
				// Marked right after scheduling, so later REFRESH_WEATHER broadcasts only refresh
				// the lists and do not add another timer.
				NewsAppUtils.markWeatherUpdated(context);
				Log.i("NewsAppWidgetProvider2", "刷新 天气 ===============");
			}

		}
	}

	/*
	 * 此方法主要处理订阅相关的action
	 */
	private static void handleSubscribeAction(Context context, Intent intent) {
		// Handles the end of a subscription load and the clicks on subscription items.
		final String subscribeAction = intent.getAction();

		// Subscription load finished: clear the widget's subscribe status and redraw to hide the
		// progress bar, then reload the subscription list on every widget.
		if (subscribeAction
				.equals("com.eltavo.freeme.subscribe.SUBSCRIBE_ACTION_FRESH")) {

			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);
			int appWidgetId = intent.getIntExtra("appWidgetId",
					AppWidgetManager.INVALID_APPWIDGET_ID);

			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				setSubscribeStatus(context, appWidgetId, 0);
				updateWidget(context, appWidgetManager, appWidgetId);
			}

			int[] ids = appWidgetManager
					.getAppWidgetIds(getWidgetComponent(context));
			appWidgetManager.notifyAppWidgetViewDataChanged(ids,
					R.id.subcribe_list);

			return;
		}

		// Item clicks arrive with SUBSCRIBE_ACTION, and their fill-in intent supplies
		// "subscribe_status".
		String status = intent.getStringExtra("subscribe_status");
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		// "cancel" and "add" both flip the type's checked state: an incoming ischecked of 1 is
		// written as 0, and any other value, including the default 0, is written as 1.
		if (status.equals("cancel") || status.equals("add")) {
			Log.e("WidgetLog", "cancel");
			int id = intent.getIntExtra("id", -1);
			if (id != -1) {
				int isChecked = intent.getIntExtra("ischecked", 0);
				if (isChecked == 1) {
					isChecked = 0;
				} else {
					isChecked = 1;
				}
				ContentValues values = new ContentValues();
				try {
					values.put("_id", id);
					values.put("ischecked",isChecked);
					// The row is addressed by id appended to TYPES_URI; if the update throws, the
					// exception is printed and no list is refreshed, since the refresh sits inside
					// the same try.
					context.getContentResolver().update(
							ContentUris.withAppendedId(ProviderContract.TYPES_URI, id), values, null, null);

					int[] ids = appWidgetManager
							.getAppWidgetIds(getWidgetComponent(context));
					for (int i = 0; i < ids.length; i++) {
						appWidgetManager.notifyAppWidgetViewDataChanged(ids[i],
								R.id.subcribe_list);
						// The news list is given code 10 as well, because a change of subscription
						// affects which news it shows.
						setListFreshStatus(context, ids[i], 10);
						appWidgetManager.notifyAppWidgetViewDataChanged(ids[i],
								R.id.infomation_list);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} else if (status.equals("check")) {

			Log.e("WidgetLog", "check");

			// Opens the news with fromsubscribe 1 so the activity can tell it came from the
			// subscription list.
			long newsId = intent.getLongExtra("id", -1);

			if (newsId != -1) {
				// 启动查看新闻界面
				Intent activityIntent = new Intent(context,
						CheckTheNewsActivity.class);
				activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				activityIntent.putExtra("id", newsId);
				activityIntent.putExtra("fromsubscribe", 1);
				context.startActivity(activityIntent);

			}

		} else {
			// Any other status reloads both lists on every widget with code 10 and changes no
			// data.
			int[] ids = appWidgetManager
					.getAppWidgetIds(getWidgetComponent(context));
			for (int i = 0; i < ids.length; i++) {
				appWidgetManager.notifyAppWidgetViewDataChanged(ids[i],
						R.id.subcribe_list);
				setListFreshStatus(context, ids[i],	10);
				appWidgetManager.notifyAppWidgetViewDataChanged(ids[i],
						R.id.infomation_list);
			}

		}
	}

	/**
	 * 更新微件的外观
	 * 
	 * @param context
	 * @param appWidgetManager
	 * @param appWidgetId
	 */
	private static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		// Defaults to locate true; only a relocation result redraws with false.
		updateWidget(context, appWidgetManager, appWidgetId, true);
	}

	/**
	 * A location answer redraws with locate false, so a failed fix does not start another request
	 * at once.
	 */
	private static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, boolean locate) {
		// The whole RemoteViews is built from scratch and pushed with updateAppWidget, so any view
		// this method does not set takes its value from the layout.
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),R.layout.appwidget_provider_layout_2);

		// bind pendingintent onclick event with fresh button
		Intent intent = new Intent("com.eltavo.freeme.title.TITLE_ACTION_FRESH_LIST");
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Each pending intent uses the widget id as request code; the intents of two widgets
		// differ only in extras, which PendingIntent matching ignores, so with FLAG_CANCEL_CURRENT
		// one widget's redraw would otherwise cancel the other's buttons.
		PendingIntent freshPendingIntent = PendingIntent.getBroadcast(context,
				appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.fresh, freshPendingIntent);
		prefs = context.getSharedPreferences("widgetXml", Context.MODE_PRIVATE);
		remoteViews.setImageViewResource(R.id.fresh, R.drawable.fresh_btn);

		// bind pendingintent onclick event with location button
		Intent locationIntent = new Intent("com.eltavo.freeme.title.TITLE_ACTION_LOCATION");
		locationIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		PendingIntent locationPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, locationIntent,PendingIntent.FLAG_CANCEL_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.location_part,locationPendingIntent);
		prefs = context.getSharedPreferences("widgetXml", Context.MODE_PRIVATE);

		// Status 1 is set by the location button and cleared when the address change arrives.
		int locationStatus = prefs.getInt(appWidgetId + "_locationstatus", 0);
		if (locationStatus == 1) {// 是否处于定位中
			remoteViews.setImageViewResource(R.id.location_btn,	R.drawable.widget_location_pressed);
		} else {
			remoteViews.setImageViewResource(R.id.location_btn,	R.drawable.widget_location);
		}

		// An empty address shows the not-located text and, when locate is true and a network is
		// present, starts a location request.
		String address = NewsAppUtils.getLocationAddress(context);
		if (address.equals("")) {
			remoteViews.setTextViewText(R.id.location_address, context.getResources().getString(R.string.not_location));

			if (locate && NetworkUtil.getNetworkType(context) != -1) {
				// 有网络时重新定位
				NewsApplication.locationManager.startLocation(false);
			}

		} else {
			remoteViews.setTextViewText(R.id.location_address, address);
		}

		// bind pendingintent onclick event with tabbars

		// first tab bar
		Intent intent2 = new Intent("com.eltavo.freeme.tabbar.ACTION_INFORMATION");
		intent2.putExtra("appWidgetId", appWidgetId);
		PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context,appWidgetId, intent2, PendingIntent.FLAG_CANCEL_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.information, pendingIntent2);

		// second tab bar
		Intent secondIntent = new Intent("com.eltavo.freeme.tabbar.ACTION_NEARBY");
		secondIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,appWidgetId);
		PendingIntent secondPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, secondIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.nearby, secondPendingIntent);

		// third tab bar
		Intent thirdIntent = new Intent("com.eltavo.freeme.tabbar.ACTION_SUBSCRIBE");
		thirdIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,appWidgetId);
		PendingIntent thirdPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, thirdIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.subscribe, thirdPendingIntent);

		// four tab bar
		Intent fourthIntent = new Intent("com.eltavo.freeme.tabbar.ACTION_SETTING");
		fourthIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,appWidgetId);
		PendingIntent fourthPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, fourthIntent,PendingIntent.FLAG_CANCEL_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.setting, fourthPendingIntent);

		// set widget pending layout proxy
		remoteViews.setOnClickPendingIntent(R.id.widget_progressbar,PendingIntent.getBroadcast( context, appWidgetId, new Intent(),PendingIntent.FLAG_CANCEL_CURRENT));

		// Tab layout: 1 nearby, 2 subscriptions, 3 settings, anything else (including the unset
		// -1) news. Each case highlights its own tab, greys the other three, shows its list and
		// binds that list's adapter service and item-click template.
		switch (getTabbarStatus(context, appWidgetId)) {
		case 1: {
			// The progress bar shows while a nearby load is marked in progress.
			int status = getNearbyStatus(context, appWidgetId);
			if (status != 0) {
				remoteViews.setViewVisibility(R.id.widget_progressbar,View.VISIBLE);
			} else {
				remoteViews.setViewVisibility(R.id.widget_progressbar,View.GONE);
			}

			remoteViews.setInt(R.id.nearby_img, "setBackgroundResource",R.color.widget_bar_focus_mask_color);
			remoteViews.setInt(R.id.information_img, "setBackgroundResource",R.drawable.widget_bar_unfocus_mask);
			remoteViews.setInt(R.id.subscribe_img, "setBackgroundResource",R.drawable.widget_bar_unfocus_mask);
			remoteViews.setInt(R.id.setting_img, "setBackgroundResource",R.drawable.widget_bar_unfocus_mask);

			remoteViews.setTextColor(R.id.nearby_text,context.getResources().getColor(R.color.widget_bar_focus_text_color));
			remoteViews.setTextColor(R.id.information_text,context.getResources().getColor(R.color.widget_bar_unfocus_text_color));
			remoteViews.setTextColor(R.id.subscribe_text,context.getResources().getColor(R.color.widget_bar_unfocus_text_color));
			remoteViews.setTextColor(R.id.setting_text,context.getResources().getColor(R.color.widget_bar_unfocus_text_color));

			remoteViews.setViewVisibility(R.id.infomation_list, View.GONE);
			remoteViews.setViewVisibility(R.id.other_content, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.nearby_list, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.subcribe_list, View.GONE);
			remoteViews.setViewVisibility(R.id.setting_list, View.GONE);

			Intent serviceIntent = new Intent(context,
					ServiceNearbyRemote.class);
			serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					appWidgetId);
			// Intent equality ignores extras, so encoding the whole intent, widget id included,
			// into the data URI makes each widget's service intent distinct and gives each widget
			// its own adapter.
			serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
			remoteViews.setRemoteAdapter(R.id.nearby_list_type, serviceIntent);

			// The template carries only the action; each item's fill-in intent adds the extras
			// read in onReceive.
			Intent openIntent = new Intent();
			openIntent.setAction("com.eltavo.freeme.nearby.NEARBY_ACTION_SEARCH");
			remoteViews.setPendingIntentTemplate(R.id.nearby_list_type,
					PendingIntent.getBroadcast(context, appWidgetId, openIntent,PendingIntent.FLAG_CANCEL_CURRENT));
			
			Intent serviceIntent2 = new Intent(context,ServiceNearbyRemote_EX.class);
			serviceIntent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,appWidgetId);
			serviceIntent2.setData(Uri.parse(serviceIntent2.toUri(Intent.URI_INTENT_SCHEME)));
			remoteViews.setRemoteAdapter(R.id.nearby_list_type_ex, serviceIntent2);

			Intent openIntent2 = new Intent();
			openIntent2.setAction("com.eltavo.freeme.nearby.NEARBY_ACTION_SEARCH_EX");
			remoteViews.setPendingIntentTemplate(R.id.nearby_list_type_ex,
					PendingIntent.getBroadcast(context, appWidgetId, openIntent2,PendingIntent.FLAG_CANCEL_CURRENT));

			break;
		}
		case 2: {

			// The progress bar shows while a subscription load is marked in progress.
			int status2 = getSubscribeStatus(context, appWidgetId);
			if (status2 != 0) {
				remoteViews.setViewVisibility(R.id.widget_progressbar,
						View.VISIBLE);
			} else {
				remoteViews.setViewVisibility(R.id.widget_progressbar,
						View.GONE);
			}

			remoteViews.setInt(R.id.nearby_img, "setBackgroundResource",
					R.drawable.widget_bar_unfocus_mask);
			remoteViews.setInt(R.id.information_img, "setBackgroundResource",
					R.drawable.widget_bar_unfocus_mask);
			remoteViews.setInt(R.id.subscribe_img, "setBackgroundResource",
					R.color.widget_bar_focus_mask_color);
			remoteViews.setInt(R.id.setting_img, "setBackgroundResource",
					R.drawable.widget_bar_unfocus_mask);

			remoteViews.setTextColor(R.id.nearby_text,
					context.getResources().getColor(R.color.widget_bar_unfocus_text_color));
			remoteViews.setTextColor(R.id.information_text,
					context.getResources().getColor(R.color.widget_bar_unfocus_text_color));
			remoteViews.setTextColor(R.id.subscribe_text, context.getResources().getColor(R.color.widget_bar_focus_text_color));
			remoteViews.setTextColor(R.id.setting_text,
					context.getResources().getColor(R.color.widget_bar_unfocus_text_color));

			remoteViews.setViewVisibility(R.id.infomation_list, View.GONE);
			remoteViews.setViewVisibility(R.id.other_content, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.nearby_list, View.GONE);
			remoteViews.setViewVisibility(R.id.subcribe_list, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.setting_list, View.GONE);

			Intent serviceIntent2 = new Intent(context, ServiceSubscribeRemote.class);
			serviceIntent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,appWidgetId);
			serviceIntent2.setData(Uri.parse(serviceIntent2.toUri(Intent.URI_INTENT_SCHEME)));
			remoteViews.setRemoteAdapter(R.id.subcribe_list, serviceIntent2);

			Intent openIntent2 = new Intent();
			openIntent2.setAction("com.eltavo.freeme.subscribe.SUBSCRIBE_ACTION");
			remoteViews.setPendingIntentTemplate(R.id.subcribe_list,
					PendingIntent.getBroadcast(context, appWidgetId, openIntent2,PendingIntent.FLAG_CANCEL_CURRENT));
			break;
		}
		case 3: {

			// The settings tab has no load, so the progress bar is always hidden.
			remoteViews.setViewVisibility(R.id.widget_progressbar, View.GONE);

			remoteViews.setInt(R.id.nearby_img, "setBackgroundResource",
					R.drawable.widget_bar_unfocus_mask);
			remoteViews.setInt(R.id.information_img, "setBackgroundResource",
					R.drawable.widget_bar_unfocus_mask);
			remoteViews.setInt(R.id.subscribe_img, "setBackgroundResource",
					R.drawable.widget_bar_unfocus_mask);
			remoteViews.setInt(R.id.setting_img, "setBackgroundResource",
					R.color.widget_bar_focus_mask_color);

			remoteViews.setTextColor(R.id.nearby_text,
					context.getResources().getColor(R.color.widget_bar_unfocus_text_color));
			remoteViews.setTextColor(R.id.information_text,
					context.getResources().getColor(R.color.widget_bar_unfocus_text_color));
			remoteViews.setTextColor(R.id.subscribe_text,
					context.getResources().getColor(R.color.widget_bar_unfocus_text_color));
			remoteViews.setTextColor(R.id.setting_text,
					context.getResources().getColor(R.color.widget_bar_focus_text_color));

			remoteViews.setViewVisibility(R.id.infomation_list, View.GONE);
			remoteViews.setViewVisibility(R.id.other_content, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.nearby_list, View.GONE);
			remoteViews.setViewVisibility(R.id.subcribe_list, View.GONE);
			remoteViews.setViewVisibility(R.id.setting_list, View.VISIBLE);

			Intent serviceIntent3 = new Intent(context,	ServiceSettingRemote.class);
			serviceIntent3.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,appWidgetId);
			serviceIntent3.setData(Uri.parse(serviceIntent3	.toUri(Intent.URI_INTENT_SCHEME)));
			remoteViews.setRemoteAdapter(R.id.setting_list, serviceIntent3);

			Intent openIntent3 = new Intent();
			openIntent3.setAction("com.eltavo.freeme.setting.SETTING_ACTION");
			remoteViews	.setPendingIntentTemplate(R.id.setting_list, PendingIntent.getBroadcast(context,appWidgetId, openIntent3,PendingIntent.FLAG_CANCEL_CURRENT));
			break;
		}

		// The news tab hides other_content, the container the other three tabs use, and leaves the
		// progress bar and those lists at their layout visibility.
		default: {

			remoteViews.setInt(R.id.nearby_img, "setBackgroundResource",
					R.drawable.widget_bar_unfocus_mask);
			remoteViews.setInt(R.id.information_img, "setBackgroundResource",
					R.color.widget_bar_focus_mask_color);
			remoteViews.setInt(R.id.subscribe_img, "setBackgroundResource",
					R.drawable.widget_bar_unfocus_mask);
			remoteViews.setInt(R.id.setting_img, "setBackgroundResource",
					R.drawable.widget_bar_unfocus_mask);

			remoteViews.setTextColor(R.id.nearby_text,
					context.getResources().getColor(R.color.widget_bar_unfocus_text_color));
			remoteViews.setTextColor(R.id.information_text,
					context.getResources().getColor(R.color.widget_bar_focus_text_color));
			remoteViews.setTextColor(R.id.subscribe_text,
					context.getResources().getColor(R.color.widget_bar_unfocus_text_color));
			remoteViews.setTextColor(R.id.setting_text,
					context.getResources().getColor(R.color.widget_bar_unfocus_text_color));

			remoteViews.setViewVisibility(R.id.infomation_list, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.other_content, View.GONE);

			Intent serviceIntent4 = new Intent(context, ServiceInfomationRemote.class);
			serviceIntent4.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,appWidgetId);
			serviceIntent4.setData(Uri.parse(serviceIntent4.toUri(Intent.URI_INTENT_SCHEME)));
			remoteViews.setRemoteAdapter(R.id.infomation_list, serviceIntent4);

			Intent onClickIntent3 = new Intent();
			onClickIntent3.setAction("com.eltavo.freeme.information.INFORMATION_ACTION_CHECK_NEWS");

			// News item clicks come back as INFORMATION_ACTION_CHECK_NEWS, with extras supplied by
			// each item's fill-in intent.
			remoteViews.setPendingIntentTemplate(R.id.infomation_list,PendingIntent.getBroadcast(context, appWidgetId, onClickIntent3,PendingIntent.FLAG_CANCEL_CURRENT));
			break;
		}
		}

		// Replaces the widget's entire view set with the one built above.
		appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

	}

	/**
	 * 设置新闻列表的状态
	 * 
	 * @param context
	 * @param appWidgetId
	 * @param status
	 */
	private static void setListFreshStatus(Context context,int appWidgetId, int status) {
		final String PREFERENCES = "widgetXml";
		prefs = context.getSharedPreferences(PREFERENCES,Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		// The value is committed before the caller notifies the list, so the reload reads the new
		// code.
		editor.putInt(appWidgetId + "_listfreshstatus", status);
		editor.commit();
	}

	/**
	 * 获取新闻列表的状态
	 * 
	 * @param context
	 * @param appWidgetId
	 */
	public static int getListFreshStatus(Context context, int appWidgetId) {
		final String PREFERENCES = "widgetXml";
		prefs = context.getSharedPreferences(PREFERENCES,Context.MODE_PRIVATE);
		// Defaults to 1 when no code has been stored for the widget.
		int status = prefs.getInt(appWidgetId + "_listfreshstatus", 1);
		return status;
	}

	/**
	 * 设置新闻的最新的publish date
	 * 
	 * @param context
	 * @param appWidgetId
	 * @param stamp
	 */
	public static void setNewStamp(Context context, int appWidgetId,long stamp) {
		final String PREFERENCES = "widgetXml";
		prefs = context.getSharedPreferences(PREFERENCES,Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putLong(appWidgetId + "_newStamp", stamp);
		editor.commit();
	}

	/**
	 * 获取新闻的最新的publish date
	 * 
	 * @param context
	 * @param appWidgetId
	 */
	public static long getNewStamp(Context context, int appWidgetId) {
		final String PREFERENCES = "widgetXml";
		prefs = context.getSharedPreferences(PREFERENCES,Context.MODE_PRIVATE);
		// Defaults to 0 when no stamp has been stored; LOAD_DATA_START uses this value for
		// newer-items loads.
		long stamp = prefs.getLong(appWidgetId + "_newStamp", 0L);
		return stamp;
	}

	/**
	 * 设置定位图标的状态
	 * 
	 * @param context
	 * @param appWidgetId
	 * @param status
	 */
	private static void setLocationStatus(Context context, int appWidgetId, int status) {
		final String PREFERENCES = "widgetXml";
		prefs = context.getSharedPreferences(PREFERENCES,Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putInt(appWidgetId + "_locationstatus", status);
		editor.commit();
	}

	/**
	 * 获取tab bar的状态
	 * 
	 * @param context
	 * @param appWidgetId
	 */
	private static int getTabbarStatus(Context context, int appWidgetId) {
		final String PREFERENCES = "widgetXml";
		prefs = context.getSharedPreferences(PREFERENCES,Context.MODE_PRIVATE);
		// Defaults to -1 when no tab has been chosen; refresh and updateWidget treat it like the
		// news tab.
		int value = prefs.getInt(appWidgetId + "_tabbarstatus", -1);
		return value;
	}

	/**
	 * 设置订阅的状态
	 * 
	 * @param context
	 * @param appWidgetId
	 * @param status
	 */
	public static void setSubscribeStatus(Context context, int appWidgetId, int status) {
		final String PREFERENCES = "widgetXml";
		prefs = context.getSharedPreferences(PREFERENCES,Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		// The key spelling must stay identical in the getter and in onDeleted.
		editor.putInt(appWidgetId + "_subsrcibestatus", status);

		editor.commit();
	}

	/**
	 * 获取订阅的状态
	 * 
	 * @param context
	 * @param appWidgetId
	 */
	public static int getSubscribeStatus(Context context, int appWidgetId) {
		final String PREFERENCES = "widgetXml";
		prefs = context.getSharedPreferences(PREFERENCES,Context.MODE_PRIVATE);
		// 0 means no subscription load is in progress, which is also the default.
		int value = prefs.getInt(appWidgetId + "_subsrcibestatus", 0);
		return value;

	}

	/**
	 * 设置附近的状态
	 * 
	 * @param context
	 * @param appWidgetId
	 * @param status
	 */
	public static void setNearbyStatus(Context context, int appWidgetId, int status) {
		final String PREFERENCES = "widgetXml";
		prefs = context.getSharedPreferences(PREFERENCES,Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putInt(appWidgetId + "_nearbystatus", status);

		editor.commit();
	}

	/**
	 * 获取附近的状态
	 * 
	 * @param context
	 * @param appWidgetId
	 */
	public static int getNearbyStatus(Context context, int appWidgetId) {
		final String PREFERENCES = "widgetXml";
		prefs = context.getSharedPreferences(PREFERENCES,Context.MODE_PRIVATE);
		// 0 means no nearby load is in progress, which is also the default.
		int value = prefs.getInt(appWidgetId + "_nearbystatus", 0);
		return value;

	}

	/**
	 * 获取附近当前显示的类型
	 * 
	 * @param context
	 * @param appWidgetId
	 */
	public static int getNearbyCurrentType(Context context, int appWidgetId) {
		final String PREFERENCES = "widgetXml";
		prefs = context.getSharedPreferences(PREFERENCES,Context.MODE_PRIVATE);
		// Written by NEARBY_ACTION_SEARCH; defaults to 0 before any type is picked.
		int value = prefs.getInt(appWidgetId + "_nearbycurrenttype", 0);
		return value;

	}

	/**
	 * 重置指定微件的所有加载状态
	 * 
	 * @param context
	 * @param appWidgetId
	 */
	public static void resetLoadingStatus(Context context, int appWidgetId) {
		final String PREFERENCES = "widgetXml";
		prefs = context.getSharedPreferences(PREFERENCES,Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		// 1 is neither running (0) nor end reached (2), so the next load in either direction is
		// accepted.
		editor.putInt(appWidgetId + "_loadingOldStatus", 1);
		editor.putInt(appWidgetId + "_loadingNewStatus", 1);
		editor.commit();
	}

	/**
	 * 重置所有微件的所有加载状态
	 * 
	 * @param context
	 */
	public static void resetAllLoadingStatus(Context context) {
		final String PREFERENCES = "widgetXml";
		prefs = context.getSharedPreferences(PREFERENCES,Context.MODE_PRIVATE);
		Editor editor = prefs.edit();

		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		// Covers only the widgets of this provider that currently exist; keys of removed widgets
		// are left alone.
		int[] ids = appWidgetManager.getAppWidgetIds(getWidgetComponent(context));
		for (int i = 0; i < ids.length; i++) {
			editor.putInt(ids[i] + "_loadingOldStatus", 1);
			editor.putInt(ids[i] + "_loadingNewStatus", 1);
		}
		editor.commit();
	}

	/*
	 * 处理资讯列表加载完成后的action
	 */
	private static void handleInformationListAction(Context context, Intent intent) {
		// Turns the direction flag left by the load into a list code and reloads the affected
		// lists.
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		int appWidgetId = intent.getIntExtra("appWidgetId",AppWidgetManager.INVALID_APPWIDGET_ID);
		int action = intent.getIntExtra("action", -1);

		// If the flag was never written, 8 is used and falls into the default mapping.
		int loadingStatus = 8;

		prefs = context.getSharedPreferences("widgetXml",Context.MODE_PRIVATE);
		if (action == 0) {
			loadingStatus = prefs.getInt(appWidgetId + "_loadingOldStatus",8);
		} else {
			loadingStatus = prefs.getInt(appWidgetId + "_loadingNewStatus",8);
		}

		// An id of -1 (INVALID_APPWIDGET_ID) applies the result to every widget; the flag was read
		// from the "-1_" keys above. Mapping: flag 1 gives 1 for older and 2 for newer; flag 2
		// gives 5 and 2; anything else gives 6 and 2. For example, an older load that returned
		// nothing has flag 2 and gives code 5.
		if (appWidgetId == -1) {
			// appWidgetId 为-1 时，需要重置所有微件的列表的显示状态。

			int[] ids = appWidgetManager.getAppWidgetIds(getWidgetComponent(context));
			switch (loadingStatus) {
			case 1: {

				for(int i=0;i<ids.length;i++){
					if (action == 0) {
						setListFreshStatus(context, ids[i], 1);
					} else {
						setListFreshStatus(context, ids[i],	2);
					}
					appWidgetManager.notifyAppWidgetViewDataChanged(ids[i],	R.id.infomation_list);
					// With new data, the subscription list reloads too, not only the news list.
					appWidgetManager.notifyAppWidgetViewDataChanged(ids[i],	R.id.subcribe_list);
				}

			}
				break;
			case 2: {

				for(int i=0;i<ids.length;i++){
					if (action == 0) {
						setListFreshStatus(context, ids[i], 5);
					} else {
						setListFreshStatus(context, ids[i], 2);
					}
					appWidgetManager.notifyAppWidgetViewDataChanged(ids[i],R.id.infomation_list);
				}

			}
				break;
			default: {
				for(int i=0;i<ids.length;i++){
					if (action == 0) {
						setListFreshStatus(context, ids[i],	6);
					} else {
						setListFreshStatus(context, ids[i], 2);
					}
					appWidgetManager.notifyAppWidgetViewDataChanged(ids[i],	R.id.infomation_list);
				}

			}
				break;
			}

			// The "-1_" flags are removed once used, so the next broadcast without an id starts
			// again from the default 8.
			Editor editor = prefs.edit();

			editor.remove(appWidgetId + "_loadingOldStatus");
			editor.remove(appWidgetId + "_loadingNewStatus");

			editor.commit();

		} else {

			switch (loadingStatus) {
			case 1: {
				if (action == 0) {
					setListFreshStatus(context, appWidgetId, 1);
				} else {
					setListFreshStatus(context, appWidgetId, 2);
				}
				appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId,R.id.infomation_list);
				// New data reloads the subscription list on every widget, while only this widget's
				// news list gets the new code.
				appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(getWidgetComponent(context)),R.id.subcribe_list);
			}

				break;

			case 2: {
				if (action == 0) {
					setListFreshStatus(context, appWidgetId, 5);
				} else {
					setListFreshStatus(context, appWidgetId, 2);
				}
				appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId,R.id.infomation_list);
			}

				break;

			default: {

				if (action == 0) {
					setListFreshStatus(context, appWidgetId, 6);
					appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId,
							R.id.infomation_list);
				} else {
					setListFreshStatus(context, appWidgetId, 2);
					appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId,R.id.infomation_list);
				}

			}

				break;
			}

		}

	}

	/*
	 * 处理设置页面中item的各种操作
	 */
	private static void handleSettingAction(Context context, Intent intent) {
		// itemId comes from the settings item's fill-in intent; -1 and any id without a case do
		// nothing.
		int itemId = intent.getIntExtra("itemId", -1);
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] ids = appWidgetManager.getAppWidgetIds(getWidgetComponent(context));
		
		switch (itemId) {
		case 1:
			// Each toggle reads the current setting and stores its negation, then every widget
			// reloads its settings list so the new value shows.
			NewsAppUtils.setOnlyWifiLocation(context,!NewsAppUtils.isOnlyWifiLocation(context));
			appWidgetManager.notifyAppWidgetViewDataChanged(ids, R.id.setting_list);
			break;
		case 2:
			NewsAppUtils.setOnlyWifiLoadImage(context,!NewsAppUtils.isOnlyWifiLoadImage(context));
			appWidgetManager.notifyAppWidgetViewDataChanged(ids, R.id.setting_list);
			break;

		case 3:
			NewsAppUtils.setOnlyWifiLoadData(context,!NewsAppUtils.isOnlyWifiLoadData(context));
			appWidgetManager.notifyAppWidgetViewDataChanged(ids, R.id.setting_list);
			break;

		case 5:
			// Turning pictures on or off also gives every news list code 9 and reloads it.
			NewsAppUtils.setShowPicture(context,!NewsAppUtils.isShowPicture(context));

			for(int i=0;i<ids.length;i++){
				setListFreshStatus(context, ids[i], 9);
				appWidgetManager.notifyAppWidgetViewDataChanged(ids[i], R.id.infomation_list);
			}

			appWidgetManager.notifyAppWidgetViewDataChanged(ids, R.id.setting_list);
			break;

		case 6:
			Intent fontConfigIntent = new Intent();
			fontConfigIntent.setClass(context, FontSettingDialog.class);
			fontConfigIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(fontConfigIntent);
			break;

		case 7:

			// Clears stored news and refreshes thumbnails before the lists reload with code 3, so
			// they read the emptied data.
			NewsDatabase.clearNews(context);
			NewsCache.refreshNewsThumbnails(context);

			for(int i=0;i<ids.length;i++){
				setListFreshStatus(context, ids[i], 3);
				appWidgetManager.notifyAppWidgetViewDataChanged(ids[i], R.id.infomation_list);
				appWidgetManager.notifyAppWidgetViewDataChanged(ids[i], R.id.subcribe_list);
			}
			
			showToast(context, context.getResources().getString(R.string.clear_cashe));
			break;

		case 9:
			Intent shareIntent = new Intent();
			// The share dialog gets type 4, a value, a title and a blank summary, along with the
			// image bytes added below.
			shareIntent.putExtra("type", 4);
			shareIntent	.putExtra("value", "http://download.example/app?id=TYD000");
			shareIntent.putExtra("title",context.getString(R.string.recommend_freeme));
			shareIntent.putExtra("summary", " ");

			Bitmap thumb = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.logo_wx);

			if (thumb != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument 100 has no effect on the bytes.
				thumb.compress(Bitmap.CompressFormat.PNG, 100, baos);
				shareIntent.putExtra("image", baos.toByteArray());
			} else {
				// If the logo cannot be decoded, an empty array is sent, so the "image" extra is
				// always present.
				shareIntent.putExtra("image", new byte[0]);
			}

			shareIntent.setClass(context, ShareDialog.class);
			shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(shareIntent);
			break;

		case 10:
			// The update check runs only when a network is available; otherwise only a toast is
			// shown.
			if (DownloadUtils.isNetworkAvailable(context)) {
				UpdateSelfReceiver.checkForUpdate(context);
				UpdateManager.notified = true;
			} else {
				showToast(
						context,
						context.getResources().getString(R.string.no_network));
			}
			break;

		case 11:

			Intent activityIntent = new Intent();
			activityIntent.setClass(context, AboutActivity.class);
			activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(activityIntent);
			break;

		case 13:
			// Same toggle pattern as the other settings: store the negation, then reload every
			// settings list.
			NewsAppUtils.setAutoLoadNewsList(context,!NewsAppUtils.isAutoLoadNewsList(context));
			appWidgetManager.notifyAppWidgetViewDataChanged(ids, R.id.setting_list);
			break;

		case 14:
			// Feedback only shows a toast.
			showToast(
					context,
					context.getResources().getString(
							R.string.suggestion_feedback));
			break;

		}

	}

	/*
	 * 获取widget组件的ComponentName
	 */
	private static ComponentName getWidgetComponent(Context context) {
		// Names this provider, so getAppWidgetIds returns only its widgets and not those of other
		// providers in the app.
		return new ComponentName(context, NewsAppWidgetProvider2.class);
	}

	/**
	 * Toast Text.
	 * 
	 * @param context
	 * @param text
	 */
	public static void showToast(Context context, CharSequence text) {
		// Long, centred toast; it must be called on a thread with a Looper, which is the main
		// thread for every call here.
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
