/*
 * Backs a popup list in which each row shows a text label and an image. Row i takes its label from
 * the name list and its icon resource from the id list, while the row count follows the name list
 * alone.
 */
package fr.daldatro.daldatro.devicePopupMenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.daldatro.daldatro.R;

import java.util.List;

public class CustomPopupwindowListAdapter extends BaseAdapter {

    private Context context;
    private List<String> mList;
    private List<Integer> image_id;

    //Constructor
    public CustomPopupwindowListAdapter(Context c, List<String> list_name, List<Integer> id_images){

        super();
        this.context = c;
        mList=list_name;
        image_id = id_images;
    }

    @Override
    public int getCount() {
        // The image list must be at least this long, or getView fails with an index error.
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns no item object, so callers read entries by position from the lists they passed
        // in.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v=layoutInflater.inflate(R.layout.popup_list_row, null, true);
        TextView textView=(TextView) v.findViewById(R.id.textView);
        ImageView imageView=(ImageView)v.findViewById(R.id.imageView);

        textView.setText(mList.get(position));
        imageView.setImageResource(image_id.get(position));
        return v;
    }
}
