/*
 * Fills a widget list with news categories, each showing a subscribe or cancel button and the
 * category's latest article. The list holds two positions per category: odd positions are category
 * rows read at position/2, and even positions are spacers. onDataSetChanged reloads the categories
 * from NewsCache and fills in missing article titles and thumbnails from the local news database.
 * When this widget's subscribe status is 1, a background thread first refreshes the category list
 * from the server and may call the network loaders. That thread writes its results only to the
 * types provider, then broadcasts a refresh action, and the status is set to 2 as soon as the
 * thread starts. getViewAt reads the items field that onDataSetChanged assigns, and empty
 * thumbnail arrays written there make it fall back to a default image.
 */
package com.eltavo.freeme.Widget;

import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.eltavo.freeme.R;
import com.eltavo.freeme.ImageLoader;
import com.eltavo.freeme.SelfServiceLoader;
import com.eltavo.freeme.TencentNewsLoader;
import com.eltavo.freeme.common.HttpUtil;
import com.eltavo.freeme.common.NewsAppUtils;
import com.eltavo.freeme.common.ProviderContract;
import com.eltavo.freeme.information.news.ArticleInfo;
import com.eltavo.freeme.information.news.NewsDatabase;
import com.eltavo.freeme.news.cache.NewsCache;
import com.eltavo.freeme.news.cache.NewsCategory;
import com.eltavo.freeme.stamp.StampInfo;
import com.eltavo.freeme.stamp.StampDao;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceSubscribeRemote extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Only a negative id returns no factory; the default for a missing extra is passed on like
        // any other value.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID);
        if (appWidgetId < 0) {
            return null;
        }
        return new SubscribeRemoteViewFactory(this.getApplicationContext(), appWidgetId);
    }
    
    /**
     * This is the factory that will provide data to the collection widget.
     */
    final class SubscribeRemoteViewFactory implements RemoteViewsService.RemoteViewsFactory {
        private int appWidgetId;
        private Context context;
        /**
         * Null until onDataSetChanged assigns it, and both getCount and getViewAt dereference it.
         */
        private List<NewsCategory> items;
        
        public SubscribeRemoteViewFactory(Context context, int appWidgetId) {
            this.context = context;
            this.appWidgetId = appWidgetId;
        }
        
        @Override
        public void onCreate() {
        }
        
        @Override
        public void onDestroy() {
        }
        
        @Override
        public int getCount() {
            // Worked example: 3 categories give 6 positions. Position 0 is the small spacer, 1, 3
            // and 5 show categories 0, 1 and 2, and 2 and 4 are spacers.
            return items.size() * 2;
        }
        
        /**
         * Similar to getView of Adapter where instead of View, RemoteViews is
         * returned.
         */
        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews view;
            if(position==0){
                view = new RemoteViews(context.getPackageName(),
                        R.layout.layout_remote_item_small_empty);
                return view;
            }
            else if(position%2==0){ 
                // Even positions above 0 are spacer rows with no click intent.
                view = new RemoteViews(context.getPackageName(),
                        R.layout.layout_remote_item_empty);
                return view;
            }
            view = new RemoteViews(context.getPackageName(),
                    R.layout.layout_subscribe_remote_item);

            // Integer division maps odd positions to categories: 1 to 0, 3 to 1, 2n-1 to n-1.
            NewsCategory item=items.get(position/2);
            view.setTextViewText(R.id.type_name, item.getName());
                // A checked value of 1 shows the cancel style, and its click carries "cancel" with
                // ischecked 1. Any other value shows the subscribe style and carries "add" with
                // ischecked 0. Both put the category id under "id".
                if(item.getChecked()==1){
                    view.setInt(R.id.subsrcibe, "setBackgroundResource", R.drawable.cancel_subscribe);
                    view.setTextColor(R.id.subsrcibe, context.getResources().getColor(R.color.widget_subscribe_button_cancel_text_color));
                    view.setTextViewText(R.id.subsrcibe, context.getResources().getString(R.string.cancel));
                    
                    Intent fillInIntent = new Intent();
                    fillInIntent.putExtra("subscribe_status", "cancel");
                    fillInIntent.putExtra("id", item.getId()); 
                    fillInIntent.putExtra("ischecked", 1);
                    // The button has its own fill-in intent, separate from the content area's, so
                    // one row has two click targets with different extras.
                    view.setOnClickFillInIntent(R.id.subsrcibe, fillInIntent);
                }else{
                    view.setInt(R.id.subsrcibe, "setBackgroundResource", R.drawable.subscribe);
                    view.setTextColor(R.id.subsrcibe, context.getResources().getColor(R.color.widget_subscribe_button_add_text_color));
                    view.setTextViewText(R.id.subsrcibe, context.getResources().getString(R.string.subscribe));
                    
                    Intent fillInIntent = new Intent();
                    fillInIntent.putExtra("subscribe_status", "add");
                    fillInIntent.putExtra("id", item.getId()); 
                    fillInIntent.putExtra("ischecked", 0);
                    view.setOnClickFillInIntent(R.id.subsrcibe, fillInIntent);
                }
            // An empty news title means there is no article yet. The row then gets a placeholder
            // title, the default thumbnail, the "just now" text and click id -1. getNewsTitle must
            // not return null here.
            if(item.getNewsTitle().equals("")){
                view.setTextViewText(R.id.title, "没有数据");
                // Builds the default thumbnail: the resource is decoded, passed through
                // makeThumbnail, compressed to PNG, and decoded again into the bitmap given to the
                // view.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                Bitmap bitmap=BitmapFactory.decodeResource(context.getResources(), R.drawable.nearby_default);
                bitmap=ImageLoader.makeThumbnail(context, bitmap);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                byte[] buf=out.toByteArray();                       
                Bitmap img=BitmapFactory.decodeByteArray(buf, 0,buf.length);              
                view.setImageViewBitmap(R.id.thumb,img);
               
                view.setTextViewText(R.id.time, "刚刚");
                
                Intent fillInIntent = new Intent();
                fillInIntent.putExtra("subscribe_status", "check");
                // The id is put as a long (-1L), so the "check" handler has to read this extra as
                // a long.
                fillInIntent.putExtra("id", -1L);
                view.setOnClickFillInIntent(R.id.content, fillInIntent);
            }else{
                view.setTextViewText(R.id.title, item.getNewsTitle());              
                Bitmap img=null; 
                byte[] thumb=item.getThumb();
                // A null or zero-length stored thumbnail falls back to the same default image as
                // the no-article case.
                if(thumb==null||thumb.length==0){
                  ByteArrayOutputStream out = new ByteArrayOutputStream();
                  Bitmap bitmap=BitmapFactory.decodeResource(context.getResources(), R.drawable.nearby_default);
                  bitmap=ImageLoader.makeThumbnail(context, bitmap);
                  bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                  byte[] buf=out.toByteArray();                       
                  img=BitmapFactory.decodeByteArray(buf, 0,buf.length);
                }else{                  
                  img=BitmapFactory.decodeByteArray(thumb, 0,thumb.length);              
                }
                view.setImageViewBitmap(R.id.thumb,img);
                
                // Age in seconds: getUpdateTime has to hold epoch seconds, since the current time
                // is divided down from milliseconds.
                long diff =System.currentTimeMillis()/1000 - item.getUpdateTime();
                int minute=(int) diff/60;
                int hour =minute/60;
                int days =hour/24;
                // Worked example: diff 5400 gives minute 90, hour 1, days 0, so the text is
                // "1小时前"; diff 30 gives minute 0 and "刚刚"; diff 200000 gives days 2 and "2天前". A
                // future update time gives a negative diff and ends up in one of the "刚刚" branches
                // at every level.
                if(days==0){
                  if(hour==0){
                    if(minute>0){
                        view.setTextViewText(R.id.time, minute+"分钟前");
                    } else {
                        view.setTextViewText(R.id.time, "刚刚");
                    }                            
                  } else{
                      if(hour<0){
                          view.setTextViewText(R.id.time, "刚刚");
                      } else {
                        view.setTextViewText(R.id.time, hour+"小时前");
                      }
                  }
                } else{
                    if(days<0){
                        view.setTextViewText(R.id.time, "刚刚");
                    } else {
                       view.setTextViewText(R.id.time, days+"天前");
                    }
                    
                }
                
                // For a filled row, the click id is the id of the category's latest article.
                Intent fillInIntent = new Intent();
                fillInIntent.putExtra("subscribe_status", "check");
                fillInIntent.putExtra("id", items.get(position/2).getNewsId()); 
                view.setOnClickFillInIntent(R.id.content, fillInIntent);                
            }
            
            return view;
        }
        
        /**
         * This allows for the use of a custom loading view which appears between the
         * time that getViewAt(int) is called and returns.
         * 
         * @return The RemoteViews representing the desired loading view.
         */
        @Override
        public RemoteViews getLoadingView() {
            // The loading placeholder reuses the spacer layout.
            RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.layout_remote_item_empty);
            return view;
        }
        
        @Override
        public void onDataSetChanged() {
           // The per-widget status decides between the background network refresh (status 1) and
           // the local fill only.
           int status=NewsAppWidgetProvider2.getSubscribeStatus(context, appWidgetId);
           // The list is reloaded from NewsCache on every data change, so button states follow the
           // latest stored checked values.
           items = NewsCache.loadHiddenCategories(context);
           final int size=items.size();
           if(status==1)  {
               Thread th = new Thread () {
                   @Override
                   public void run() {
                       try {
                           // The locally cached category version is sent as cver, so the server
                           // can compare it with its own version.
                           String urlString = NewsAppUtils.categoryListUrl + "&cver=" + NewsCache.getTypesVersion(context);

                           String res = HttpUtil.downloadText(urlString);
                           if (!TextUtils.isEmpty(res)) {
                               JSONObject json = new JSONObject(res);
                               // A result of 0 is treated as success: the server version sver is
                               // stored and the returned data array replaces the saved categories.
                               if (json.getInt("result") == 0) {
                                   NewsCache.setTypesVersion(context, json.getInt("sver"));
                                   JSONArray array = json.getJSONArray("data");
                                   NewsCache.saveCategories(context, array);
                               }
                           }
                           
                           // The list is reloaded after the save and shadows the field, so this
                           // thread writes only to the provider and leaves the factory's items
                           // unchanged.
                           List<NewsCategory> items = NewsCache.loadHiddenCategories(context);
                           final int size=items.size();
                           for(int i=0;i<size;i++){
                             int id=items.get(i).getId();
                             String newsTitle=items.get(i).getNewsTitle();
                             // A null or empty news title first tries the last stored article. The
                             // network loaders are used only when no article exists.
                             if(newsTitle==null||newsTitle.equals("")){
                               ArticleInfo article = NewsDatabase.getLatestNewsByCategory(context, id);
                               if (article != null) {
                                   ContentValues values=new ContentValues();                               
                                   values.put("news_title", article.getTitle());
                                   values.put("news_id", article.getId());
                                   values.put("news_stamp", article.getStamp());                               
                                   
                                   // The image file path is the external storage directory, then
                                   // imageCachePath, then the article's image name.
                                   String path=NewsAppUtils.imageCachePath+article.getImageName();
                                   path=NewsAppUtils.getExternalStorageDir()+path;
                                   File f = new File(path);
                                   ByteArrayOutputStream  out = new ByteArrayOutputStream();
                                   // A missing file, or a null result from makeThumbnail, stores
                                   // an empty byte array, which getViewAt treats as no thumbnail.
                                   if(f.exists()){
                                       Bitmap bitmap=BitmapFactory.decodeFile(path);
                                       bitmap=ImageLoader.makeThumbnail(context, bitmap);
                                       if(bitmap!=null){
                                           bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                           values.put("news_thumb", out.toByteArray());
                                       }else{
                                           values.put("news_thumb", new byte[0]);
                                       }                                       
                                   } else {
                                       values.put("news_thumb", new byte[0]);
                                   }
                                   // Writes title, article id, stamp and thumbnail into the
                                   // category's row, addressed by appending the category id to
                                   // TYPES_URI.
                                   context.getContentResolver().update(ContentUris.withAppendedId(ProviderContract.TYPES_URI, id),values,null,null);                                   
                               } 
                               else {
                                   SelfServiceLoader selfService =new SelfServiceLoader(context);
                                   // A return value of 1 is taken as success; anything else tries
                                   // the stamp-based loader. Either way the article is read again.
                                   int ret=selfService.loadServiceNews(0, NewsAppUtils.currentTimeSeconds(), id, NewsAppUtils.collectionOneUrl);
                                   if (ret==1) {
                                       article = NewsDatabase.getLatestNewsByCategory(context, id);
                                       if (article != null) {
                                           NewsCache.saveNewsArticle(context, id, article);
                                       }
                                   } else {
                                    // The fallback loader receives the stamps returned by
                                    // StampDao.getActiveStamps together with the category id.
                                    ArrayList<StampInfo> categoryStamps = StampDao.getActiveStamps(context);
                                    TencentNewsLoader tencentNewsLoader = new TencentNewsLoader(context);
                                    tencentNewsLoader.loadNewsForCategory(
                                            1, 0, NewsAppUtils.currentTimeSeconds(), id, categoryStamps);
                                    article = NewsDatabase.getLatestNewsByCategory(context, id);
                                    NewsCache.saveNewsArticle(context, id, article);
                                   }
                               }
                             } else {
                               if(items.get(i).getThumb()==null||items.get(i).getThumb().length==0){
                                 // For items that already have a news title, the thumbnail file is
                                 // the picture of the stored article that the news id names.
                                 ArticleInfo stored=NewsDatabase.getNewsById(context, items.get(i).getNewsId());
                                 // With no stored article, the image name is empty and the path is
                                 // only the two directory prefixes.
                                 String path=stored==null?"":stored.getImageName();
                                 path=NewsAppUtils.imageCachePath+path;
                                 path=NewsAppUtils.getExternalStorageDir()+path;
                                 File f = new File(path);
                                 ByteArrayOutputStream  out = new ByteArrayOutputStream();
                                 ContentValues values=new ContentValues();
                                 if(f.exists()){
                                     Bitmap bitmap=BitmapFactory.decodeFile(path);
                                     bitmap=ImageLoader.makeThumbnail(context, bitmap);  
                                     if(bitmap!=null){
                                         bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                         values.put("news_thumb", out.toByteArray());
                                     } else {
                                         values.put("news_thumb", new byte[0]);
                                     }
                                 }else{
                                     values.put("news_thumb", new byte[0]);
                                 }
                                 context.getContentResolver().update(ContentUris.withAppendedId(ProviderContract.TYPES_URI, id),values,null,null);                                      
                               }
                             }
                             
                           }
                       }catch (Exception e) {
                           e.printStackTrace();
                       } finally {
                           //refresh
                           Intent intent = new Intent();
                           intent.setAction("com.eltavo.freeme.subscribe.SUBSCRIBE_ACTION_FRESH");
                           intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                           context.sendBroadcast(intent);
                       }
                   }             
               }; 
               th.start();        
               // Set right after start, before the thread finishes, so the next data change takes
               // the local branch unless the status is set back to 1.
               NewsAppWidgetProvider2.setSubscribeStatus(context, appWidgetId, 2); 
           } else {
               // Local path: no network access. Both the provider and the in-memory items are
               // updated, so the rows built right after this call already show the filled data.
               for(int i=0;i<size;i++){
                   int id=items.get(i).getId();
                   String newsTitle=items.get(i).getNewsTitle();
                   if(newsTitle==null||newsTitle.equals("")){
                       ArticleInfo article=NewsDatabase.getLatestNewsByCategory(context, id);
                       if(article!=null){
                           ContentValues values=new ContentValues();                               
                           values.put("news_title", article.getTitle());
                           items.get(i).setNewsTitle(article.getTitle());
                           values.put("news_id", article.getId());
                           items.get(i).setNewsId(article.getId());
                           values.put("news_stamp", article.getStamp());
                           // The article stamp becomes the update time that getViewAt turns into
                           // the elapsed-time text, so it must be in seconds.
                           items.get(i).setUpdateTime(article.getStamp());
                           
                           String path=article.getImageName();
                           path=NewsAppUtils.imageCachePath+path;
                           path=NewsAppUtils.getExternalStorageDir()+path;
                           File f = new File(path);
                           ByteArrayOutputStream  out = new ByteArrayOutputStream();
                           if(f.exists()){
                               Bitmap bitmap=BitmapFactory.decodeFile(path);
                               bitmap=ImageLoader.makeThumbnail(context, bitmap);  
                               if(bitmap!=null){
                                   bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                   values.put("news_thumb", out.toByteArray()); 
                                   // out.toByteArray is called twice and yields two arrays holding
                                   // the same PNG bytes, one for the provider and one for the
                                   // item.
                                   items.get(i).setThumb(out.toByteArray());
                               } else{
                                   values.put("news_thumb", new byte[0]); 
                                   items.get(i).setThumb(new byte[0]);    
                               }
                           }else{
                               values.put("news_thumb", new byte[0]); 
                               items.get(i).setThumb(new byte[0]);  
                           }
                           // The article's id goes into the item's news id, which the row's click
                           // carries, while the update targets the category's own row.
                           context.getContentResolver().update(ContentUris.withAppendedId(ProviderContract.TYPES_URI, id),values,null,null); 
                       }                       
                   } else{
                       // A titled item is only touched when its thumbnail is null or empty; titled
                       // items that already have a thumbnail are left as loaded.
                       if(items.get(i).getThumb()==null||items.get(i).getThumb().length==0){
                           ArticleInfo stored=NewsDatabase.getNewsById(context, items.get(i).getNewsId());
                           String path=stored==null?"":stored.getImageName();
                           path=NewsAppUtils.imageCachePath+path;
                           path=NewsAppUtils.getExternalStorageDir()+path;
                           File f = new File(path);
                           ByteArrayOutputStream  out = new ByteArrayOutputStream();
                           ContentValues values=new ContentValues();
                           if(f.exists()){
                               Bitmap bitmap=BitmapFactory.decodeFile(path);
                               bitmap=ImageLoader.makeThumbnail(context, bitmap);  
                               if(bitmap!=null){
                                   bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                   values.put("news_thumb", out.toByteArray());   
                                   items.get(i).setThumb(out.toByteArray());
                               } else{
                                   values.put("news_thumb", new byte[0]);   
                                   items.get(i).setThumb(new byte[0]);   
                               }                             
                           }else{
                               values.put("news_thumb", new byte[0]); 
                               items.get(i).setThumb(new byte[0]);  
                           }
                           // An empty byte array is still written when no image is found, so a
                           // later pass repeats this lookup because the thumbnail is still empty.
                           context.getContentResolver().update(ContentUris.withAppendedId(ProviderContract.TYPES_URI, id),values,null,null); 
                       }
                   }
               }
           } 
        }
        
        /**
         * Return the number of types of views that will be returned by this factory.
         */
        @Override
        public int getViewTypeCount() {
            // Matches the three layouts getViewAt inflates: small spacer, spacer and category row.
            return 3;
        }
        
        @Override
        public long getItemId(int position) {
            // Row ids equal positions, so after a reload the same id can refer to a different
            // category.
            return position;
        }
        
        @Override
        public boolean hasStableIds() {
            return true;
        }
        
    }
    
}
