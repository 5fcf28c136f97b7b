/*
 * Shows a tab's photos as swipeable pages with a dot indicator. newInstance stores the photo list
 * in the arguments and onCreate restores it. Once the view exists, setupView attaches a
 * PhotoPagerAdapter to the ViewPager and then binds the CirclePageIndicator to that pager. Each
 * page is a PhotoFragment built from one Photo and managed through the child fragment manager.
 */
package com.zaltavik.ondago.activity.tab;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.raldelio.ondagocommon.model.tab.Photo;
import com.zaltavik.ondago.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class PhotoTabFragment extends Fragment {

    private static final String PARAM_PHOTOS = "photos";

    private ArrayList<Photo> photos;

    private PhotoPagerAdapter photoPagerAdapater;

    public PhotoTabFragment() {
        // Required empty public constructor
    }

    public static PhotoTabFragment newInstance(ArrayList<Photo> photos) {
        PhotoTabFragment fragment = new PhotoTabFragment();

        Bundle args = new Bundle();
        args.putSerializable(PARAM_PHOTOS, photos);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            photos = (ArrayList<Photo>) getArguments().getSerializable(PARAM_PHOTOS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_photo_tab, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupView();
    }

    private void setupView() {
        if (getView() != null) {
            ViewPager viewPager = (ViewPager) getView().findViewById(R.id.viewPager);

            // The adapter is kept in a field and made once per fragment instance, so a recreated
            // view reuses it with the same list.
            if (photoPagerAdapater == null) {
                // The child fragment manager makes the photo pages children of this fragment, so
                // their lifecycle follows this tab.
                photoPagerAdapater = new PhotoPagerAdapter(getChildFragmentManager(), photos);
            }

            viewPager.setAdapter(photoPagerAdapater);

            CirclePageIndicator pageIndicator = (CirclePageIndicator) getView().findViewById(R.id.pageIndicator);
            // The indicator reads page count and position from the pager, so it is bound only
            // after the adapter is set.
            pageIndicator.setViewPager(viewPager);
        }
    }

    /**
     * FragmentStatePagerAdapter keeps only nearby pages as live fragments and saves the state of
     * the others.
     */
    private class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        private ArrayList<Photo> photos;

        public PhotoPagerAdapter(FragmentManager fragmentManager, ArrayList<Photo> photos) {
            super(fragmentManager);
            this.photos = photos;
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Fragment getItem(int position) {
            return PhotoFragment.newInstance(photos.get(position));
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every existing page as gone on a data-set
            // change, so all pages are rebuilt from the list.
            return POSITION_NONE;
        }

    }

}
