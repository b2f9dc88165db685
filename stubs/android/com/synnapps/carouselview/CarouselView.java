// Stand-in for CarouselView (the library is not served here): a ViewPager of images, without indicator or auto-scroll.
package com.synnapps.carouselview;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Shows a ViewPager of ImageViews that the image listener fills; setting the page count or the
 * listener rebuilds the adapter and then reapplies the kept current item without animation.
 */
public class CarouselView extends FrameLayout {
    private final ViewPager pager;
    private int pageCount;
    private int currentItem;
    private ImageListener imageListener;

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        resetPages();
    }

    public void setImageListener(ImageListener imageListener) {
        this.imageListener = imageListener;
        resetPages();
    }

    /** Kept, so that an item set before the pages exist is shown once they do. */
    public void setCurrentItem(int item) {
        currentItem = item;
        pager.setCurrentItem(item);
    }

    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pager.addOnPageChangeListener(listener);
    }

    /** No indicator is drawn here. */
    public void setIndicatorVisibility(int visibility) {
    }

    /** The pages never turn by themselves here. */
    public void stopCarousel() {
    }

    private void resetPages() {
        pager.setAdapter(new Pages());
        pager.setCurrentItem(currentItem, false);
    }

    private class Pages extends PagerAdapter {
        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(getContext());
            // Without a listener, each page stays a blank ImageView.
            if (imageListener != null) {
                imageListener.setImageForPosition(position, imageView);
            }
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
