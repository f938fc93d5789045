// Stand-in for Google Play services' Maps API (not served in a usable version; needs Play services): keeps what it is given, draws nothing.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The map fragment the map layouts name. Its view is a plain coloured frame; its GoogleMap exists
 * from construction, so getMap() works as soon as the layout is inflated.
 */
public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public MapFragment() {
    }

    public GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(0xFFAAD3DF);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs once the view is attached and laid out: the map counts as loaded from then on.
        view.post(new Runnable() {
            @Override
            public void run() {
                map.loaded();
            }
        });
    }
}
