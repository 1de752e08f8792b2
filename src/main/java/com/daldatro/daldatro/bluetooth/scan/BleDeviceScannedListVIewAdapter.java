/*
 * Supplies one list row per BleDevice by inflating list_row and showing the device name. It keeps
 * the caller's list rather than a copy, so getCount and getItem reflect whatever the caller has
 * added since. Item ids are simply positions.
 */
package com.daldatro.daldatro.bluetooth.scan;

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
 * Description : BleDeviceScannedListVIewAdapter
 * <p>
 * Customization of BLe scanned devices
 * </p>
 */

public class BleDeviceScannedListVIewAdapter extends BaseAdapter {


    private LayoutInflater mInflater ;
    private  Context mContext  ;
    private List<BleDevice> mDataSource ;
    private List<Integer> image_id ;

    public BleDeviceScannedListVIewAdapter(Context context , List<BleDevice> items, List<Integer> image) {

        mContext = context ;
        mDataSource = items ;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;
        this.image_id = image ;
    }


    @Override
    public int getCount() {
        return mDataSource.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataSource.get(position) ;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so a row's id changes if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        //1- create a row
        View rowView = mInflater.inflate(R.layout.list_row, parent, false);

        //2-Get device's name for this row
        TextView deviceNameTextView = (TextView) rowView.findViewById(R.id.device_name);

        //3 - Get image for this row
        ImageView imageView = (ImageView) rowView.findViewById(R.id.imageView);

        // The position maps directly to an index in mDataSource, the same index ScanBLEActivity
        // reads on click.
        BleDevice device = (BleDevice) getItem(position) ;

        //4 - update
        deviceNameTextView.setText(device.getmDeviceName());
        return rowView ;

    }


}
