/*
 * Pages through several map objects, one MapObjectSummaryFragment per page, with a circle page
 * indicator. newInstance pushes the list, distance and distance flag into
 * ActivityParametersManager, keyed by this class, and onCreate pops them, so newInstance has to
 * run before that instance's onCreate. setupView builds the pager adapter from those values, and
 * paging reports the newly shown object and the previously shown one to an optional
 * MultiMapObjectSummaryListener.
 */
package com.zaltavik.ondago.activity.map;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.raldelio.ondagocommon.model.MapObject;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.navigation.ActivityParametersManager;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class MultiMapObjectSummaryFragment extends Fragment {

    public static final String PARAM_MAP_OBJECTS = "mapObjects";
    public static final String PARAM_DISTANCE = "distance";
    public static final String PARAM_DISTANCE_VISIBLE = "distanceVisible";
    /**
     * Null when nothing was pushed. The adapter then reports zero pages.
     */
    private ArrayList<MapObject> mapObjects;
    private float distance;
    private boolean distanceVisible;

    private MultiMapObjectSummaryListener listener;
    private MapObjectPagerAdapter mapObjectPagerAdapter;
    /**
     * Index of the page last reported to the listener. It starts at 0 in onCreate, matching the
     * pager's first page.
     */
    private int previousPosition;

    /**
     * No argument bundle is set. The values live in the shared manager under this class's key
     * rather than per instance, and each is popped once.
     */
    public static MultiMapObjectSummaryFragment newInstance(ArrayList<MapObject> mapObjects, float distance, boolean distanceVisible) {
        MultiMapObjectSummaryFragment fragment = new MultiMapObjectSummaryFragment();

        // The parameters are passed through the ActivityParametersManager instead of the arguments bundle
        ActivityParametersManager.sharedInstance().pushParameter(MultiMapObjectSummaryFragment.class, PARAM_MAP_OBJECTS, mapObjects);
        ActivityParametersManager.sharedInstance().pushParameter(MultiMapObjectSummaryFragment.class, PARAM_DISTANCE, distance);
        ActivityParametersManager.sharedInstance().pushParameter(MultiMapObjectSummaryFragment.class, PARAM_DISTANCE_VISIBLE, distanceVisible);

        return fragment;
    }

    public MultiMapObjectSummaryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Unchecked cast: whatever was pushed under this key is assumed to be an ArrayList of
        // MapObject.
        mapObjects = (ArrayList<MapObject>)ActivityParametersManager.sharedInstance().popParameter(MultiMapObjectSummaryFragment.class, PARAM_MAP_OBJECTS);

        Object tmpDistance = ActivityParametersManager.sharedInstance().popParameter(MultiMapObjectSummaryFragment.class, PARAM_DISTANCE);
        // Missing values leave the defaults of distance 0 and a hidden distance.
        if (tmpDistance != null) {
            distance = ((Float)tmpDistance).floatValue();
        }

        Object tmpDistanceVisible = ActivityParametersManager.sharedInstance().popParameter(MultiMapObjectSummaryFragment.class, PARAM_DISTANCE_VISIBLE);
        if (tmpDistanceVisible != null) {
            distanceVisible = ((Boolean)tmpDistanceVisible).booleanValue();
        }

        previousPosition = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_multi_map_object_summary, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupView();
    }

    /**
     * May be set at any time, because the page listener checks for null on every scroll event.
     */
    public void setMultiMapObjectSummaryListener(MultiMapObjectSummaryListener listener) {
        this.listener = listener;
    }

    private void setupView() {
        View view = getView();
        if (view != null) {
            ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewPager);
            // The adapter is created once per fragment instance and reused when the view is
            // recreated. It carries the values read in onCreate.
            if (mapObjectPagerAdapter == null) {
                mapObjectPagerAdapter = new MapObjectPagerAdapter(getChildFragmentManager(), mapObjects, distance, distanceVisible);
            }
            viewPager.setAdapter(mapObjectPagerAdapter);
            CirclePageIndicator circlePageIndicator = (CirclePageIndicator) view.findViewById(R.id.pageIndicator);
            circlePageIndicator.setViewPager(viewPager);
            circlePageIndicator.setPageColor(Color.parseColor("#DDDDDD"));
            circlePageIndicator.setFillColor(Color.BLACK);

            // The listener is registered on the indicator, which takes the pager's page-change
            // callback through setViewPager and passes the events on.
            circlePageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int currentPosition, float v, int i2) {
                    // Reports whenever the scrolled position differs from the last reported one.
                    // For example, settling on page 1 from page 0 sends (objects[1], objects[0])
                    // and then sets previousPosition to 1.
                    if (listener != null && previousPosition != currentPosition) {
                        MapObject previousMapObject = mapObjects.get(previousPosition);
                        listener.onMapObjectSelectedChanged(mapObjects.get(currentPosition), previousMapObject);
                        previousPosition = currentPosition;
                    }
                }

                @Override
                public void onPageSelected(int i) {
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });
        }
    }

    public interface MultiMapObjectSummaryListener {
        void onMapObjectSelectedChanged(MapObject newMapObjectSelected, MapObject previousMapObjectSelected);
    }

    /**
     * Keeps its own copies of the list reference and distance values handed over by setupView.
     */
    private class MapObjectPagerAdapter extends FragmentStatePagerAdapter {

        private ArrayList<MapObject> mapObjects;
        private float distance;
        private boolean distanceVisible;

        public MapObjectPagerAdapter(FragmentManager fragmentManager, ArrayList<MapObject> mapObjects, float distance, boolean distanceVisible) {
            super(fragmentManager);
            this.mapObjects = mapObjects;
            this.distance = distance;
            this.distanceVisible = distanceVisible;
        }

        @Override
        public int getCount() {
            return (mapObjects != null ? mapObjects.size() : 0);
        }

        @Override
        public Fragment getItem(int i) {
            // Every page shows the same distance and visibility flag, whichever object it
            // displays.
            return MapObjectSummaryFragment.newInstance(mapObjects.get(i), distance, distanceVisible);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged instead of
            // keeping existing pages.
            return POSITION_NONE;
        }
    }
}
