/*
 * Connects the note screen to a NoteDocument kept in the event database. The constructor starts
 * the load once. Until showNote runs, note is null and the edit handlers return early. Edits
 * change the note's element list in place and call onChange, which restarts a main-thread timer.
 * save turns the note into a map and writes it in a background task. The saving, saveAgain and
 * deleteRequested flags keep one write at a time and make a delete wait for it. The saved flag
 * decides whether a delete touches the database and whether the delete menu item is enabled.
 */
package com.prirero.android.notes;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import com.fasterxml.jackson.core.type.TypeReference;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.exceptions.DatabaseOperationException;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.FileHelper;
import com.prirero.android.models.AppScriptInfo;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.models.ReplStreamType;
import com.prirero.android.models.ds.SourceLoader;
import com.prirero.android.notes.model.NoteDocument;
import com.prirero.android.notes.model.NoteNavDoc;
import com.prirero.android.notes.ui.NoteImageView;
import com.prirero.android.notes.ui.NotesEditText;
import com.prirero.android.services.ReplicationManager;
import com.prirero.android.ui.views.NavFragmentView;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * The note editor's logic. It loads the note (from the event database by "note_id", or the first
 * row of the data source with "get_from_ds"), keeps the note's elements in step with the edits,
 * and saves the note a second after the last change, or at once when leaving.
 */
public class NoteNavPresenter extends NavFragmentView<NoteNavDoc, NoteNavUi> {

    private static final String TAG = NoteNavPresenter.class.getSimpleName();
    /**
     * Quiet period after the last onChange before save runs.
     */
    private static final long SAVE_DELAY_MS = 1000;

    private final NoteNavUi ui;
    private final NavFragmentViewHolder holder;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance, so removeCallbacks cancels exactly the pending save.
     */
    private final Runnable saveRunnable = this::save;

    private NoteDocument note;
    /** True once the note is in the database. */
    private boolean saved;
    /**
     * True while a write task runs. A save asked for meanwhile only sets saveAgain, which
     * afterSave then runs.
     */
    private boolean saving;
    private boolean saveAgain;
    /**
     * False until loadMenu, so updateDeleteMenuItem leaves the menu alone before its items exist.
     */
    private boolean menuLoaded;
    /** Set by deleteNote: no more saves, and the delete waits for a save under way. */
    private boolean deleteRequested;
    /** The element that has the focus; null for the bottom edit text. */
    private NoteDocument.NoteElement activeElement;
    /** The element that the bottom edit text's text went into, once typed. */
    private NoteDocument.TextNoteElement bottomElement;

    public NoteNavPresenter(NoteNavUi ui, NoteNavDoc navDoc, View view) {
        super(ui, navDoc, view);
        this.ui = ui;
        holder = new NavFragmentViewHolder(view) { };
        // The load starts from the constructor. setupViews only calls loadNote.
        setupViews();
    }

    @Override
    public void setupViews() {
        loadNote();
    }

    private String getNoteId() {
        Object noteId = getNavDoc().getFeatures().get("note_id");
        // With no "note_id" feature and a nav doc id of "42", the id is "note_42".
        return noteId != null ? String.valueOf(noteId) : "note_" + getNavDoc().getId();
    }

    private void loadNote() {
        ui.onDsLoadStart();
        SourceLoader sourceLoader = getNavDoc().getSourceLoader();
        // Only a Boolean true counts, and a source loader must exist. Otherwise the note is read
        // from the database by id.
        if (Boolean.TRUE.equals(getNavDoc().getFeatures().get("get_from_ds")) && sourceLoader != null) {
            // The callback is posted to the main handler because showNote updates the screen.
            // Empty rows give null, which showNote treats as a new note. Only the first row is
            // used.
            sourceLoader.loadSource(rows -> handler.post(() -> showNote(rows.isEmpty() ? null
                    : ObjectMapperFactory.getObjectMapper().convertValue(rows.get(0), NoteDocument.class))));
            return;
        }
        new AsyncTask<Void, Void, NoteDocument>() {
            @Override
            protected NoteDocument doInBackground(Void... voids) throws Exception {
                try {
                    // A DatabaseOperationException on the read is taken to mean no stored note, so
                    // an empty note is created.
                    return getDatabase().get(NoteDocument.class, getNoteId());
                } catch (DatabaseOperationException e) {
                    // a new note
                    return null;
                }
            }

            @Override
            protected void onSuccess(NoteDocument result) {
                showNote(result);
            }
        }.execute();
    }

