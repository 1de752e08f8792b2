package com.daldatro.daldatro.devicePopupMenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldatro.daldatro.R;

import java.util.List;

/**
 * Rows pair mList and image_id by position, so image_id must have at least as many entries as
 * mList.
 */
public class CustomPopupwindowListAdapter extends BaseAdapter {

    private Context context; //context
    private List<String> mList; //data source of the list adapter
    private List<Integer> image_id;

    //public constructor
    public CustomPopupwindowListAdapter(Context context, List<String> list, List<Integer> image_id) {
        this.context = context;
        this.mList = list;
        this.image_id = image_id;
    }

    @Override
    public int getCount() {
        return mList.size(); //returns total of items in the list
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position; getView reads row data from mList directly.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A new row is inflated on every call, so convertView is never reused.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // inflate the layout for each list row
        convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                inflate(R.layout.popup_list_row, null, true);

        // get the TextView for the item name
        TextView textViewItemName = convertView.findViewById(
                R.id.textView);

        ImageView image = convertView.findViewById(
                R.id.imageView);

        //sets the text for the item name
        textViewItemName.setText(mList.get(position));

        // returns the view for the current row
        image.setImageResource(image_id.get(position));
        return convertView;
    }

}
