/*
 * Shows a summary card for one map object: status, icon, name, distance, summary text and up to
 * two buttons whose taps go to the hosting activity. newInstance puts the object, distance and
 * distance flag in the argument bundle, onCreate reads them back, and updateInfo fills the
 * inflated layout once onViewCreated runs. The activity must implement
 * OnFragmentInteractionListener. onAttach stores it and onDetach clears it, so taps that arrive
 * while detached are ignored.
 */
package com.zaltavik.ondago.activity.map;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.livedata.MapObjectStatus;
import com.raldelio.ondagocommon.token.TokenResolver;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.engine.graphics.GenericBitmapFactoryImpl;
import com.zaltavik.ondago.engine.ui.control.view.ImageViewEx;
import com.zaltavik.ondago.engine.ui.mapobject.MapObjectStatusViewImpl;
import com.zaltavik.ondago.utils.MapObjectUtils;

import java.util.List;

public class MapObjectSummaryFragment extends Fragment {

    /**
     * Argument keys written by newInstance and read in onCreate. The map object key is also
     * removed again in onSaveInstanceState.
     */
    public static final String PARAM_MAP_OBJECT = "mapObject";
    public static final String PARAM_DISTANCE = "distance";
    public static final String PARAM_DISTANCE_VISIBLE = "distanceVisible";
    /**
     * Set only between onAttach and onDetach and null otherwise, which is why every click handler
     * checks it first.
     */
    private OnFragmentInteractionListener mListener;
    private MapObject mapObject;
    /**
     * A negative value hides the distance text whatever distanceVisible says.
     */
    private float distance;
    private boolean distanceVisible;

