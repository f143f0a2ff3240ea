/*
 * Shows a loaded PDF as slides inside the PSPDFKit PdfFragment: horizontal paging, one page per
 * screen, fitted to the screen. It is the view half of a presenter pairing. A LiveSlidesPresenter
 * built in onCreate gets the back presses, the edit, Q&A and voting clicks, and the lifecycle
 * events. The fragment in turn exposes View methods for toolbar buttons, paging, toasts, screen
 * orientation and navigation. The fragment must be created with the arguments from
 * newBundleWithPdfFileUriAndNavDoc. onViewCreated then adds a top toolbar plus the
 * contextual-toolbar and inspector layers, and the bind and unbind methods show and hide these as
 * annotation and selection modes start and end.
 */
package com.prirero.android.pdf.liveslides;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.navigation.NavDirections;
import androidx.navigation.fragment.NavHostFragment;

import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.configuration.page.PageFitMode;
import com.pspdfkit.configuration.page.PageLayoutMode;
import com.pspdfkit.configuration.page.PageScrollDirection;
import com.pspdfkit.document.DocumentSource;
import com.pspdfkit.document.providers.ContentResolverDataProvider;
import com.pspdfkit.listeners.DocumentListener;
import com.pspdfkit.ui.PdfFragment;
import com.pspdfkit.ui.inspector.PropertyInspectorCoordinatorLayout;
import com.pspdfkit.ui.inspector.annotation.AnnotationCreationInspectorController;
import com.pspdfkit.ui.inspector.annotation.AnnotationEditingInspectorController;
import com.pspdfkit.ui.inspector.annotation.DefaultAnnotationCreationInspectorController;
import com.pspdfkit.ui.inspector.annotation.DefaultAnnotationEditingInspectorController;
import com.pspdfkit.ui.special_mode.controller.AnnotationCreationController;
import com.pspdfkit.ui.special_mode.controller.AnnotationEditingController;
import com.pspdfkit.ui.special_mode.controller.TextSelectionController;
import com.pspdfkit.ui.special_mode.manager.AnnotationManager;
import com.pspdfkit.ui.toolbar.AnnotationCreationToolbar;
import com.pspdfkit.ui.toolbar.AnnotationEditingToolbar;
import com.pspdfkit.ui.toolbar.TextSelectionToolbar;
import com.pspdfkit.ui.toolbar.ToolbarCoordinatorLayout;
import com.prirero.android.R;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.api.PrireRoUri;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.models.NavEvent;
import com.prirero.android.models.navdoc.DocumentNavDoc;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.models.navdoc.VoteCommentNavDoc;
import com.prirero.android.navigation.NavigationUtils;
import com.prirero.android.pdf.views.PdfToolbar;
import com.prirero.android.pdf.views.PdfToolbarImpl;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.util.Arrays;
import java.util.List;

