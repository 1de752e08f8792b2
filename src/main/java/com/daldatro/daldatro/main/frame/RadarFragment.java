/*
 * Fragment that inflates the radar layout and keeps its radar image view in a public field, which
 * other code can read or replace.
 */
package com.daldatro.daldatro.main.frame;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.daldatro.daldatro.R;

public class RadarFragment extends Fragment {
    /**
     * Set on each onCreateView call; being public, it can also be assigned without the setter.
     */
    public ImageView imageView ;
    /**
     * Null until onCreateView has run.
     */
    public ImageView getImageView() {
        return imageView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view =  inflater.inflate(R.layout.fragement_radar, container, false);
        // findViewById returns null if the layout lacks this id.
        imageView = (ImageView)view.findViewById(R.id.radar_imageview);
        setImageView(imageView);
        return view;
    }

    /**
     * Only replaces the stored reference; the fragment's displayed layout is not changed.
     */
    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

}
