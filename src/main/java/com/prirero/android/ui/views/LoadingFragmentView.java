package com.prirero.android.ui.views;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.material.button.MaterialButton;
import com.prirero.android.R;
import com.prirero.android.fragments.LoadingFragment;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.navdoc.NavDoc;

import java.text.NumberFormat;

/**
 * View for the loading fragment. It is not a NavFragmentView, so it keeps its own nav theme lookup
 * and progress bar toggling.
 */
public class LoadingFragmentView {

    private final LoadingFragment loadingFragment;
    private final NavDoc navDoc;

    /**
     * Translations are read once, when the instance is created.
     */
    private final String navDownloadedText = TrHelper.getInstance().find("downloading_nav.downloaded");
    private final String navOfText = TrHelper.getInstance().find("downloading_nav.of");

    private final NumberFormat numberFormat = NumberFormat.getInstance();

    final LoadingFragmentHolder loadingFragmentHolder;

    /**
     * Constructor
     * @param fragment LoadingFragment that is used as a controller.
     * @param navDoc NavDoc that is used to get nav specific theming data.
     * @param containerView {@link ViewGroup} that is used with {@link LoadingFragmentHolder}
     */
    public LoadingFragmentView(LoadingFragment fragment, NavDoc navDoc, ViewGroup containerView) {
        this.loadingFragment = fragment;
        this.navDoc = navDoc;
        // Sizes always show exactly one fraction digit, e.g. 1572864 bytes gives "1.5" and 1048576
        // gives "1.0". The decimal separator follows the default locale.
        numberFormat.setMaximumFractionDigits(1);
        numberFormat.setMinimumFractionDigits(1);
        loadingFragmentHolder = new LoadingFragmentHolder(containerView);

        // Theming runs last because it reads the holder's views.
        themeViews();
    }

    /**
     * Hides DefiniteBar.
     */
    private void hideDefiniteBar() {
        loadingFragmentHolder.definiteBar.setVisibility(View.GONE);
    }

    /**
     * Toggles between Indeterminate bar and DefiniteBar.
     * @param indeterminate Used to select what to show. Indeterminate bar or DefiniteBar.
     */
    private void setIndeterminate(boolean indeterminate) {
        if (indeterminate) {
            showProgressBar();
            hideDefiniteBar();
        } else {
            showDefiniteBar();
            hideProgressBar();
        }
    }

    /**
     * Shows DefiniteBar.
     */
    private void showDefiniteBar() {
        loadingFragmentHolder.definiteBar.setVisibility(View.VISIBLE);
    }

    /**
     * Get nav specific theming data.
     * @return {@link JsonNode} that is navDoc specific.
     */
    public JsonNode getNavThemeDirectives() {
        return ThemeHelper.getInstance().getEventTheme().getNav(navDoc);
    }

    public LoadingFragmentHolder getViewHolder() {
        return loadingFragmentHolder;
    }

    /**
     * Hides Indeterminate progress bar.
     */
    public void hideProgressBar() {
        // The indeterminate bar may be absent from the layout.
        if (getViewHolder().loadingProgressBar != null) {
            getViewHolder().loadingProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Set progress for DefiniteBar.
     */
    public void setProgress(int progress) {
        loadingFragmentHolder.definiteBar.setProgress(progress);
    }

    /**
     *  Set progress for progress text.
     *  @param totalBytesRead Downloaded size in bytes.
     *  @param totalSize Size that need to be downloaded in bytes.
     */
    @SuppressLint("SetTextI18n")
    public void setTextProgress(int totalBytesRead, int totalSize) {
        // Bytes become megabytes through two float divisions by 1024, which avoids integer
        // truncation. For example, 3145728 of 10485760 bytes reads "<downloaded> 3.0 <of> 10.0
        // MB".
        loadingFragmentHolder.progressText.setText(navDownloadedText + " " +
                numberFormat.format(totalBytesRead / 1024f / 1024f) +
                " " + navOfText + " " +
                numberFormat.format(totalSize / 1024f / 1024f) + " MB");
    }

    /**
     * Bind listeners etc to views.
     */
    public void setupViews() {
        setIndeterminate(loadingFragment.isIndeterminate());
        loadingFragmentHolder.loadingTitle.setText(loadingFragment.getLoadingTitle());
        loadingFragmentHolder.cancelButton.setText(TrHelper.getInstance().find("general.cancel"));
        // The fragment is asked to cancel the download before it removes itself.
        loadingFragmentHolder.cancelButton.setOnClickListener(view -> {
            loadingFragment.requestDownloadingCancellation();
            loadingFragment.removeSelf();
        });
    }

    /**
     * Show Indeterminate progress bar.
     */
    public void showProgressBar() {
        if (getViewHolder().loadingProgressBar != null) {
            getViewHolder().loadingProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the nav theme directives to the views.
     */
    protected void themeViews() {
        JsonNode theme = getNavThemeDirectives();
        Themer.themeBackgroundView("content_view", loadingFragmentHolder.view, theme);
        Themer.themeTextView("title", loadingFragmentHolder.loadingTitle, theme);
        Themer.themeTextView("subtitle", loadingFragmentHolder.progressText, theme);
        Themer.themeMaterialButton("button", loadingFragmentHolder.cancelButton, theme);

        // Themes Indeterminate progress bar.
        if (loadingFragment.isIndeterminate()) {
            JsonNode defaultTheme = ThemeHelper.getInstance().getEventTheme().getDefault();
            Themer.themeEndlessProgressWheel("navigation_bar", loadingFragmentHolder.loadingProgressBar, defaultTheme);
        }
    }

    /**
     * Holder class for views.
     */
    public class LoadingFragmentHolder {
        /** Root view that is held by this class. */
        protected final ViewGroup view;
        /** Indeterminate progress bar, loading bar with animation. */
        protected final ProgressBar loadingProgressBar;
        /** Definite progress bar, that show progress as circle. */
        protected final ProgressBar definiteBar;
        /** Used to show what is loading. */
        private final TextView loadingTitle;
        /** Shows amount and total amount of downloaded nav. */
        private final TextView progressText;
        /** Used to cancel download, removes fragment that is used. */
        private final MaterialButton cancelButton;

        /**
         * Constructor that is used to initialize views with 'findViewById'.
         * @param view Need {@link ViewGroup} as view because it holds all views needed.
         */
        public LoadingFragmentHolder(ViewGroup view) {
            // The definite bar starts at 0 until the first setProgress call.
            definiteBar = view.findViewById(R.id.definite_circle_bar);
            this.view = view;
            definiteBar.setProgress(0);
            loadingTitle = view.findViewById(R.id.loading_title);
            progressText = view.findViewById(R.id.progress_text);
            cancelButton = view.findViewById(R.id.cancel_button);
            loadingProgressBar = view.findViewById(R.id.loading_progressBar);
        }
    }
}
