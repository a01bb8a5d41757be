package com.eltavo.freeme;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;


import com.eltavo.freeme.common.ProviderContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    private int count(Context context, android.net.Uri uri, String where) {
        Cursor c = context.getContentResolver().query(uri, null, where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void providerCreatesAndSeedsItsTables() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(6, count(context, ProviderContract.TYPES_URI, null));
        assertEquals(1, count(context, ProviderContract.TYPES_URI, "ischecked == 1"));
        assertEquals(2, count(context, ProviderContract.SOURCE_URI, null));
        assertEquals(5, count(context, ProviderContract.SOURCE_INF_ADDRESS_URI, "status == 1"));
        assertEquals(0, count(context, ProviderContract.NEWS_URI, null));
        // search is seeded from R.array.predefined_nearby_default, a row per triple, with the logo
        // of the named drawable
        String[] items = context.getResources().getStringArray(R.array.predefined_nearby_default);
        assertEquals(items.length / 3, count(context, ProviderContract.SEARCH_URI, null));
        assertEquals(1, count(context, ProviderContract.SEARCH_URI, "name = '美食' AND logo IS NOT NULL"));
        assertEquals(1, count(context, ProviderContract.SEARCH_URI, "name = '银行' AND logo IS NULL"));
    }
}
