/*
 * A PdfFragment set up by the arguments that newBundleWithPdfFileUriAndNavDoc builds. onCreate
 * reads the file Uri and sets it as the custom document source, read through the content resolver.
 * onViewCreated then adds a toolbar, makes it the activity's support action bar with the nav doc's
 * rendered title, and pops the navigation back stack when up is pressed. The host activity must be
 * a PrireRoActivity.
 */
package com.prirero.android.pdf.showpdf;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.navigation.fragment.NavHostFragment;

import com.prirero.android.R;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.models.navdoc.DocumentNavDoc;
import com.prirero.android.utils.RenderValues;
import com.pspdfkit.document.DocumentSource;
import com.pspdfkit.document.providers.ContentResolverDataProvider;
import com.pspdfkit.ui.PdfFragment;

/**
 * Shows a downloaded PDF document under a toolbar with its title and a back button.
 */
public class ShowPdfFragment extends PdfFragment {

    /**
     * Argument keys; the bundle also carries a "fullscreen" flag copied from the nav doc.
     */
    static final String NAV_DOCUMENT_ARG = "nav_document_arg";
    static final String PDF_FILE_URI_ARG = "pdf_file_uri_arg";

    public static Bundle newBundleWithPdfFileUriAndNavDoc(@NonNull Uri pdfFileUri,
                                                          @NonNull DocumentNavDoc navDocument) {
        // @NonNull is not enforced at run time, so these checks fail at once with a
        // RuntimeException instead of failing later when the arguments are read.
        if (pdfFileUri == null) throw new RuntimeException("PdfFileUri is NULL!");
        if (navDocument == null) throw new RuntimeException("NavDocument is NULL!");

        final Bundle args = new Bundle();
        // Read back as a Serializable in onViewCreated to render the title.
        args.putSerializable(NAV_DOCUMENT_ARG, navDocument);
        args.putParcelable(PDF_FILE_URI_ARG, pdfFileUri);
        args.putBoolean("fullscreen", navDocument.isFullscreen());
        return args;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Uri pdfFileUri = requireArguments().getParcelable(PDF_FILE_URI_ARG);
        // The document source is set here in onCreate, before the fragment's view exists.
        setCustomPdfSource(new DocumentSource(new ContentResolverDataProvider(pdfFileUri)));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Inflated with a null parent, so the layout params given to addView below decide its
        // size.
        final Toolbar toolbar = (Toolbar) getLayoutInflater().inflate(R.layout.toolbar_fragment, null);
        toolbar.setId(R.id.fragment_toolbar_id);
        ((ViewGroup) view).addView(toolbar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The cast throws ClassCastException if another activity hosts this fragment.
        final PrireRoActivity activity = (PrireRoActivity) requireActivity();
        activity.setSupportActionBar(toolbar);
        // setSupportActionBar has just run, so getSupportActionBar returns this toolbar's action
        // bar here.
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final DocumentNavDoc navDoc = (DocumentNavDoc) requireArguments().getSerializable(NAV_DOCUMENT_ARG);
        // Rendered the same way as the live-slides title; a null result shows as an empty title.
        final String title = MustacheHelper.execute(navDoc.getTitle(), new RenderValues());
        activity.getSupportActionBar().setTitle(title == null ? "" : title);
        // The up arrow removes this screen through the navigation controller rather than finishing
        // the activity.
        toolbar.setNavigationOnClickListener(v -> NavHostFragment.findNavController(this).popBackStack());
        // Paints the fragment's root view with the platform's light background colour.
        view.setBackgroundColor(getResources().getColor(android.R.color.background_light));
    }
}
