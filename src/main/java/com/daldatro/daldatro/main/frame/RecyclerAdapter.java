package com.daldatro.daldatro.main.frame;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.daldatro.daldatro.R;
import com.daldatro.daldatro.bluetooth.scan.BleDevice;

import java.util.List;

/**
 * Shows one row per BleDevice with owner, status and selection marks; the list passed in is kept
 * as the same reference.
 */
public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder> implements View.OnClickListener {
    private List<BleDevice> mBleDevices;
    private Context context;

    /**
     * @brief  constructor of the class
     * @param[in] context -> context
     * @param[in] devicesArray -> devices list
     * @return void
     */
    public RecyclerAdapter(Context context, List<BleDevice> devicesArray) {
        this.context = context;
        mBleDevices = devicesArray;
    }

    /**
     * @brief on Create Override
     * @param[in] parent -> parent
     * @param[in] viewType -> viewType
     * @return ViewHolder
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_item_row, parent, false);
        return new ViewHolder(view);
    }

    /**
     * @brief on bindViewHolder Override
     * @param[in] holder -> holder
     * @param[in] position -> position
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The oval shows for every device whose owner value is not "owner"; a null owner value
        // throws here.
        if (mBleDevices.get(position).getmOwner().equals("owner"))
            holder.oval.setVisibility(View.INVISIBLE);
        else
            holder.oval.setVisibility(View.VISIBLE);

        // The lost and stolen marks never show together, and any other status hides both.
        if (mBleDevices.get(position).getmStatut().equals("lost")) {
            holder.statut.setVisibility(View.VISIBLE);
            holder.statut_stolen.setVisibility(View.INVISIBLE);
        }
        else {
            holder.statut.setVisibility(View.INVISIBLE);
            if (mBleDevices.get(position).getmStatut().equals("stolen")) {
                holder.statut_stolen.setVisibility(View.VISIBLE);
            }
            else {
                holder.statut_stolen.setVisibility(View.INVISIBLE);
            }
        }
        // On every bind of row 0, its blue mask is hidden and this adapter is set as its click
        // listener, then a click is fired. A recycled row 0 bound to another position gets its
        // mask back and loses the listener.
        if (position == 0) {
            holder.blue_mask.setVisibility(View.INVISIBLE);
            holder.itemView.setOnClickListener(this);
            holder.itemView.performClick();
        } else {
            holder.blue_mask.setVisibility(View.VISIBLE);
            holder.itemView.setOnClickListener(null);
        }
        // Both Glide caches are skipped, so every bind reloads the image from its source.
        Glide.with(context).load(mBleDevices.get(position).getmImageUrl()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(holder.deviceImage);

    }

    /**
     * @brief on onClick Override
     * @param[in] v -> view
     */
    @Override
    public void onClick(View v) {
        Toast.makeText(context, "holder.itemView.performClick()", Toast.LENGTH_LONG);
    }

    /**
     * @brief  number of devices in the list
     * @return item count
     */
    @Override
    public int getItemCount() {
        return mBleDevices.size();
    }

    /**
     * @brief  holds the views of a device row
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView deviceImage;
        private ImageView oval;
        private ImageView statut;
        private ImageView statut_stolen;
        private ImageView blue_mask;
        /**
         * @brief  looks up the views of the row
         * @param[in] itemView -> view
         * @return void
         */
        public ViewHolder(View itemView) {
            super(itemView);
            deviceImage = itemView.findViewById(R.id.image);
            oval = itemView.findViewById(R.id.oval);
            statut = itemView.findViewById(R.id.statut);
            statut_stolen = itemView.findViewById(R.id.statut_stolen);
            blue_mask = itemView.findViewById(R.id.blue_mask);


        }

        /**
         * @brief  marks the row as selected
         * @param[in] v -> view
         * @return void
         */
        @Override
        public void onClick(View v) {
            itemView.setSelected(true);
            Toast.makeText(context, "itemView.setSelected(true)", Toast.LENGTH_LONG);

        }
    }
}
