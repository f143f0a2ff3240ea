/*
 * Shows a list of slide maps in a ViewPager and keeps the fragment told of the selected position.
 * displaySlides installs a new SlidesAdapter each time; the adapter builds one
 * CarouselPageFragment per slide from five string arguments and the theme directives. It remembers
 * the last slide's page from instantiateItem until finishUpdate, when that page has a view and can
 * take the tap action.
 */
package com.prirero.android.ui.views;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.prirero.android.R;
import com.prirero.android.fragments.CarouselNavFragment;
import com.prirero.android.fragments.CarouselPageFragment;
import com.prirero.android.models.navdoc.NavDoc;

import java.util.List;
import java.util.Map;

/**
 * The carousel: a pager of image pages, one per slide. Tapping the image of the last page runs
 * the nav doc's LastPageTap events.
 */
public class CarouselFragmentView extends NavFragmentView<NavDoc, CarouselNavFragment> {

    private final NavFragmentViewHolder viewHolder;
    private final ViewPager pager;

    public CarouselFragmentView(CarouselNavFragment fragment, NavDoc navDoc, View containerView) {
        super(fragment, navDoc, containerView);
        viewHolder = new NavFragmentViewHolder(containerView);
        pager = containerView.findViewById(R.id.pager);
        // Fires whenever the shown page changes, so the fragment's stored position follows swipes
        // and the jump in displaySlides.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                getNavFragment().setPosition(position);
            }
        });
    }

    private static String string(Map<String, Object> slide, String key) {
        Object value = slide.get(key);
        // A non-string value becomes its String.valueOf text, so 3 becomes "3"; a missing key
        // stays null.
        return value == null ? null : String.valueOf(value);
    }

    public void displaySlides(List<Map<String, Object>> slides, int position) {
        pager.setAdapter(new SlidesAdapter(slides));
        // The position is clamped to the last slide: five slides with position 7 show index 4, and
        // an empty list gives index 0.
        pager.setCurrentItem(Math.min(position, Math.max(0, slides.size() - 1)), false);
    }

    @Override
    public void setupViews() {
        themeViews();
    }

    @Override
    public NavFragmentViewHolder getViewHolder() {
        return viewHolder;
    }

    private class SlidesAdapter extends FragmentStatePagerAdapter {

        private final List<Map<String, Object>> slides;
        private CarouselPageFragment lastPage;

        SlidesAdapter(List<Map<String, Object>> slides) {
            // The pages belong to the carousel fragment's child manager, and only the current page
            // is resumed.
            super(getNavFragment().getChildFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.slides = slides;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            Map<String, Object> slide = slides.get(position);
            Bundle args = new Bundle();
            // A key missing from the slide is put as a null string, so the page sees it as absent.
            for (String key : new String[]{"title", "caption_top", "caption_golden", "caption_bottom", "img"}) {
                args.putString(key, string(slide, key));
            }
            CarouselPageFragment page = new CarouselPageFragment();
            page.setArguments(args);
            page.setDirectives(getNavThemeDirectives());
            return page;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            Object page = super.instantiateItem(container, position);
            // Any page object for the last position is remembered, whether created now or reused
            // by the state adapter.
            if (position == slides.size() - 1) {
                lastPage = (CarouselPageFragment) page;
            }
            return page;
        }

        @Override
        public void finishUpdate(@NonNull ViewGroup container) {
            super.finishUpdate(container);
            // The page's image exists only once the transaction has created its view.
            if (lastPage != null && lastPage.getView() != null) {
                // Cleared after wiring, so the action is added once per instantiation instead of
                // on every later finishUpdate.
                lastPage.addOnTapAction(getNavFragment(), getNavDoc());
                lastPage = null;
            }
        }

        @Override
        public int getCount() {
            return slides.size();
        }
    }
}
