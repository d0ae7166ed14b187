/*
 * Lists phone numbers from the contacts provider, narrowed to names containing the search text
 * when there is one. It also holds two static helpers that CallLogsFragment uses too:
 * numberAdapter binds two cursor columns to a two-line row, and callRequest reads the tapped row's
 * number and passes it to the parent fragment. The parent fragment must implement
 * OnCallRequestListener, or the cast in callRequest throws.
 */
package com.app.hello_platinum;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * The contacts tab: the phone's contacts with numbers, filtered by the search; a tap hands the
 * number to the parent fragment.
 */
public class ContactsFragment extends ListFragment {

    public interface OnCallListener extends OnCallRequestListener {
    }

    /**
     * The search travels in the arguments bundle, so it is still there when the system recreates
     * the fragment.
     */
    public static ContactsFragment newInstance(String search) {
        ContactsFragment fragment = new ContactsFragment();
        Bundle args = new Bundle();
        args.putString("search", search);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String search = getArguments().getString("search");
        String selection = null;
        String[] selectionArgs = null;
        // A null or empty search queries every number. Otherwise the text is bound as a LIKE
        // argument wrapped in %, so "an" matches "Dan". A % or _ typed by the user also acts as a
        // wildcard.
        if (search != null && search.length() > 0) {
            selection = Phone.DISPLAY_NAME + " LIKE ?";
            selectionArgs = new String[]{"%" + search + "%"};
        }
        // There is one row per phone number, so a contact with two numbers appears twice, sorted
        // by display name.
        Cursor cursor = getActivity().getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER}, selection, selectionArgs, Phone.DISPLAY_NAME);
        setListAdapter(numberAdapter(this, cursor, Phone.DISPLAY_NAME, Phone.NUMBER));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        callRequest(this, l, position, Phone.NUMBER);
    }

    /**
     * label fills the first text line and number the second. Flags 0 registers no content
     * observer, so the list does not refresh on its own when the provider changes.
     */
    static SimpleCursorAdapter numberAdapter(ListFragment fragment, Cursor cursor, String label, String number) {
        return new SimpleCursorAdapter(fragment.getActivity(), android.R.layout.simple_list_item_2, cursor,
                new String[]{label, number}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
    }

    /**
     * The list item at a position is the cursor moved to that row, so the named column is read
     * from it. getColumnIndex gives -1 when the column is absent.
     */
    static void callRequest(ListFragment fragment, ListView l, int position, String number) {
        Cursor cursor = (Cursor) l.getItemAtPosition(position);
        ((OnCallRequestListener) fragment.getParentFragment()).onCallRequest(cursor.getString(cursor.getColumnIndex(number)));
    }
}
