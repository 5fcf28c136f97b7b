// Stand-in for ScrollGalleryView (com.veinhorn.scrollgalleryview:library), which no registry here serves: a
// vertical layout with a ViewPager showing one medium per page (drawn by its MediaLoader) above a strip of
// thumbnails. Pages are plain views here, so the fragment manager the caller gives is kept but not needed.
package com.veinhorn.scrollgalleryview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class ScrollGalleryView extends LinearLayout {

    private final List<MediaInfo> mediaInfos = new ArrayList<>();
    private final List<OnImageClickListener> imageClickListeners = new ArrayList<>();
    private final ViewPager viewPager;
    private final HorizontalScrollView thumbnailScrollView;
    private final LinearLayout thumbnailContainer;
    private final MediaPagerAdapter pagerAdapter = new MediaPagerAdapter();
    private FragmentManager fragmentManager;
    private int thumbnailSize;

    public ScrollGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        thumbnailSize = (int) (50 * context.getResources().getDisplayMetrics().density);

        viewPager = new ViewPager(context);
        viewPager.setAdapter(pagerAdapter);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        thumbnailScrollView = new HorizontalScrollView(context);
        thumbnailContainer = new LinearLayout(context);
        thumbnailContainer.setOrientation(HORIZONTAL);
        thumbnailContainer.setGravity(Gravity.CENTER_VERTICAL);
        thumbnailScrollView.addView(thumbnailContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(thumbnailScrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    /** Size in pixels of the (square) thumbnails. */
    public void setThumbnailSize(int thumbnailSize) {
        this.thumbnailSize = thumbnailSize;
        for (int i = 0; i < thumbnailContainer.getChildCount(); i++) {
            View thumbnail = thumbnailContainer.getChildAt(i);
            ViewGroup.LayoutParams layoutParams = thumbnail.getLayoutParams();
            layoutParams.width = thumbnailSize;
            layoutParams.height = thumbnailSize;
            thumbnail.setLayoutParams(layoutParams);
        }
    }

    public void hideThumbnails() {
        thumbnailScrollView.setVisibility(GONE);
    }

    public void addOnImageClickListener(OnImageClickListener listener) {
        imageClickListeners.add(listener);
    }

    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        viewPager.addOnPageChangeListener(listener);
    }

    public int getCurrentItem() {
        return viewPager.getCurrentItem();
    }

    public void setCurrentItem(int position) {
        viewPager.setCurrentItem(position, false);
    }

    public ScrollGalleryView addMedia(MediaInfo mediaInfo) {
        mediaInfos.add(mediaInfo);
        addThumbnail(mediaInfo);
        pagerAdapter.notifyDataSetChanged();
        return this;
    }

    public void removeMedia(int position) {
        if (position >= 0 && position < mediaInfos.size()) {
            mediaInfos.remove(position);
            thumbnailContainer.removeViewAt(position);
            pagerAdapter.notifyDataSetChanged();
        }
    }

    public void clearGallery() {
        mediaInfos.clear();
        thumbnailContainer.removeAllViews();
        pagerAdapter.notifyDataSetChanged();
    }

    private void addThumbnail(final MediaInfo mediaInfo) {
        final ImageView thumbnail = new ImageView(getContext());
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize);
        layoutParams.setMargins(10, 10, 10, 10);
        thumbnail.setLayoutParams(layoutParams);
        thumbnail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(mediaInfos.indexOf(mediaInfo), true);
            }
        });
        thumbnailContainer.addView(thumbnail);
        mediaInfo.getLoader().loadThumbnail(getContext(), thumbnail, new com.veinhorn.scrollgalleryview.loader.MediaLoader.SuccessCallback() {
            @Override
            public void onSuccess() {
                thumbnail.invalidate();
            }
        });
    }

    public interface OnImageClickListener {
        void onClick(int position);
    }

    /** One ImageView page per medium. */
    private class MediaPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mediaInfos.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            final MediaInfo mediaInfo = mediaInfos.get(position);
            // Each page is a plain ImageView in this stub, so a page cannot be zoomed, unlike the
            // library, whose pages are fragments holding a zoomable image view.
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setTag(mediaInfo);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    int index = mediaInfos.indexOf(mediaInfo);
                    for (OnImageClickListener listener : new ArrayList<>(imageClickListeners)) {
                        listener.onClick(index);
                    }
                }
            });
            container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mediaInfo.getLoader().loadMedia(container.getContext(), imageView, new com.veinhorn.scrollgalleryview.loader.MediaLoader.SuccessCallback() {
                @Override
                public void onSuccess() {
                    imageView.invalidate();
                }
            });
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            int index = mediaInfos.indexOf(((View) object).getTag());
            return index >= 0 ? index : POSITION_NONE;
        }
    }
}