    /**
     * Parameters go into the argument bundle rather than straight into fields, so the framework
     * hands them back when it recreates the fragment. putSerializable needs MapObject to be
     * Serializable.
     */
    public static MapObjectSummaryFragment newInstance(MapObject mapObject, float distance, boolean distanceVisible) {
        MapObjectSummaryFragment fragment = new MapObjectSummaryFragment();
        Bundle args = new Bundle();
        args.putSerializable(PARAM_MAP_OBJECT, mapObject);
        args.putFloat(PARAM_DISTANCE, distance);
        args.putBoolean(PARAM_DISTANCE_VISIBLE, distanceVisible);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this constructor, so all input has to arrive
     * through the arguments.
     */
    public MapObjectSummaryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: a null object (updateInfo then draws
        // nothing), distance 0 and a hidden distance.
        if (getArguments() != null) {
            mapObject = (MapObject) getArguments().getSerializable(PARAM_MAP_OBJECT);
            distance = getArguments().getFloat(PARAM_DISTANCE);
            distanceVisible = getArguments().getBoolean(PARAM_DISTANCE_VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_map_object_summary, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // updateInfo looks up every widget through getView(), which returns the view only from
        // this point on.
        updateInfo();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast at attach time with a message naming the activity, instead of failing later
        // on the first button tap.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The map object is dropped from the arguments before state is saved, so it is not part
        // of the saved state. A recreated instance reads null and shows nothing. The field keeps
        // it, so the button callbacks of this instance still receive the displayed object.
        getArguments().remove(PARAM_MAP_OBJECT);
        super.onSaveInstanceState(outState);
    }

    /**
     * When mapObject is null, every widget keeps what the layout gave it.
     */
    private void  updateInfo() {
        if (mapObject != null) {
            // The engine supplies the content display language, token resolution and distance
            // formatting used below.
            OndagoEngine engine = OndagoEngine.newInstance(getActivity());

            // Map object status
            MapObjectStatusViewImpl statusView = (MapObjectStatusViewImpl) getView().findViewById(R.id.map_object_status);
            statusView.setMapObjectStatus(mapObject.getStatus());
            // The status is passed to the view even when it is null. The view is shown only when
            // at least one status entry exists.
            if(mapObject.getStatus() == null || mapObject.getStatus().size() == 0) {
                statusView.setVisibility(View.GONE);
            } else {
                statusView.setVisibility(View.VISIBLE);
            }

            // Image
            ImageViewEx iconImageView = (ImageViewEx) getView().findViewById(R.id.iconImageView);
            // Try to set a custom icon first, then fall back to the icon URL
            Drawable icon = MapObjectUtils.getMapObjectIcon(mapObject, getActivity());
            // A drawable from MapObjectUtils takes priority. Otherwise the icon URL for the
            // current display language is used, and if there is none the image view is left
            // untouched.
            if (icon != null) {
                iconImageView.setImageDrawable(icon);
            } else if (mapObject.getIconUrl() != null) {
                String iconUrl = mapObject.getIconUrl().get(engine.settingsManager().getContentDisplayLanguage());
                if (iconUrl != null) {
                    // Asks for a 100 by 100 bitmap built from the URL.
                    iconImageView.setImage(GenericBitmapFactoryImpl.getInstance().createFromUrl(iconUrl, 100, 100, false, false, null));
                }
            }

            // Name
            TextView nameTextView = (TextView) getView().findViewById(R.id.nameTextView);
            // A missing name becomes an empty string before token resolution, so the name view is
            // cleared rather than left stale.
            nameTextView.setText(engine.tokenResolver().resolveTextTokens(mapObject, (mapObject.getName() != null ? mapObject.getName().get(engine.settingsManager().getContentDisplayLanguage()) : "")));

            // Distance
            TextView distanceTextView = (TextView) getView().findViewById(R.id.distanceTextView);
            // Visibility follows the flag first, and a negative distance then overrides it. For
            // example, -1 with the flag on ends up hidden, while 1200 with the flag off gets
            // formatted text but stays hidden.
            distanceTextView.setVisibility((distanceVisible ? View.VISIBLE : View.GONE));
            if (distance < 0) {
                distanceTextView.setText(R.string.distance_not_available);
                distanceTextView.setVisibility(View.GONE);
            } else {
                distanceTextView.setText(String.format(getString(R.string.distance_field_value), engine.resourceManager().formatDistance(distance)));
            }

            // Summary
            TextView summaryTextView = (TextView) getView().findViewById(R.id.summaryTextView);
            if (mapObject.getSummary() != null) {
                summaryTextView.setText(engine.tokenResolver().resolveTextTokens(mapObject, mapObject.getSummary().get(engine.settingsManager().getContentDisplayLanguage())));
            } else {
                summaryTextView.setText("");
            }

            // Hide the summary if it is empty & we have a status
            if ((summaryTextView.getText() == null || summaryTextView.getText().equals("")) && mapObject.getStatus() != null && mapObject.getStatus().size() > 0) {
                // Reached only when the summary text is empty and at least one status entry
                // exists, so the status view takes the summary's place.
                summaryTextView.setVisibility(View.GONE);
            } else {
                summaryTextView.setVisibility(View.VISIBLE);
            }

            // More button
            ImageButton moreButton = (ImageButton) getView().findViewById(R.id.moreButton);
            String linkTo = mapObject.getLinkTo();
            // The button is shown when there is a link target or at least one tab. getTabs() must
            // not return null here, because its size is read unconditionally.
            moreButton.setVisibility((linkTo != null || mapObject.getTabs().size() > 0) ? View.VISIBLE : View.GONE);
            // A link target takes priority over tabs, changing both the icon and the callback.
            if (linkTo != null) {
                moreButton.setImageResource(R.drawable.ic_action_navigate_to_map);
                moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            // The handler reads the field, not the arguments, so it still reports
                            // the shown object after onSaveInstanceState removes it from the
                            // bundle.
                            mListener.onMapObjectSummaryNavigateButtonTouched(mapObject);
                        }
                    }
                });
            } else {
                moreButton.setImageResource(R.drawable.ic_action_more_details);
                moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onMapObjectSummaryMoreButtonTouched(mapObject);
                        }
                    }
                });
            }

            // Routing button
            ImageButton routingButton = (ImageButton) getView().findViewById(R.id.routingButton);
            // Routing is offered only when the application configuration enables it and the type
            // is exactly "point" or "path". getType() must therefore not be null. The routing flag
            // comes from the application's shared engine, not the local one.
            if (OndagoApplication.sharedInstance().getEngine().applicationConfiguration().isRoutingActivated()) {
                routingButton.setVisibility((mapObject.getType().equals("point") || mapObject.getType().equals("path") ? View.VISIBLE : View.GONE));
            } else {
                routingButton.setVisibility(View.GONE);
            }
            // The click listener is attached even while the button is hidden.
            routingButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onMapObjectSummaryRoutingButtonTouched(mapObject);
                        }
                    }
            });
        }
    }

    /**
     * Every callback receives the object this fragment is displaying.
     */
    public interface OnFragmentInteractionListener {
        void onMapObjectSummaryMoreButtonTouched(MapObject mapObject);
        void onMapObjectSummaryNavigateButtonTouched(MapObject mapObject);
        void onMapObjectSummaryRoutingButtonTouched(MapObject mapObject);
    }

}
