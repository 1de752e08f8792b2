/*
 * Backs a ListView with a list of contact email strings, one row per entry showing the address and
 * a remove button. Pressing remove passes the row's address, the owner's email and the adapter's
 * context to ShareDeviceActivity.alertRemoveEmail, which asks for confirmation and then deletes
 * the contact on the server. The list is held by reference, so getCount and getView read whatever
 * it holds when the list is drawn.
 */
package com.daldatro.daldatro.share.device;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.daldatro.daldatro.R;

import java.util.List;

public class EmailListAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Stored as given, not copied; the activity fills data_list before it builds this adapter.
     */
    private final List<String> mDataSource;
    private final LayoutInflater mInflater;
    /**
     * Owner account, sent as username when a row's contact is deleted.
     */
    private final String myEmail;

    // Constructor
    public EmailListAdapter(Context itemContext, List<String> dataSource, String email) {
        mContext = itemContext;
        mDataSource = dataSource;
        myEmail = email;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() { return mDataSource.size(); }

    @Override
    public Object getItem(int i) {
        return mDataSource.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids are stable only while the list is unchanged.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Inflate a new view for the row
        final View rowView = mInflater.inflate(R.layout.email_list_row, viewGroup, false);

        TextView textViewEmail = (TextView) rowView.findViewById(R.id.textview_email);
        textViewEmail.setText(mDataSource.get(i));

        // remove email shared
        ImageButton imageButtonRemove = (ImageButton) rowView.findViewById(R.id.imageButton_delete);
        // A focusable button inside a ListView row stops row clicks; turning focus off keeps the
        // activity's item click, which copies the address into the input, working.
        imageButtonRemove.setFocusable(false);
        imageButtonRemove.setImageResource(R.drawable.picto_remove_sharing);
        imageButtonRemove.setTag(i);
        imageButtonRemove.setOnClickListener((View v) -> {
            // A fresh instance is used only to reach alertRemoveEmail. That method and
            // deleteContact do all their work through the mContext passed in, which is the hosting
            // activity.
            ShareDeviceActivity shareDeviceActivity = new ShareDeviceActivity();
            shareDeviceActivity.alertRemoveEmail(mContext.getResources().getString(R.string.delete_email) + mDataSource.get(i), mDataSource.get(i), myEmail, mContext);
        });
        return rowView;
    }
}