    private void showNote(NoteDocument loaded) {
        // If the fragment is gone, nothing is shown and note stays null.
        if (getNavFragment() == null) {
            return;
        }
        ui.onDsLoadCompleted();
        // A loaded document counts as stored only when it has a revision. A source row without one
        // is saved as new.
        saved = loaded != null && loaded.getRev() != null;
        note = loaded != null ? loaded : new NoteDocument();
        if (note.getId() == null) {
            note.setId(getNoteId());
        }

        // A note with a contents string and no elements is shown through setNoteContents. Any
        // other note is shown as its elements followed by an empty bottom edit text.
        if (note.getElements().isEmpty() && note.getContents() != null) {
            ui.setNoteContents(note.getContents());
        } else {
            ui.setNoteItems(note.getElements());
            ui.createEditTextOnBottom();
        }
        showParent();
        ui.updateHintLabels();
        ui.showMediaBar();
        updateDeleteMenuItem();
    }

    @SuppressWarnings("unchecked")
    private void showParent() {
        Object parent = getNavDoc().getFeatures().get("parent");
        if (!(parent instanceof Map)) {
            ui.removeNoteParent();
            return;
        }
        Map<String, Object> parentMap = (Map<String, Object>) parent;
        // A missing "on_tap" is converted from an empty list, so the scripts list is empty rather
        // than null.
        List<AppScriptInfo> scripts = ObjectMapperFactory.getObjectMapper().convertValue(
                parentMap.get("on_tap") != null ? parentMap.get("on_tap") : new java.util.ArrayList<>(),
                new TypeReference<List<AppScriptInfo>>() { });
        ui.showNoteParent(String.valueOf(parentMap.get("title")), scripts);
    }

    private PrireRoDatabase getDatabase() {
        return PrireRoApplication.getInstance().getActiveEvent().getEventDatabase();
    }

    /** Any change of the note: it is saved once the edits pause. */
    public void onChange() {
        // Each change pushes the save back. Changes at 0 ms and 600 ms lead to one save at 1600
        // ms.
        handler.removeCallbacks(saveRunnable);
        handler.postDelayed(saveRunnable, SAVE_DELAY_MS);
    }

    /**
     * Writes the note, unless it is a new note with nothing in it. Saves asked for meanwhile run
     * after this one, with its new revision.
     */
    private void save() {
        // Back and destroy call this directly, so a pending timed save is cancelled first.
        handler.removeCallbacks(saveRunnable);
        // A new note with nothing in it is never written. A stored note that has been emptied is
        // still written.
        if (note == null || deleteRequested || (!saved && note.isEmpty())) {
            return;
        }
        if (saving) {
            saveAgain = true;
            return;
        }
        saving = true;
        PrireRoEvent event = PrireRoApplication.getInstance().getActiveEvent();
        // The owner and the update time, in seconds, are set again on each save.
        note.setOwner(event.getPersonId());
        note.setTimestampUpdated(System.currentTimeMillis() / 1000);
        // The map is built on the main thread before the task. Edits made during the write wait
        // for the next save.
        final Map<String, Object> properties = ObjectMapperFactory.getObjectMapper()
                .convertValue(note, new TypeReference<Map<String, Object>>() { });
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) throws Exception {
                PrireRoDatabase database = event.getEventDatabase();
                // After the write the upstream replication is flushed. The stored document's
                // "_rev" is then read back so onSuccess can put it on the note for the next write.
                String id = database.create(properties);
                ReplicationManager.INSTANCE.flushReplication(ReplStreamType.UPSTREAM);
                return (String) database.get(Map.class, id).get("_rev");
            }

            @Override
            protected void onSuccess(String rev) {
                note.setRev(rev);
                saved = true;
                afterSave();
                updateDeleteMenuItem();
            }

