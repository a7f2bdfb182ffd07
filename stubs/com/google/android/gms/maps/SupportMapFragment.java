// Plain stand-in for the Google Maps Android API, written for this project from its callers. It draws nothing.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    /** Stand-in extra, for tests: false makes getMap() answer null, as without map services. */
    public static boolean mapServicesAvailable = true;

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(getActivity());
    }

    /** The one map of this fragment. */
    public final GoogleMap getMap() {
        return mapServicesAvailable ? map : null;
    }
}
