/*
 * Declares NoteView, the operations a note presenter drives on the screen: keyboard, hint labels,
 * media bar, the delete menu item, the note body's child views by index, closing the view, and
 * picking and sharing images.
 */
package com.prirero.android.notes;

import android.net.Uri;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * What the note presenter asks of the note screen.
 */
public interface NotesContract {

    interface NoteView {
        void initMenuItems();

        void hideKeyboard();

        void updateHintLabels();

        void showMediaBar();

        void hideMediaBar();

        boolean isOpenedFromResult();

        void enableDeleteNoteMenuItem();

        void disableDeleteNoteMenuItem();

        void themeMenu();

        /**
         * getChildCount and getChildAt together let a caller walk the body's child views by
         * position.
         */
        int getChildCount();

        View getChildAt(int index);

        void removeViewAt(int index);

        void removeImageView(long index);

        void removeView(@NonNull View view);

        void showKeyboard(@NonNull View view);

        void closeView();

        void requestImageFromGallery();

        void shareImage(@NonNull Uri uri);
    }
}