            @Override
            protected void onError(Throwable e) {
                super.onError(e);
                PrireRoLog.e(TAG, "Unable to save the note", e);
                // The flags are reset on failure too, so a pending save or delete still runs.
                afterSave();
            }
        }.execute();
    }

    private void afterSave() {
        saving = false;
        // A requested delete comes before a pending saveAgain, which is then dropped.
        if (deleteRequested) {
            deleteFromDatabase();
        } else if (saveAgain) {
            saveAgain = false;
            save();
        }
    }

    private void updateDeleteMenuItem() {
        // before the menu exists, loadMenu sets the item
        if (!menuLoaded) {
            return;
        }
        // Deleting is offered only once the note is in the database.
        if (saved) {
            ui.enableDeleteNoteMenuItem();
        } else {
            ui.disableDeleteNoteMenuItem();
        }
    }

    public void loadMenu() {
        ui.initMenuItems();
        // Set before updateDeleteMenuItem so the item at once reflects the saved state.
        menuLoaded = true;
        updateDeleteMenuItem();
        ui.themeMenu();
    }

    public void setActiveNoteElement(NoteDocument.NoteElement element) {
        activeElement = element;
        ui.showMediaBar();
    }

    public void editTextFocused() {
        activeElement = null;
        ui.showMediaBar();
    }

    /**
     * The bottom edit text's first character makes it a text element of the note.
     */
    public void editTextChanged(Editable text, NotesEditText editText) {
        if (note == null) {
            return;
        }
        // The bottom element is made on the first non-empty text and appended to the elements.
        // Later changes, even back to empty, update that same element.
        if (bottomElement == null) {
            if (text.length() == 0) {
                return;
            }
            bottomElement = new NoteDocument.TextNoteElement();
            note.getElements().add(bottomElement);
        }
        bottomElement.setText(text.toString());
        onChange();
    }

    @Deprecated
    public void onLegacyTextChanged(String text) {
        // Replaces the single contents string used by notes without elements.
        note.setContents(text);
        onChange();
    }

    public void notesLayoutClicked() {
        int count = ui.getChildCount();
        // Focuses the last child only when it is an edit text.
        if (count > 0 && ui.getChildAt(count - 1) instanceof EditText) {
            View last = ui.getChildAt(count - 1);
            last.requestFocus();
            ui.showKeyboard(last);
        }
    }

    public void galleryClicked() {
        ui.requestImageFromGallery();
    }

    /**
     * Delete pressed in an empty edit text: it takes away the image just above it, or else the
     * empty text element itself, moving to the view above.
     */
    public void deleteOnEmptyEditText() {
        int index = focusedChildIndex();
        // Nothing happens when no child has focus (-1), when the first child has focus, or when
        // the focused edit text still has text.
        if (index <= 0 || !(ui.getChildAt(index) instanceof EditText)
                || ((EditText) ui.getChildAt(index)).length() > 0) {
            return;
        }
        View previous = ui.getChildAt(index - 1);
        if (previous instanceof NoteImageView) {
            // An image view's tag is the Long timestamp that its ImageNoteElement also holds.
            removeItem(findImageElement((Long) previous.getTag()), (NoteImageView) previous);
            return;
        }
        // The element in focus is the active element, or the bottom element while the bottom edit
        // text has focus. If nothing was typed there, only the view is removed.
        NoteDocument.NoteElement focused = activeElement != null ? activeElement : bottomElement;
        if (focused != null) {
            note.getElements().remove(focused);
            if (focused == bottomElement) {
                bottomElement = null;
            }
        }
        // The view is removed before focus moves to the view above it.
        ui.removeViewAt(index);
        previous.requestFocus();
        ui.showKeyboard(previous);
        ui.updateHintLabels();
        onChange();
    }

    private int focusedChildIndex() {
        for (int i = 0; i < ui.getChildCount(); i++) {
            if (ui.getChildAt(i).hasFocus()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first image element with this timestamp, or null. removeItem then removes
     * nothing from the list but still removes the view.
     */
    private NoteDocument.NoteElement findImageElement(long timestamp) {
        for (NoteDocument.NoteElement element : note.getElements()) {
            if (element instanceof NoteDocument.ImageNoteElement
                    && ((NoteDocument.ImageNoteElement) element).getTimestamp() == timestamp) {
                return element;
            }
        }
        return null;
    }

    public void removeItem(NoteDocument.NoteElement element, NoteImageView imageView) {
        note.getElements().remove(element);
        if (imageView != null) {
            ui.removeView(imageView);
        }
        // Clearing the active element keeps later inserts from indexing an element that is gone.
        if (activeElement == element) {
            activeElement = null;
        }
        ui.updateHintLabels();
        onChange();
    }

    /**
     * Copies the picked or taken image into the app's files, so the note keeps it, and adds it
     * after the focused element (or at the end).
     */
    public void addImage(Uri uri) {
        if (note == null) {
            return;
        }
        final Context context = ui.requireContext().getApplicationContext();
        final long timestamp = System.currentTimeMillis();
        // For note "note_42" at time 1234 the file is notes/note_42_1234.jpg in the app's files
        // directory.
        final File file = new File(new File(context.getFilesDir(), "notes"), note.getId() + "_" + timestamp + ".jpg");
        new SimpleTask() {
            @Override
            protected void doInBackground() throws Exception {
                // Creates the notes directory the first time an image is added.
                file.getParentFile().mkdirs();
                try (InputStream in = context.getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[FileHelper.readBufferDefaultSize];
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, read);
                    }
                }
            }

            @Override
            protected void onSuccess() {
                if (getNavFragment() == null) {
                    return;
                }
                List<NoteDocument.NoteElement> elements = note.getElements();
                // If the active element is at index 2, the image goes to index 3. With no active
                // element it goes at the end.
                int position = activeElement != null ? elements.indexOf(activeElement) + 1 : elements.size();
                elements.add(position, new NoteDocument.ImageNoteElement(timestamp, Uri.fromFile(file).toString()));
                // the bottom edit text starts empty again after the image
                bottomElement = null;
                // The whole list is drawn again, with a fresh bottom edit text below it.
                ui.setNoteItems(elements);
                ui.createEditTextOnBottom();
                ui.updateHintLabels();
                onChange();
            }
        }.execute();
    }

    public void shareImageClicked(NoteDocument.ImageNoteElement element) {
        Uri uri = Uri.parse(element.getUrl());
        // A file URI is turned into one from FileHelper before sharing. Other URIs are shared as
        // they are.
        if ("file".equals(uri.getScheme())) {
            uri = FileHelper.getUriFromFile(new File(uri.getPath()));
        }
        ui.shareImage(uri);
    }

    /**
     * Saves what is pending; back then leaves the screen.
     */
    public boolean backButtonPressed() {
        save();
        ui.hideKeyboard();
        // Returning false leaves the back press unhandled.
        return false;
    }

    public void deleteNote() {
        // Cancels the timed save. If a write is under way, afterSave starts the delete when it
        // ends.
        handler.removeCallbacks(saveRunnable);
        deleteRequested = true;
        if (!saving) {
            deleteFromDatabase();
        }
    }

    private void deleteFromDatabase() {
        // Read on the main thread. A note that was never stored is not deleted from the database;
        // the view only closes.
        final boolean inDatabase = saved;
        // If the note has not loaded yet, the id is worked out from the nav doc.
        final String noteId = note != null ? note.getId() : getNoteId();
        new SimpleTask() {
            @Override
            protected void doInBackground() throws Exception {
                if (inDatabase) {
                    getDatabase().delete(noteId);
                    ReplicationManager.INSTANCE.flushReplication(ReplStreamType.UPSTREAM);
                }
            }

            @Override
            protected void onSuccess() {
                // The view closes only after the delete task succeeds.
                ui.closeView();
            }
        }.execute();
    }

    @Override
    public void onDestroyFragmentView() {
        // what is still waiting is written now
        save();
        super.onDestroyFragmentView();
    }

    @Override
    public NavFragmentViewHolder getViewHolder() {
        return holder;
    }
}
