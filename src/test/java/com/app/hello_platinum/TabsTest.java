/*
 * Checks how the tabs use the phone's contacts and call log. Tapping an entry cleans the number
 * and switches to the dialpad, a search intent narrows the contact list, and selecting the
 * call-log tab queries again. PhoneData is registered under both the contacts and the call-log
 * authority, and each instance creates its own in-memory database seeded with two contacts and one
 * call. tabs builds MainActivity with the given intent and returns its TabFragment after idling.
 */
package com.app.hello_platinum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    /** The phone's contacts and call log, as the host gives them. */
    public static class PhoneData extends ContentProvider {
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database that exists only as long as the provider.
            db = SQLiteDatabase.create(null);
            // data holds contacts, with display_name as the name and data1 as the number; calls
            // holds number, name and date.
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, display_name TEXT, data1 TEXT)");
            db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, date INTEGER)");
            db.execSQL("INSERT INTO data VALUES (1, 'Alice', '+1 (555) 010-2030'), (2, 'Bob', '*123#')");
            db.execSQL("INSERT INTO calls VALUES (1, '5550001', 'Carol', 1)");
            return true;
        }

        /**
         * Queries to the call_log authority use calls and every other authority uses data, so the
         * URI path plays no part.
         */
        private String table(Uri uri) {
            return "call_log".equals(uri.getAuthority()) ? "calls" : "data";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Selection, arguments and sort pass straight through; no grouping is applied.
            return db.query(table(uri), projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The given URI is returned unchanged. delete and update change nothing and report
            // zero rows.
            db.insert(table(uri), null, values);
            return uri;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        Host.start("127.0.0.1");
        Robolectric.buildContentProvider(PhoneData.class).create("com.android.contacts");
        Robolectric.buildContentProvider(PhoneData.class).create("call_log");
    }

    private TabFragment tabs(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (TabFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void tap(ListFragment list, int position) {
        ListView view = list.getListView();
        view.performItemClick(view, position, position);
    }

    @Test
    public void tappedNumbersGoCleanedToDialpad() {
        // The IVR preference is set to the same code as Bob's number, and that entry must reach
        // the dialpad unchanged, star and hash included.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pref_key_ivr", "*123#").commit();
        TabFragment tabs = tabs(new Intent());
        Dialpad dialpad = (Dialpad) tabs.registeredFragments.get(1);
        TabFragment.viewPager.setCurrentItem(2);
        // Tapping Alice on the contacts tab (index 2) switches the pager to the dialpad at index 1
        // and strips the non-digits, so "+1 (555) 010-2030" becomes "15550102030".
        tap((ListFragment) tabs.registeredFragments.get(2), 0);
        assertEquals(1, TabFragment.viewPager.getCurrentItem());
        assertEquals("15550102030", dialpad.digits.getText().toString());
        tap((ListFragment) tabs.registeredFragments.get(2), 1);
        assertEquals("*123#", dialpad.digits.getText().toString());
        // The call-log tab is index 0, and its number is already plain digits.
        tap((ListFragment) tabs.registeredFragments.get(0), 0);
        assertEquals("5550001", dialpad.digits.getText().toString());
    }

    @Test
    public void searchShowsMatchingContactsOnly() {
        // Only Alice matches "ali", so the search leaves one row.
        TabFragment tabs = tabs(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ali"));
        ListFragment contacts = (ListFragment) tabs.registeredFragments.get(2);
        assertEquals(1, contacts.getListAdapter().getCount());
    }

    @Test
    public void selectingCallLogQueriesAgain() {
        TabFragment tabs = tabs(new Intent());
        ContentValues call = new ContentValues();
        call.put("number", "5550002");
        call.put("date", 2);
        // The call is inserted after the tabs exist, so selecting the call-log tab must query
        // again to show both rows.
        RuntimeEnvironment.getApplication().getContentResolver().insert(android.provider.CallLog.Calls.CONTENT_URI, call);
        TabFragment.viewPager.setCurrentItem(0);
        ListFragment calls = (ListFragment) tabs.registeredFragments.get(0);
        assertEquals(2, calls.getListAdapter().getCount());
    }
}
