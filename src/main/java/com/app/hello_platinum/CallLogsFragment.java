/*
 * Lists the call log through ContactsFragment's shared adapter and click helper. A tap reads that
 * row's number column from the cursor and passes it to the parent fragment's onCallRequest. The
 * query runs each time the view is created.
 */
package com.app.hello_platinum;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog.Calls;
import android.support.v4.app.ListFragment;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;

/**
 * The call log tab: the phone's calls, newest first; a tap hands the number to the parent fragment.
 */
public class CallLogsFragment extends ListFragment {

    public ActionMode mMode;

    public interface OnCallListener extends OnCallRequestListener {
    }

    public static CallLogsFragment newInstance() {
        return new CallLogsFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        queryDB();
    }

    /**
     * The projection includes Calls._ID because a cursor adapter needs an _id column. The number
     * fills the first text line and the cached name the second, and rows come in the provider's
     * default order.
     */
    public void queryDB() {
        Cursor cursor = getActivity().getContentResolver().query(Calls.CONTENT_URI,
                new String[]{Calls._ID, Calls.NUMBER, Calls.CACHED_NAME}, null, null, Calls.DEFAULT_SORT_ORDER);
        setListAdapter(ContactsFragment.numberAdapter(this, cursor, Calls.NUMBER, Calls.CACHED_NAME));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ContactsFragment.callRequest(this, l, position, Calls.NUMBER);
    }
}