public class LiveSlidesFragment extends PdfFragment implements
        LiveSlidesContract.View, PdfToolbar.PdfToolbarCallback {

    /**
     * newBundleWithPdfFileUriAndNavDoc fills the three PSPDFKit-prefixed keys. This class reads
     * back only the document and file URI keys, in onCreate.
     */
    static final String NAV_DOCUMENT_ARG = "nav_document_arg";
    static final String PDF_FILE_URI_ARG = "pdf_file_uri_arg";
    static final String PSPDFKIT_P_ARG = "PSPDFKit.P";
    static final String PSPDFKIT_CONTENT_SIGNATURES_ARG = "PSPDFKit.ContentSignatures";
    static final String PSPDFKIT_CONFIGURATION_ARG = "PSPDFKit.Configuration";

    /**
     * Static, so every instance shares it. Each call to newBundleWithPdfFileUriAndNavDoc rebuilds
     * it with the same settings.
     */
    private static PdfConfiguration pspdfConfiguration;
    /**
     * Created in onCreate. Back presses, the edit, Q&A and voting clicks, and the pause, start and
     * stop callbacks all forward to it.
     */
    private LiveSlidesContract.UserActionsListener userActionsListener;
    private Uri pdfFileUri;
    /**
     * Last title set. onCreateOptionsMenu applies it again after clearing the menu.
     */
    private String toolbarTitle;

    /**
     * Created in addToolbar(). Every enable and disable method below dereferences it, so none of
     * them may run before addToolbar().
     */
    private PdfToolbarImpl pdfToolbar;
    /**
     * The contextual toolbars and inspector controllers are created in addToolbarCoordinator
     * during onViewCreated. The bind methods skip any that are still null. The unbind methods and
     * isEditViewVisible assume they exist.
     */
    private ToolbarCoordinatorLayout toolbarCoordinatorLayout;
    private AnnotationCreationToolbar annotationCreationToolbar;
    private AnnotationCreationInspectorController annotationCreationInspectorController;
    private AnnotationEditingInspectorController annotationEditingInspectorController;
    private AnnotationEditingToolbar annotationEditingToolbar;
    private TextSelectionToolbar textSelectionToolbar;

    /**
     * Custom action-bar view built in addToolbar(). removeToolbar detaches it from its parent, and
     * does nothing if addToolbar() never ran.
     */
    private View actionBarButtonView;

    /**
     * Pins an inflated Toolbar to the top of the root view and makes it the activity's support
     * action bar, so every ActionBar call in this class acts on it. The root view must be a
     * ViewGroup and the host a PrireRoActivity, or the casts throw.
     */
    private void addToolbar(View parentView) {
        // Inflated with no parent, so its size and gravity come from the params set below.
        final Toolbar toolbar = (Toolbar) getLayoutInflater().inflate(R.layout.toolbar_fragment,
                null);
        toolbar.setId(R.id.fragment_toolbar_id);

        final FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP;
        ((ViewGroup) parentView).addView(toolbar, params);
        ((PrireRoActivity) requireActivity()).setSupportActionBar(toolbar);
    }

    /**
     * Adds two full-size overlay layers to the root view. One is a container holding the
     * ToolbarCoordinatorLayout where contextual toolbars appear. The other is a
     * PropertyInspectorCoordinatorLayout that both inspector controllers share. The three toolbars
     * are only created here; a bind method attaches one when it displays it.
     */
    private void addToolbarCoordinator(View parentView) {
        FrameLayout contextualToolContainer = new FrameLayout(this.getContext());
        contextualToolContainer.setId(R.id.pspdf_toolbar_coordinator_container_id);
        FrameLayout.LayoutParams containerLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        toolbarCoordinatorLayout = new ToolbarCoordinatorLayout(this.getContext());
        contextualToolContainer.addView(toolbarCoordinatorLayout);
        ViewGroup viewGroup = ((ViewGroup) parentView);
        viewGroup.addView(contextualToolContainer, containerLayoutParams);

        this.annotationCreationToolbar = new AnnotationCreationToolbar(this.getContext());
        this.textSelectionToolbar = new TextSelectionToolbar(this.getContext());
        this.annotationEditingToolbar = new AnnotationEditingToolbar(this.getContext());

        PropertyInspectorCoordinatorLayout propertyInspectorCoordinatorLayout =
                new PropertyInspectorCoordinatorLayout(this.getContext());
        // Elevation, in pixels, draws the inspector layer above sibling views that have less
        // elevation.
        propertyInspectorCoordinatorLayout.setElevation(16);
        viewGroup.addView(propertyInspectorCoordinatorLayout);

        this.annotationEditingInspectorController =
                new DefaultAnnotationEditingInspectorController(
                        this.getContext(),
                        propertyInspectorCoordinatorLayout);
        this.annotationCreationInspectorController =
                new DefaultAnnotationCreationInspectorController(
                        this.getContext(),
                        propertyInspectorCoordinatorLayout);
    }

    public static Bundle newBundleWithPdfFileUriAndNavDoc(@NonNull Uri pdfFileUri,
                                                          @NonNull NavDoc navDocument) {
        if (pdfFileUri == null) throw new RuntimeException("PdfFileUri is NULL!");
        if (navDocument == null) throw new RuntimeException("LegacyNavDocument is NULL!");

        PdfConfiguration.Builder builder = new PdfConfiguration.Builder();
        builder.scrollDirection(PageScrollDirection.HORIZONTAL);
        // Opening the document does not resume at the page last viewed.
        builder.restoreLastViewedPage(false);
        builder.zoomOutBounce(true);
        builder.layoutMode(PageLayoutMode.SINGLE);
        builder.fitMode(PageFitMode.FIT_TO_SCREEN);
        // Only highlight and note annotations can be edited.
        builder.editableAnnotationTypes(Arrays.asList(AnnotationType.HIGHLIGHT,
                                                      AnnotationType.NOTE));
        pspdfConfiguration = builder.build();

        final Bundle args = new Bundle();
        args.putStringArrayList(PSPDFKIT_P_ARG, null);
        args.putStringArrayList(PSPDFKIT_CONTENT_SIGNATURES_ARG, null);
        args.putParcelable(PSPDFKIT_CONFIGURATION_ARG, pspdfConfiguration);
        // Stored as a Serializable. onCreate casts it back to DocumentNavDoc, so callers must pass
        // that subtype although the parameter accepts any NavDoc.
        args.putSerializable(NAV_DOCUMENT_ARG, navDocument);
        args.putParcelable(PDF_FILE_URI_ARG, pdfFileUri);
        args.putBoolean("fullscreen", navDocument.isFullscreen());
        return args;
    }

    /**
     * Runs when annotation creation starts. The controller goes to the creation inspector and to
     * the creation toolbar, and that toolbar is then displayed in the coordinator.
     */
    @Override
    public void bindAnnotationCreationController(AnnotationCreationController controller) {
        if (annotationCreationInspectorController != null) {
            annotationCreationInspectorController.bindAnnotationCreationController(controller);
        }

        if (annotationCreationToolbar != null && toolbarCoordinatorLayout != null) {
            annotationCreationToolbar.bindController(controller);
            toolbarCoordinatorLayout.displayContextualToolbar(annotationCreationToolbar, true);
        }
    }

    /**
     * Same steps for editing an existing annotation, using the editing inspector and toolbar.
     */
    @Override
    public void bindAnnotationEditingController(AnnotationEditingController controller) {
        if (this.annotationEditingInspectorController != null) {
            annotationEditingInspectorController.bindAnnotationEditingController(controller);
        }

        if (annotationEditingToolbar != null && toolbarCoordinatorLayout != null) {
            annotationEditingToolbar.bindController(controller);
            toolbarCoordinatorLayout.displayContextualToolbar(annotationEditingToolbar, true);
        }
    }

    /**
     * Text selection has no inspector, so only its toolbar is bound and displayed.
     */
    @Override
    public void bindTextSelectionController(TextSelectionController controller) {
        if (textSelectionToolbar != null && toolbarCoordinatorLayout != null) {
            textSelectionToolbar.bindController(controller);
            toolbarCoordinatorLayout.displayContextualToolbar(textSelectionToolbar, true);
        }
    }

    /**
     * Undoes lockScreenInPortraitMode and lets the system choose the orientation again. Does
     * nothing while the fragment is detached from an activity.
     */
    @Override
    public void clearScreenOrientationMode() {
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    @Override
    public void disableEdit() {
        pdfToolbar.hideEdit();
    }

    @Override
    public void disableGrid() {
        pdfToolbar.hideGrid();
    }

    @Override
    public void disableQnA() {
        pdfToolbar.hideQnA();
    }

    @Override
    public void disableSearch() {
        pdfToolbar.hideSearch();
    }

    @Override
    public void disableSharing() {
        pdfToolbar.hideSharing();
    }

    @Override
    public void disableVoting() {
        pdfToolbar.hideVoting();
    }

    @Override
    public void enableEdit() {
        pdfToolbar.showEdit();
    }

    @Override
    public void enableGrid() {
        pdfToolbar.showGrid();
    }

    @Override
    public void enableQnA() {
        pdfToolbar.showQnA();
    }

    @Override
    public void enableSearch() {
        pdfToolbar.showSearch();
    }

    @Override
    public void enableSharing() {
        pdfToolbar.showSharing();
    }

    @Override
    public void enableVoting() {
        pdfToolbar.showVoting();
    }

    /**
     * Runs each event's target as an in-app URI function, with this fragment as the receiver, in
     * list order. An event that fails to render, parse or execute is logged and skipped, so the
     * rest still run. An empty list does nothing.
     */
    @Override
    public void executeNavEvents(@NonNull List<NavEvent> navEvents) {
        if (navEvents == null) throw new RuntimeException("NavEvent list is NULL!");

        for (NavEvent event : navEvents) {
            try {
                // The target is a Mustache template. It is rendered with a fresh RenderValues
                // before being parsed as a PrireRoUri.
                final String formattedUri =
                        MustacheHelper.execute(event.getTarget(), new RenderValues());
                final PrireRoUri prireRoUri = PrireRoUri.parse(formattedUri);
                prireRoUri.getFunction().execute(this);
            } catch (Exception e) {
                PrireRoLog.e("LiveSlidesFragment",
                            "Unable to execute nav event: " + event.getTarget(),
                            e);
            }
        }
    }

    @Override
    public void hideEditView() {
        // Leaves whichever special mode the base PdfFragment has active, such as annotation
        // creation or editing.
        exitCurrentlyActiveMode();
    }

    @Override
    public void hideToolbar() {
        ((PrireRoActivity) getActivity()).getSupportActionBar().hide();
    }

    /**
     * Counts as visible while any contextual toolbar is shown, including the text-selection one.
     */
    @Override
    public boolean isEditViewVisible() {
        return toolbarCoordinatorLayout.isDisplayingContextualToolbar();
    }

    @Override
    public boolean isToolbarVisible() {
        return ((PrireRoActivity) getActivity()).getSupportActionBar().isShowing();
    }

    /**
     * Does nothing while detached. clearScreenOrientationMode releases the lock.
     */
    @Override
    public void lockScreenInPortraitMode() {
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Handles back presses for as long as the fragment's view exists. The presenter gets the first
     * chance, and this screen is popped from the back stack only when backClicked() returns false.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        requireActivity().getOnBackPressedDispatcher()
                .addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        if (!userActionsListener.backClicked()) {
                            NavHostFragment.findNavController(LiveSlidesFragment.this).popBackStack();
                        }
                    }
                });
    }

    /**
     * Reads the arguments from newBundleWithPdfFileUriAndNavDoc. Without them getArguments()
     * returns null and this throws. The document goes to a new presenter. The file URI is wrapped
     * in a content-resolver data provider and set as the PDF source.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final DocumentNavDoc navDoc =
                (DocumentNavDoc) getArguments().getSerializable(NAV_DOCUMENT_ARG);

        userActionsListener = new LiveSlidesPresenter(this, navDoc);
        pdfFileUri = getArguments().getParcelable(PDF_FILE_URI_ARG);

        final ContentResolverDataProvider pdfDataProvider =
                new ContentResolverDataProvider(pdfFileUri);

        setCustomPdfSource(new DocumentSource(pdfDataProvider));
    }

    /**
     * Empties the menu after the base class has filled it, then applies the stored title again.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        setToolbarTitle(toolbarTitle);
    }

    @Override
    public void onEditClicked() {
        userActionsListener.editClicked();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The presenter saves its configuration on every pause.
        userActionsListener.saveConfiguration();
    }

    @Override
    public void onQnAClicked() {
        userActionsListener.questionAndAnswerClicked();
    }

    @Override
    public void onStart() {
        // Paired with onStop, so the presenter is registered and monitors pages only while the
        // fragment is started.
        super.onStart();
        userActionsListener.register();
        userActionsListener.startPageMonitoring();
    }

    @Override
    public void onStop() {
        super.onStop();
        userActionsListener.unregister();
        userActionsListener.stopPageMonitoring();
    }

    /**
     * Order matters. The top toolbar is added first and the overlay layers after it, so the
     * overlays draw above it. setHasOptionsMenu makes onCreateOptionsMenu run, which clears the
     * menu and sets the title.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        addToolbar(view);
        addToolbarCoordinator(view);

        view.setBackgroundColor(getResources().getColor(android.R.color.background_light));
        setHasOptionsMenu(true);
    }

    @Override
    public void onVotingClicked() {
        userActionsListener.votingClicked();
    }

    /**
     * The register and unregister methods hand presenter listeners straight to the base
     * PdfFragment. Removal only finds the same listener object that was added.
     */
    @Override
    public void registerAnnotationCreationModeChangeListener(@NonNull AnnotationManager.OnAnnotationCreationModeChangeListener listener) {
        addOnAnnotationCreationModeChangeListener(listener);
    }

    @Override
    public void registerAnnotationEditingModeChangeListener(@NonNull AnnotationManager.OnAnnotationEditingModeChangeListener listener) {
        addOnAnnotationEditingModeChangeListener(listener);
    }

    @Override
    public void registerDocumentListener(@NonNull DocumentListener listener) {
        addDocumentListener(listener);
    }

    /**
     * Detaches the custom action-bar view. pdfToolbar keeps pointing at it, so later enable and
     * disable calls still reach the detached view.
     */
    @Override
    public void removeToolbar() {
        if (actionBarButtonView != null) {
            ((ViewGroup) actionBarButtonView.getParent()).removeView(actionBarButtonView);
        }
    }

    @Override
    public void setToolbarTitle(@NonNull String title) {
        toolbarTitle = title;
        ((PrireRoActivity) getActivity()).getSupportActionBar().setTitle(title);
    }

    @Override
    public void showEditView() {
        enterAnnotationCreationMode();
    }

    /**
     * The page is passed straight through as the page index, and the change is animated.
     */
    @Override
    public void showPage(int page) {
        setPageIndex(page, true);
    }

    @Override
    public void showToastMessage(@NonNull String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showToolbar() {
        ((PrireRoActivity) getActivity()).getSupportActionBar().show();
    }

    /**
     * Navigates with this fragment's own NavController to the destination that NavigationUtils
     * maps the vote-comment document to. A null document throws before any navigation happens.
     */
    @Override
    public void showVotingFragment(@NonNull VoteCommentNavDoc voteCommentNavDoc) {
        if (voteCommentNavDoc == null) throw new RuntimeException("VoteCommentNavDoc is NULL!");

        final NavDirections action = NavigationUtils.navDocDirections(voteCommentNavDoc);
        NavHostFragment.findNavController(this).navigate(action);
    }

    /**
     * Removes the contextual toolbar being shown, then detaches the creation controller from its
     * toolbar and inspector. Assumes onViewCreated has already created them.
     */
    @Override
    public void unbindAnnotationCreationController() {
        toolbarCoordinatorLayout.removeContextualToolbar(true);
        annotationCreationToolbar.unbindController();
        annotationCreationInspectorController.unbindAnnotationCreationController();
    }

    @Override
    public void unbindAnnotationEditingController() {
        // Same teardown for annotation editing.
        toolbarCoordinatorLayout.removeContextualToolbar(true);
        annotationEditingToolbar.unbindController();
        annotationEditingInspectorController.unbindAnnotationEditingController();
    }

    @Override
    public void unbindTextSelectionController() {
        // Text selection has only a toolbar to detach.
        toolbarCoordinatorLayout.removeContextualToolbar(true);
        textSelectionToolbar.unbindController();
    }

    @Override
    public void unregisterAnnotationCreationModeChangeListener(@NonNull AnnotationManager.OnAnnotationCreationModeChangeListener listener) {
        removeOnAnnotationCreationModeChangeListener(listener);
    }

    @Override
    public void unregisterAnnotationEditingModeChangeListener(@NonNull AnnotationManager.OnAnnotationEditingModeChangeListener listener) {
        removeOnAnnotationEditingModeChangeListener(listener);
    }

    @Override
    public void unregisterDocumentListener(@NonNull DocumentListener listener) {
        removeDocumentListener(listener);
    }

    /**
     * Puts the PdfToolbarImpl buttons at the right of the support action bar as a custom view, and
     * this fragment receives their clicks. It must run after onViewCreated has installed the
     * support action bar. Calling it again replaces both pdfToolbar and the custom view.
     */
    @Override
    public void addToolbar() {
        ((PrireRoActivity) getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(true);
        pdfToolbar = new PdfToolbarImpl(this);
        actionBarButtonView = pdfToolbar.getView(getActivity().getLayoutInflater());
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                                                                   ActionBar.LayoutParams.WRAP_CONTENT,
                                                                   Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        ((PrireRoActivity) getActivity()).getSupportActionBar().setCustomView(actionBarButtonView, params);
    }

    @Override
    public void onGridClicked() {

    }

    @Override
    public void onSearchClicked() {

    }

    @Override
    public void onShareClicked() {

    }

}
