/*
 * Binds a list of BleDevice entries to RecyclerView rows. Each row shows a shared icon for devices
 * not owned, a lost or stolen marker from the status, a blue mask on every row but the first, and
 * the device image loaded with Glide. The adapter keeps the caller's list by reference and reads
 * it on every bind and count, so edits to that list appear once the rows are rebound.
 */
package fr.daldatro.daldatro.main.frame;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import fr.daldatro.daldatro.R;
import fr.daldatro.daldatro.bluetooth.scan.BleDevice;

import java.util.List;

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder> implements View.OnClickListener {
    private List<BleDevice> mBleDevices;
    private Context context;


    public RecyclerAdapter(Context context, List<BleDevice> mBleDevices) {
        this.context = context;
        this.mBleDevices = mBleDevices;
    }

    @Override
    public int getItemCount() {
        return mBleDevices.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // getmOwner and getmStatut must return non-null; any owner value other than "owner" counts
        // as shared and shows the icon.
        if(mBleDevices.get(position).getmOwner().equals("owner")){
            holder.sharedIcon.setVisibility(View.INVISIBLE);
        }else{
            holder.sharedIcon.setVisibility(View.VISIBLE);
        }

        // Lost and stolen each show exactly one marker, and any other status shows neither. Both
        // icons are set every time because a recycled row keeps the visibility from its previous
        // position.
        if(mBleDevices.get(position).getmStatut().equals("lost")){
            holder.lostStatusIcon.setVisibility(View.VISIBLE);
            holder.stolenStatusIcon.setVisibility(View.INVISIBLE);
        }else if(mBleDevices.get(position).getmStatut().equals("stolen")){
            holder.lostStatusIcon.setVisibility(View.INVISIBLE);
            holder.stolenStatusIcon.setVisibility(View.VISIBLE);
        }else{
            holder.lostStatusIcon.setVisibility(View.INVISIBLE);
            holder.stolenStatusIcon.setVisibility(View.INVISIBLE);
        }

        // Row 0 has its blue mask hidden and a click performed on every bind. The adapter's
        // onClick handles it, not the ViewHolder's. A recycled row 0 bound to another position
        // gets its mask back and loses the listener.
        if(position == 0) {
            holder.blueMask.setVisibility(View.INVISIBLE);
            holder.itemView.setOnClickListener(this);
            holder.itemView.performClick();
        } else {
            holder.blueMask.setVisibility(View.VISIBLE);
            holder.itemView.setOnClickListener(null);
        }

        // Glide's disk and memory caches are both skipped, so every bind loads the image from its
        // URL again.
        Glide.with(context).load(mBleDevices.get(position).getmImageUrl()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(holder.deviceImage);
    }

    @Override
    public void onClick(View v) {
        Toast.makeText(context,"holder.itemView.performClick()",Toast.LENGTH_LONG);
    }
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener  {
        private ImageView deviceImage,sharedIcon,lostStatusIcon,stolenStatusIcon,blueMask;

            /**
             * The five image views are looked up once per inflated row, so binding needs no
             * further findViewById calls.
             */
            public ViewHolder(View view) {
                super(view);
                deviceImage = (ImageView) view.findViewById(R.id.image);
                sharedIcon = (ImageView) view.findViewById(R.id.oval);
                lostStatusIcon = (ImageView) view.findViewById(R.id.statut);
                stolenStatusIcon = (ImageView) view.findViewById(R.id.statut_stolen);
                blueMask = (ImageView)view.findViewById(R.id.blue_mask);
            }

        @Override
        public void onClick(View v) {
            itemView.setSelected(true);
            Toast.makeText(context,"itemView.setSelected(true)",Toast.LENGTH_LONG);
        }
    }
    @Override
    public RecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recyclerview_item_row, parent, false);
        ViewHolder vh = new ViewHolder(v); // pass the view to View Holder
        return vh;
    }

}
