/*
 * Shows one carousel page: an image loaded from the "img" argument plus up to four optional texts
 * (a title and top, golden and bottom captions), all read from the fragment arguments in
 * onCreateView. Directives given through setDirectives before the view is created are applied
 * there by themeViews; directives set later are only stored. hideData, showData and addOnTapAction
 * use the views assigned in onCreateView, so they must be called after it. Once the image has
 * loaded, a posted task sizes the image's parent to the image and places the golden caption 62% of
 * the way down it.
 */
package com.prirero.android.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.R;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.NavEvent;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.image.ImageLoader;

public class CarouselPageFragment extends Fragment {

    protected static final String TAG = CarouselPageFragment.class.getSimpleName();
    /**
     * Theming JSON, read only once in onCreateView, so it must be set before the view is created
     * to have any visible effect.
     */
    private JsonNode mDirectives;
    private TextView title;
    private TextView captionTop;
    private TextView captionGolden;
    private TextView captionBottom;
    private ImageView imageView;

    /**
     * Texts copied from the arguments; whether each is empty decides both whether its view gets
     * text and whether hideData and showData touch that view.
     */
    private String imageTitle;
    private String imageCaptionTop;
    private String imageCaptionGolden;
    private String imageCaptionBottom;

    private String imgPath;

    /**
     * Tapping the image runs the nav document's event specs for LastPageTap with fresh
     * RenderValues; each call replaces the previous listener, and imageView is null until
     * onCreateView has run.
     */
    public void addOnTapAction(final NavFragment fragment, final NavDoc navDocument) {
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.executeEvents(navDocument.getNavEventSpecs(), NavEvent.NavEventType.LastPageTap, new RenderValues());
            }
        });
    }

    public JsonNode getDirectives() {
        return mDirectives;
    }

    /**
     * Only views with non-empty text are hidden. The title becomes INVISIBLE and keeps its layout
     * space, while the captions become GONE and release theirs; views for empty texts keep their
     * layout-defined visibility.
     */
    public void hideData() {
        if (!TextUtils.isEmpty(imageTitle)) {
            title.setVisibility(View.INVISIBLE);
        }
        if (!TextUtils.isEmpty(imageCaptionTop)) {
            captionTop.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(imageCaptionGolden)) {
            captionGolden.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(imageCaptionBottom)) {
            captionBottom.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_carousel_page, container, false);

        imageView = (ImageView) rootView.findViewById(R.id.image);
        title = (TextView) rootView.findViewById(R.id.title);
        captionTop = (TextView) rootView.findViewById(R.id.caption_top);
        captionGolden = (TextView) rootView.findViewById(R.id.caption_golden);
        captionBottom = (TextView) rootView.findViewById(R.id.caption_bottom);

        // A fragment created without arguments throws a NullPointerException here; a missing key
        // yields null, which TextUtils.isEmpty treats as empty.
        imageTitle = getArguments().getString("title");
        imageCaptionTop = getArguments().getString("caption_top");
        imageCaptionGolden = getArguments().getString("caption_golden");
        imageCaptionBottom = getArguments().getString("caption_bottom");
        imgPath = getArguments().getString("img");

        // Views for empty texts keep whatever text the layout gives them.
        if (!TextUtils.isEmpty(imageTitle)) {
            title.setText(imageTitle);
        }

        if (!TextUtils.isEmpty(imageCaptionTop)) {
            captionTop.setText(imageCaptionTop);
        }

        if (!TextUtils.isEmpty(imageCaptionGolden)) {
            captionGolden.setText(imageCaptionGolden);
        }

        if (!TextUtils.isEmpty(imageCaptionBottom)) {
            captionBottom.setText(imageCaptionBottom);
        }

        ImageLoader.displayImage(imgPath, imageView, new ImageLoader.ImageLoadingListener() {
            @Override
            public void onLoadingComplete(@Nullable Drawable drawable) {
                // Posted to the view's queue so it runs after layout has measured the new drawable
                // and getWidth/getHeight reflect it; the parent's layout params are then set in
                // place to exactly the image's size, so the captions inside it are laid out over
                // the image's area.
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        ((View) imageView.getParent()).getLayoutParams().width = imageView.getWidth();
                        ((View) imageView.getParent()).getLayoutParams().height = imageView.getHeight();

                        if (!TextUtils.isEmpty(imageCaptionGolden)) {
                            RelativeLayout.LayoutParams positionParams = (RelativeLayout.LayoutParams) captionGolden.getLayoutParams();
                            // Top margin at 62% of the image height; for example, a 500 px tall
                            // image gives (int) (500 * 0.62) = 310 px.
                            positionParams.setMargins(0, (int) (imageView.getHeight() * 0.62), 0, 0);
                            captionGolden.setLayoutParams(positionParams);
                        }
                    }
                });
            }
        });

        // Only directives set before this point are applied; themeViews reads the caption views,
        // so it cannot run earlier.
        if (mDirectives != null) {
            themeViews(mDirectives);
        }

        return rootView;
    }

    public void setDirectives(JsonNode directives) {
        mDirectives = directives;
    }

    public void showData() {
        if (!TextUtils.isEmpty(imageTitle)) {
            title.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(imageCaptionTop)) {
            captionTop.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(imageCaptionGolden)) {
            captionGolden.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(imageCaptionBottom)) {
            captionBottom.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The title is themed from the root directives and each caption from its own section
     * (header_view, content_view, footer_view) under the "title" key, then each caption's
     * horizontal alignment is read from that section.
     */
    protected void themeViews(JsonNode directives) {
        Themer.themeTextView("title", title, directives);
        Themer.themeTextView("title", captionTop, directives.get("header_view"));
        Themer.themeTextView("title", captionGolden, directives.get("content_view"));
        Themer.themeTextView("title", captionBottom, directives.get("footer_view"));

        // If any node on the path is missing, get returns null and the chain throws, which is
        // caught and logged so that this caption's rules stay unchanged; a value other than "left"
        // or "right" adds no rule.
        try {
            String alignment = directives.get("header_view").get("title").get("alignment").asText();
            RelativeLayout.LayoutParams positionParams = (RelativeLayout.LayoutParams) captionTop.getLayoutParams();
            if (alignment.equals("left")) {
                positionParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            } else if (alignment.equals("right")) {
                positionParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            captionTop.setLayoutParams(positionParams);
        } catch (Exception e) {
            PrireRoLog.v(TAG, "No alignment for top caption");
        }

        // Same alignment handling for the golden caption, read from content_view.
        try {
            String alignment = directives.get("content_view").get("title").get("alignment").asText();
            RelativeLayout.LayoutParams positionParams = (RelativeLayout.LayoutParams) captionGolden.getLayoutParams();
            if (alignment.equals("left")) {
                positionParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            } else if (alignment.equals("right")) {
                positionParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            captionGolden.setLayoutParams(positionParams);
        } catch (Exception e) {
            PrireRoLog.v(TAG, "No alignment for golden caption");
        }

        // Same alignment handling for the bottom caption, read from footer_view.
        try {
            String alignment = directives.get("footer_view").get("title").get("alignment").asText();
            RelativeLayout.LayoutParams positionParams = (RelativeLayout.LayoutParams) captionBottom.getLayoutParams();
            if (alignment.equals("left")) {
                positionParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            } else if (alignment.equals("right")) {
                positionParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            captionBottom.setLayoutParams(positionParams);
        } catch (Exception e) {
            PrireRoLog.v(TAG, "No alignment for bottom caption");
        }
    }
}
