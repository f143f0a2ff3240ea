/*
 * Declares the two sides of the live-slides screen. The View holds the toolbar, the PDF library's
 * annotation controllers, listener registration, screen orientation and page display. The
 * presenter reacts to clicks and lifecycle calls and drives the View. register and unregister
 * bracket the listener subscriptions, and startPageMonitoring and stopPageMonitoring bracket
 * polling for the live page.
 */
package com.prirero.android.pdf.liveslides;

import androidx.annotation.NonNull;

import com.prirero.android.models.NavEvent;
import com.prirero.android.models.navdoc.VoteCommentNavDoc;
import com.pspdfkit.listeners.DocumentListener;
import com.pspdfkit.ui.special_mode.controller.AnnotationCreationController;
import com.pspdfkit.ui.special_mode.controller.AnnotationEditingController;
import com.pspdfkit.ui.special_mode.controller.TextSelectionController;
import com.pspdfkit.ui.special_mode.manager.AnnotationManager;

import java.util.List;

/**
 * The live-slides screen: the PDF view (View) and the presenter of the user's actions
 * (UserActionsListener).
 */
public interface LiveSlidesContract {

    /**
     * Passive side of the screen. Each enable/disable pair switches one toolbar action, and the
     * presenter decides which ones from the nav doc.
     */
    interface View {
        void addToolbar();

        void removeToolbar();

        void setToolbarTitle(@NonNull String title);

        void showToolbar();

        void hideToolbar();

        boolean isToolbarVisible();

        void enableEdit();

        void disableEdit();

        void enableGrid();

        void disableGrid();

        void enableQnA();

        void disableQnA();

        void enableSearch();

        void disableSearch();

        void enableSharing();

        void disableSharing();

        void enableVoting();

        void disableVoting();

        void showEditView();

        void hideEditView();

        /**
         * The presenter treats a visible edit view as "annotating in progress" and holds back live
         * page changes while it is shown.
         */
        boolean isEditViewVisible();

        /**
         * Each bind/unbind pair gives the view the library's controller while a mode is active;
         * unbind is called when that mode ends.
         */
        void bindAnnotationCreationController(AnnotationCreationController controller);

        void unbindAnnotationCreationController();

        void bindAnnotationEditingController(AnnotationEditingController controller);

        void unbindAnnotationEditingController();

        void bindTextSelectionController(TextSelectionController controller);

        void unbindTextSelectionController();

        /**
         * The presenter registers itself in register() and removes the same instance in
         * unregister().
         */
        void registerAnnotationCreationModeChangeListener(@NonNull AnnotationManager.OnAnnotationCreationModeChangeListener listener);

        void unregisterAnnotationCreationModeChangeListener(@NonNull AnnotationManager.OnAnnotationCreationModeChangeListener listener);

        void registerAnnotationEditingModeChangeListener(@NonNull AnnotationManager.OnAnnotationEditingModeChangeListener listener);

        void unregisterAnnotationEditingModeChangeListener(@NonNull AnnotationManager.OnAnnotationEditingModeChangeListener listener);

        void registerDocumentListener(@NonNull DocumentListener listener);

        void unregisterDocumentListener(@NonNull DocumentListener listener);

        /**
         * Called when annotation creation starts and ends, so the screen cannot rotate in the
         * middle of drawing.
         */
        void lockScreenInPortraitMode();

        void clearScreenOrientationMode();

        void showPage(int page);

        void showToastMessage(@NonNull String message);

        /**
         * Opened only when the nav doc carries a voting nav doc.
         */
        void showVotingFragment(@NonNull VoteCommentNavDoc voteCommentNavDoc);

        void executeNavEvents(@NonNull List<NavEvent> navEvents);
    }

    /**
     * Implemented by LiveSlidesPresenter and called by the screen.
     */
    interface UserActionsListener {
        /**
         * @return true when the presenter handled the back press.
         */
        boolean backClicked();

        void editClicked();

        void questionAndAnswerClicked();

        void votingClicked();

        /**
         * The presenter handles this by closing an open edit view, which ends the annotation mode.
         */
        void saveConfiguration();

        void register();

        void unregister();

        /**
         * Calling start while monitoring is already running does nothing in the presenter; stop
         * makes a fresh start possible again.
         */
        void startPageMonitoring();

        void stopPageMonitoring();
    }
}
