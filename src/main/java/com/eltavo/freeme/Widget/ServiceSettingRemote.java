/*
 * Supplies the rows of a settings list shown in an app widget. The service reads the widget id
 * from the binding intent and returns a factory, whose onCreate takes the title and icon arrays
 * from SettingsMenu. getCount and getViewAt then index both arrays by position, so menuIcons needs
 * at least as many entries as menuTitles. Positions 0, 4, 8 and 12 become spacer rows. Every other
 * row gets a background chosen from its neighbours' icons, a right-hand control chosen by
 * position, and a click fill-in intent carrying the position and widget id. Preference values are
 * read from NewsAppUtils each time a row is built, so a rebuilt list shows the current settings.
 */
package com.eltavo.freeme.Widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.eltavo.freeme.R;
import com.eltavo.freeme.common.NewsAppUtils;
import com.eltavo.freeme.common.SettingsMenu;

public class ServiceSettingRemote extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // A missing extra yields INVALID_APPWIDGET_ID; only a negative value returns no factory,
        // and any other id is passed on.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        if (appWidgetId < 0) {
            return null;
        }

        // The factory gets the application context rather than the service, so it does not hold a
        // reference to the service instance.
        return new SettingRemoteViewFactory(this.getApplicationContext(), appWidgetId);
    }

    /**
     * This is the factory that will provide data to the collection widget.
     */
    final class SettingRemoteViewFactory implements RemoteViewsService.RemoteViewsFactory {
        /**
         * Widget id copied into every row's click intent so the click handler knows which widget
         * was tapped.
         */
        private int appWidgetId;
        private Context context;
        /**
         * Stay null until onCreate assigns them; getCount and getViewAt read them.
         */
        private String[] menuTitles;
        private int[] menuIcons;

        public SettingRemoteViewFactory(Context context, int appWidgetId){
            Log.e("NewsRemoteViewsService","ListRemoteViewFactory");
            this.context = context;
            this.appWidgetId = appWidgetId;
        }

        @Override
        public void onCreate() {
            // Array references are assigned, not copied, so the factory reads whatever
            // SettingsMenu holds in these arrays.
            menuTitles = SettingsMenu.menuTitles;
            menuIcons = SettingsMenu.menuIcons;
        }

        @Override
        public void onDestroy() {

        }

        @Override
        public int getCount() {
            // The title array sets the row count, and getViewAt also reads menuIcons at the same
            // positions.
            return menuTitles.length;
        }

        /**
         * Similar to getView of Adapter where instead of View, RemoteViews is returned.
         */
        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews view;

            // Spacer rows return before any click intent is set, so tapping them does nothing.
            if(position==4
                    || position == 8
                    || position==12){
                view = new RemoteViews(context.getPackageName(),
                        R.layout.layout_remote_item_empty);
                return view;
            }
            // Position 0 uses the smaller spacer layout at the top of the list.
            if(position==0){
                view = new RemoteViews(context.getPackageName(),
                        R.layout.layout_remote_item_small_empty);
                return view;
            }
            view = new RemoteViews(context.getPackageName(),
                    R.layout.layout_setting_remote_item_set);

            // A neighbour counts as absent when it lies outside the array or its icon entry is 0.
            // Zero icon entries therefore split the rows into groups.
            int preIcon =0;
            int nextIcon=0;
            if((position-1)>=0)
                preIcon =menuIcons[position-1];
            if((position+1)<menuIcons.length)
                nextIcon =menuIcons[position+1];

            //修改背景
            if (preIcon == 0 && nextIcon == 0) {
                // Worked example: if menuIcons[4] and menuIcons[8] are 0 and entries 5 to 7 are
                // non-zero, row 5 gets the top background, row 6 the center and row 7 the bottom;
                // a row with zero entries on both sides gets this single background.
                view.setInt(R.id.setting_item, "setBackgroundResource", R.drawable.widget_setting_item_sigle);
            } else if (preIcon == 0 && nextIcon > 0) {
                view.setInt(R.id.setting_item, "setBackgroundResource", R.drawable.widget_setting_item_top);
            } else if (preIcon > 0 && nextIcon == 0) {
                view.setInt(R.id.setting_item, "setBackgroundResource", R.drawable.widget_setting_item_bottom);
            } else {
                view.setInt(R.id.setting_item, "setBackgroundResource", R.drawable.widget_setting_item_center);
            }
            //修改右侧UI
            boolean isChecked = false;
            if (position == 3 || position == 2 || position == 1 ||  position == 13 || position == 5) {
                switch (position) {
                    case 5:
                        // Row 5 is inverted: its check mark is on when pictures are not shown.
                        isChecked = !NewsAppUtils.isShowPicture(context);
                        break;
                    case 3:
                        isChecked = NewsAppUtils.isOnlyWifiLoadData(context);
                        break;
                    case 2:
                        isChecked = NewsAppUtils.isOnlyWifiLoadImage(context);
                        break;
                    case 1:
                        isChecked = NewsAppUtils.isOnlyWifiLocation(context);
                        break;
                    case 13:
                        isChecked = NewsAppUtils.isAutoLoadNewsList(context);
                        break;
                }
                // Check rows show the right area with only the icon, hiding the status text.
                view.setViewVisibility(R.id.setting_item_right, View.VISIBLE);
                view.setViewVisibility(R.id.setting_item_right_text, View.GONE);
                if (isChecked) {
                    view.setImageViewResource(R.id.setting_item_right_icon, R.drawable.noraml_check_on);
                } else {
                    view.setImageViewResource(R.id.setting_item_right_icon, R.drawable.noraml_check_off);
                }
            } else if (position == 6) {
                // The stored status is used directly as an index into the status_text array, so it
                // must lie within that array's bounds.
                int status = NewsAppUtils.getNewsTextStatus(context);
                String texts[] = context.getResources().getStringArray(R.array.status_text);
                view.setViewVisibility(R.id.setting_item_right, View.VISIBLE);
                view.setViewVisibility(R.id.setting_item_right_text, View.VISIBLE);
                view.setTextViewText(R.id.setting_item_right_text, texts[status]);
                view.setImageViewResource(R.id.setting_item_right_icon, R.drawable.icon_arrow_bottom);
            } else {
                if (position == 7) {
                    // Row 7 hides the whole right area and leaves the text's visibility as the
                    // layout has it.
                    view.setViewVisibility(R.id.setting_item_right, View.GONE);
                } else {
                    // Visibility is set explicitly on every row, here as in the branches above, so
                    // that no row keeps row 7's hidden right area or another row's hidden text when
                    // the host reuses a view with the same layout.
                    view.setViewVisibility(R.id.setting_item_right, View.VISIBLE);
                    view.setViewVisibility(R.id.setting_item_right_text, View.GONE);
                    // Rows without a setting value show a right arrow.
                    view.setImageViewResource(R.id.setting_item_right_icon, R.drawable.icon_arrow_right);
                }

            }

            //修改left UI setting_item_icon
            view.setImageViewResource(R.id.setting_item_icon, menuIcons[position]);
            // Left icon and title come from the same position in both arrays that getCount is
            // based on.
            view.setTextViewText(R.id.setting_item_text, menuTitles[position]);
            //修改点击事件
            Intent fillInIntent = new Intent();
            // The click reports the row position, so the handler must map positions to settings in
            // the same order as getViewAt.
            fillInIntent.putExtra("itemId", position);
            fillInIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

            // A fill-in intent only fires when the collection view has a pending intent template
            // to merge it into.
            view.setOnClickFillInIntent(R.id.setting_item, fillInIntent);
            return view;
        }

        /**
         * This allows for the use of a custom loading view which appears between the time that
         * getViewAt(int) is called and returns.
         *
         * @return The RemoteViews representing the desired loading view.
         */
        @Override
        public RemoteViews getLoadingView() {
            // The loading placeholder reuses the empty spacer layout.
            RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.layout_remote_item_empty);
            return view;
        }

        @Override
        public void onDataSetChanged() {
            // Only logs; the arrays are not reloaded here, but check states still update because
            // getViewAt reads the preferences on every call.
            Log.i("NewsRemoteViewsService", "onDataSetChanged==================");
        }

        /**
         * Return the number of types of views that will be returned by this factory.
         */
        @Override
        public int getViewTypeCount() {
            // Matches the three layouts getViewAt inflates: spacer, small spacer and setting row.
            return 3;
        }

        @Override
        public long getItemId(int position) {
            // Row ids equal positions; with hasStableIds true, the host keys views by position.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

    }


}
