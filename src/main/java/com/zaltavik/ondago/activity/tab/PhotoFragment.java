/*
 * Shows one photo with its credit line and description, each value picked by the content display
 * language. newInstance stores the Photo in the arguments, onCreate restores it, and onViewCreated
 * registers a global layout listener that calls setupView. setupView needs the ImageView's
 * measured size, so it runs from layout passes rather than directly. It loads the image through
 * Picasso, resized to fit inside that size, and shows or hides the two text views depending on
 * whether the photo has credits or a description.
 */
package com.zaltavik.ondago.activity.tab;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.raldelio.ondagocommon.model.ExternalResource;
import com.raldelio.ondagocommon.model.tab.Photo;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.squareup.picasso.Picasso;

public class PhotoFragment extends Fragment {

    private static final String PARAM_PHOTO = "photo";

    private Photo photo;

    public PhotoFragment() {
        // Required empty public constructor
    }

    public static PhotoFragment newInstance(Photo photo) {
        PhotoFragment fragment = new PhotoFragment();

        Bundle args = new Bundle();
        args.putSerializable(PARAM_PHOTO, photo);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            photo = (Photo) getArguments().getSerializable(PARAM_PHOTO);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_photo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The listener stays registered, so setupView runs on each global layout pass of this view
        // tree, not only the first.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                setupView();
            }
        });
    }

    private void setupView() {
        if (getView() != null) {
            OndagoEngine engine = OndagoEngine.newInstance(getActivity());

            ExternalResource resource = photo.getResource();

            // A photo with no resource or value gets no image, but its credits and description are
            // still filled in below.
            if (resource != null && resource.getValue() != null) {

                String resourceName = resource.getValue().get(engine.settingsManager().getContentDisplayLanguage());
                if (resource.isFilename()) {
                    resourceName = "file:///" + resource.getBasePath() + resourceName;
                }

                ImageView photoImageView = getView().findViewById(R.id.photoImageView);

                // centerInside scales the image, keeping its aspect ratio, until it fits the
                // measured box. Those measured sizes are only known once layout has run.
                Picasso.with(getActivity())
                        .load(resourceName)
                        .resize(photoImageView.getMeasuredWidth(), photoImageView.getMeasuredHeight())
                        .centerInside()
                        .into(photoImageView);
            }

            TextView creditsTextView = (TextView) getView().findViewById(R.id.creditsTextView);

            if (photo.getCredits() == null) {
                // Missing credits keep their space (INVISIBLE), while a missing description below
                // collapses (GONE).
                creditsTextView.setVisibility(View.INVISIBLE);
            } else {
                // The credit text is the photo_by string resource, a space, then the localized
                // credit.
                String credits = getContext().getString(R.string.photo_by) + " " + photo.getCredits().get(engine.settingsManager().getContentDisplayLanguage());
                creditsTextView.setText(credits);
                creditsTextView.setVisibility(View.VISIBLE);
            }

            TextView descriptionTextView = (TextView) getView().findViewById(R.id.descriptionTextView);

            if (photo.getDescription() == null) {
                descriptionTextView.setVisibility(View.GONE);
            } else {
                String description = photo.getDescription().get(engine.settingsManager().getContentDisplayLanguage());
                descriptionTextView.setText(description);
                descriptionTextView.setVisibility(View.VISIBLE);
            }

        }
    }

}
