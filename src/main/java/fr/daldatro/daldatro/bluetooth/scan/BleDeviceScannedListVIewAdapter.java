/*
 * Binds a list of BleDevice to list rows, each row showing the device's name. The adapter keeps
 * the caller's list itself, not a copy, so later additions appear once the view refreshes.
 */
package fr.daldatro.daldatro.bluetooth.scan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.daldatro.daldatro.R;

import java.util.List;

public class BleDeviceScannedListVIewAdapter extends BaseAdapter {

    private Context mContext;
    private List<BleDevice> mDataSource;
    private LayoutInflater mInflater;
    private List<Integer> image_id;

    public BleDeviceScannedListVIewAdapter(Context context, List<BleDevice> items,List<Integer> image_id)
    {
        mContext = context;
        mDataSource = items;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.image_id= image_id;

    }

    @Override
    public int getCount() {
        return mDataSource.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Each call inflates a new row; convertView is not reused.
        View rowView = mInflater.inflate(R.layout.list_row, parent, false);

        TextView subjectTextView = (TextView) rowView.findViewById(R.id.device_name);

        ImageView imov= (ImageView) rowView.findViewById(R.id.imageView);

        BleDevice bleDevice = (BleDevice) getItem(position);

        subjectTextView.setText(bleDevice.getmDeviceName());

        return rowView;
    }
}
