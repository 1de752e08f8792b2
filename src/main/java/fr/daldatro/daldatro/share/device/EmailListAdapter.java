package fr.daldatro.daldatro.share.device;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import fr.daldatro.daldatro.R;

import java.util.List;

/**
 * Adapter for the list view containing the list of contacts
 */

public class EmailListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private Context mContext;
    private List<String> mDataSource;
    private String myEmail;

    public EmailListAdapter(Context context, List<String> items, String myEmail) {
        mContext = context;
        mDataSource = items;
        this.myEmail = myEmail;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    //1. Number of items in the adapter
    public int getCount() {
        return mDataSource.size();
    }

    //2. The item at position
    public Object getItem(int position) {
        return mDataSource.get(position);
    }

    //3. Row id of the item at position
    public long getItemId(int position) {
        return position;
    }

    //4. The row view of the item at position
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get view for row item
        View rowView = mInflater.inflate(R.layout.email_list_row, parent, false);

        // Get email element
        TextView emailTextView = (TextView) rowView.findViewById(R.id.textview_email);

        // email from the data_source
        String email = mDataSource.get(position);

        // Set email into the textview
        emailTextView.setText(email);

        // Get button bitmap element
        ImageButton deleteButtonImageButton = (ImageButton) rowView.findViewById(R.id.imageButton_delete);

        // disable focus, so the row wil be highlighted when selecting a contact
        deleteButtonImageButton.setFocusable(false);

        // Set the image button
        deleteButtonImageButton.setImageResource(R.drawable.picto_remove_sharing);

        // Set the id of the imageButton as the position of the item
        deleteButtonImageButton.setTag(position);

        deleteButtonImageButton.setOnClickListener(obj -> {
            int currpos = position;
            ShareDeviceActivity activity = new ShareDeviceActivity();
            activity.alertRemoveEmail("you are going to delete "+mDataSource.get(currpos), mDataSource.get(currpos), myEmail, mContext);
        });

        return rowView;
    }
}
