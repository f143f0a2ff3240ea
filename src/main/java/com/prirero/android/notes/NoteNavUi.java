/*
 * Shows a note as a vertical list of editable text blocks and images and passes user edits to a
 * NoteNavPresenter, which calls back through the NoteView methods here to add, remove and inspect
 * those views. Views are looked up in onCreateView, and the presenter is built in
 * onActivityCreated from navDoc and the root view before the click listeners are wired. Images
 * arrive either from the gallery picker, through onActivityResult, or from the camera dialog. Each
 * path first asks for permissions and ends in presenter.addImage. The imagesToLoad and
 * alreadyScrolled fields work together so the first set of image loads triggers one scroll to the
 * bottom.
 */
package com.prirero.android.notes;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.jakewharton.rxbinding2.view.RxView;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.appscripts.core.AppScriptRunner;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.fragments.dialogs.feed.CameraDialogCallbacks;
import com.prirero.android.fragments.dialogs.feed.CameraDialogFragment;
import com.prirero.android.fragments.feed.FullscreenImageFragment;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.FileHelper;
import com.prirero.android.helpers.ImageHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.AppScriptInfo;
import com.prirero.android.notes.dialog.DeleteNoteDialog;
import com.prirero.android.notes.model.NoteDocument;
import com.prirero.android.notes.model.NoteNavDoc;
import com.prirero.android.notes.ui.DeleteSoftKeyListener;
import com.prirero.android.notes.ui.NoteImageView;
import com.prirero.android.notes.ui.NotesEditText;
import com.prirero.android.utils.PermissionHelper;
import com.prirero.android.utils.image.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Implements NoteView so the presenter can drive the layout, and DeleteNoteDialogListener so a
 * confirmed deletion comes back through onNoteRemoveConfirmed.
 */
public class NoteNavUi extends NavFragment<NoteNavDoc, NoteNavPresenter> implements NotesContract.NoteView, DeleteNoteDialog.DeleteNoteDialogListener {

	private static final String I18N_DELETE = "general.delete";
	private static final String I18N_NOTE_HINT = "note_nav.write_note_hint";
	private static final String I18N_SHARE = "general.share";
	/**
	 * These ids are only compared inside the image long-press popup listener, so they need only
	 * differ from each other.
	 */
	private static final int MENU_ID_DELETE = 1;
	private static final int MENU_ID_SHARE = 2;

	private MenuItem deleteNoteMenuItem;
	private Menu newNoteMenu;
	/**
	 * Null until onActivityCreated runs; every listener here reads it at event time, so events
	 * that fire earlier would fail.
	 */
	protected NoteNavPresenter presenter;
	private LinearLayout notesLayout;
	private ConstraintLayout attachImages;
	/**
	 * Set true after any activity result, whatever its request code or outcome, and read by the
	 * presenter through isOpenedFromResult.
	 */
	private boolean openedFromResult;
	private ImageView gallery;
	private ImageView camera;
	private final static int REQUEST_CODE_PICK_FROM_GALLERY = 10101;
	private MaterialCardView noteParent;
	private TextView parentTitle;
	private View separator;
	/**
	 * Image popup menus are anchored to this fixed view, not to the image that was long-pressed.
	 */
	private View popupMenuAnchor;
	private boolean alreadyScrolled = false;
	/**
	 * Count of image loads still pending from setNoteItems. For a note with two images it starts
	 * at 2, each load callback lowers it, and the second callback scrolls. With no images, no
	 * callback here calls scrollOnInitialLoad.
	 */
	private int imagesToLoad;
	private ScrollView scrollView;
	/**
	 * Passed to the camera dialog as its supported media types. Only images are listed, which
	 * matches the empty onVideoAvailable callback.
	 */
	private ArrayList<String> mediaSupportedTypesList = new ArrayList<String>() {
		private static final long serialVersionUID = 3462080368035509068L;
		{
			add("image");
		}
	};

	private void initViews(View view) {
		notesLayout = view.findViewById(R.id.notesLayout);
		noteParent = view.findViewById(R.id.noteParent);
		parentTitle = view.findViewById(R.id.parentTitle);
		separator = view.findViewById(R.id.noteSeparator);
		popupMenuAnchor = view.findViewById(R.id.popupMenuAnchor);
		scrollView = view.findViewById(R.id.noteScrollView);
		attachImages = view.findViewById(R.id.attachImagesLayout);
		gallery = view.findViewById(R.id.ivGallery);
		camera = view.findViewById(R.id.ivCamera);
	}

	/**
	 * Runs at most once per fragment instance. The scroll is posted so it runs after the layout
	 * has measured the newly loaded images; otherwise fullScroll would stop short of the real
	 * bottom.
	 */
	private void scrollOnInitialLoad() {
		if(!alreadyScrolled && imagesToLoad == 0) {
			scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
			alreadyScrolled = true;
		}
	}

	/**
	 * Builds an editor bound to an existing text element. Every edit is written back into that
	 * element, and gaining focus makes it the presenter's active element.
	 */
	private EditText createEditTextView(NoteDocument.TextNoteElement element) {
		// A delete key press in an already empty editor is handed to the presenter instead of
		// being ignored.
		EditText editText = new NotesEditText(getContext(), new DeleteSoftKeyListener() {
			@Override
			public void onEmptyEditTextDeletePressed() {
				presenter.deleteOnEmptyEditText();
			}
		});
		editText.setId(R.id.notes_edit_text);
		editText.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		editText.setText(element.getText());
		editText.setBackground(null);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				presenter.onChange();
				element.setText(s.toString());
			}
		});
		editText.setOnFocusChangeListener((v, hasFocus) -> {
			if (hasFocus) {
				presenter.setActiveNoteElement(element);
			}
		});
		return editText;
	}

	@SuppressLint("CheckResult")
	private void initListeners() {
		// Taps on the layout outside any child go to the presenter.
		notesLayout.setOnClickListener((v) -> this.presenter.notesLayoutClicked());
		// throttleFirst passes the first click and drops any others within 2000 ms, so a double
		// tap opens only one picker or camera dialog.
		RxView.clicks(gallery).throttleFirst(2000, TimeUnit.MILLISECONDS)
				.subscribe(v -> this.presenter.galleryClicked());
		RxView.clicks(camera).throttleFirst(2000, TimeUnit.MILLISECONDS)
				.subscribe(v -> {
					hideKeyboard();
					// Built once per click and captured by onGranted below, so the dialog gets the
					// media type list.
					Bundle args = new Bundle();
					args.putStringArrayList("FeedCameraDialogFragment#MEDIA_SUPPORTED_TYPES_ARG",
							mediaSupportedTypesList);
					PermissionHelper.PermissionRequestCallback permissionCallback = new PermissionHelper.PermissionRequestCallback() {
						@Override
						public void onDeclined(HashMap<Boolean, List<String>> hashMap) {
							PrireRoApplication app = PrireRoApplication.getInstance();
							// Only when the list under key false is empty does this show a
							// settings dialog. The first permission under key true chooses the
							// message, and any permission other than the two cases leaves the
							// dialog without a message.
							if (hashMap.get(false).isEmpty()) {
								MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(app.getCurrentActivity());
								dialog.setTitle("Grant permissions");
								dialog.setPositiveButton("Settings",  (dialogInterface, i) -> PermissionHelper.openAppSettings());
								dialog.setNegativeButton("Cancel", null);
								String permaDeniedPermission = hashMap.get(true).get(0);
								switch (permaDeniedPermission) {
									case Manifest.permission.CAMERA:
										dialog.setMessage("You have to grant Camera permissions in order to take a photo");
										break;
									case Manifest.permission.WRITE_EXTERNAL_STORAGE:
										dialog.setMessage("You have to grant Storage permissions in order to take a photo");
										break;
								}
								dialog.show();
							}
						}

						@Override
						public void onGranted() {
							// The dialog is created inside AppHelper's onActivityVisible callback,
							// and it is shown only when the host is an AppCompatActivity;
							// otherwise nothing appears.
							AppHelper.INSTANCE.onActivityVisible(manager -> {
								CameraDialogFragment cameraDialogFragment = new CameraDialogFragment();
								cameraDialogFragment.setArguments(args);
								cameraDialogFragment.setCameraDialogCallbacks(new CameraDialogCallbacks() {
									@Override
									public void onImageAvailable(Uri uri) {
										// A photo from the camera reaches the presenter the same
										// way a gallery pick does.
										presenter.addImage(uri);
									}

									@Override
									public void onVideoAvailable(Uri uri, Bitmap bitmap) { }
								});
								if (getActivity() instanceof AppCompatActivity) {
									cameraDialogFragment.show(getActivity().getSupportFragmentManager(), "FeedCameraDialog");
								}
							});
						}
					};
					// Both permissions are requested together; onGranted runs only through the
					// callback above.
					PermissionHelper.ensurePermissions(permissionCallback, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
				});
	}

	@Override
	public void initMenuItems() {
		newNoteMenu = inflateMenu(R.menu.new_note_menu);
		deleteNoteMenuItem = newNoteMenu.findItem(R.id.menu_delete);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Registered against the view lifecycle owner, so the callback goes away with the view.
		// System back then follows the same path as the toolbar home button.
		getPrireRoActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				onBackPressed();
			}
		});
		// The presenter takes the root view, which getView only returns once onCreateView has
		// finished.
		presenter = new NoteNavPresenter(this, navDoc, getView());
		initListeners();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results for the gallery request code add an image; other results just
		// set openedFromResult.
		if(requestCode == REQUEST_CODE_PICK_FROM_GALLERY && resultCode == Activity.RESULT_OK) {
			if(data.getData()!=null) {
				presenter.addImage(data.getData());
			}
		}
		openedFromResult = true;
	}

	@Override
	protected void onReloadTriggered() { }

	public void onBackPressed() {
		// The presenter returns true when it dealt with back itself; otherwise the fragment leaves
		// the navigation stack.
		if(!presenter.backButtonPressed()) {
			NavHostFragment.findNavController(this).popBackStack();
		}
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
		// Returns true for every item, so every selection counts as handled even when it is not
		// home.
		if (menuItem.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return true;
	}

	@Override
	public boolean providesOptionsMenu() {
		return true;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflateFragmentView(inflater, container, R.layout.fragment_note);
		initViews(rootView);
		return rootView;
	}

	public void onDsLoadCompleted() {
		trackDsLoadFinished();
	}

	public void onDsLoadStart() {
		trackDsLoadStart();
	}

	@Override
	public void hideKeyboard() {
		DeviceHelper.forceHideKeyboard(getActivity());
	}

	@Override
	public void updateHintLabels() {
		// Only child index 0 can get the hint. For children [text, image, text], the first editor
		// gets the hint and the third gets none; if the first child is an image, no editor shows a
		// hint.
		for (int i = 0; i < notesLayout.getChildCount(); i++) {
			View view = notesLayout.getChildAt(i);
			if (view instanceof EditText) {
				((EditText)view).setHint(i == 0 ? getTrHelper().find(I18N_NOTE_HINT) : null);
			}
		}
	}

	@Override
	public void showMediaBar() {
		attachImages.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideMediaBar() {
		attachImages.setVisibility(View.GONE);
	}

	@Override
	public boolean isOpenedFromResult() {
		return openedFromResult;
	}

	/**
	 * Appends an editor that is not bound to any note element. Its own id tells it apart, and its
	 * focus and text changes go to separate presenter callbacks that receive the view itself.
	 */
	public EditText createEditTextOnBottom() {
		NotesEditText editText = new NotesEditText(getContext(), new DeleteSoftKeyListener() {
			@Override
			public void onEmptyEditTextDeletePressed() {
				presenter.deleteOnEmptyEditText();
			}
		});
		editText.setId(R.id.notes_edit_text_bottom);
		editText.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		editText.setBackground(null);
		// Added before the listeners are attached, so it is already in the layout when any focus
		// or text event can reach the presenter.
		notesLayout.addView(editText);
		editText.setOnFocusChangeListener((v, hasFocus) -> {
			if(hasFocus) {
				presenter.editTextFocused();
			}
		});
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				presenter.editTextChanged(s, editText);

			}
		});
		return editText;
	}

	/**
	 * Legacy single-text path: a plain EditText without the empty-delete hook, which reports the
	 * whole text on each change.
	 */
	@Deprecated
	public void setNoteContents(String contents) {
		EditText editText = new EditText(getContext());
		editText.setId(R.id.notes_edit_text);
		editText.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		editText.setText(contents);
		editText.setBackground(null);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				presenter.onLegacyTextChanged(s.toString());

			}
		});
		notesLayout.addView(editText);
	}

	/**
	 * A null or empty list leaves the current views untouched. Otherwise the layout is rebuilt
	 * from scratch in list order, and until the first scroll the image count is added to
	 * imagesToLoad.
	 */
	public void setNoteItems(List<NoteDocument.NoteElement> noteElements) {
		if (noteElements == null || noteElements.isEmpty()) return;
		notesLayout.removeAllViews();
		if (!alreadyScrolled) {
			for (NoteDocument.NoteElement noteElement : noteElements) {
				if (noteElement.getType() == NoteDocument.NoteElement.Type.IMAGE) {
					imagesToLoad++;
				}
			}
		}
		for (NoteDocument.NoteElement noteElement : noteElements) {
			switch (noteElement.getType()) {
				case TEXT:
					EditText editText = createEditTextView((NoteDocument.TextNoteElement) noteElement);
					notesLayout.addView(editText);
					break;
				case IMAGE:
					NoteImageView imageView = new NoteImageView(getContext());
					NoteDocument.ImageNoteElement imageNoteElement = (NoteDocument.ImageNoteElement) noteElement;
					// The timestamp tag is how removeImageView and getImageViewWithTag find this
					// view again through findViewWithTag.
					imageView.setTag(imageNoteElement.getTimestamp());
					imageView.setLayoutParams(new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					imageView.setOnClickListener((v) -> {
						hideKeyboard();
						imageView.requestFocus();
						// An image that failed or is still loading has no bitmap to show.
						Drawable drawable = imageView.getImage().getDrawable();
						// The instanceof check also rejects a null drawable, so the fullscreen
						// screen only ever receives a real bitmap.
						if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
							Navigation.findNavController(v).navigate(R.id.to_fragment_fullscreen_image,
									FullscreenImageFragment.fullscreenArgs(((BitmapDrawable) drawable).getBitmap()));
						}
					});
					imageView.getHighlightOverlay().setBackgroundTintList(ColorStateList.valueOf(Themer.getColorPrimary()));
					imageView.getProgressBar().getIndeterminateDrawable().setColorFilter(Themer.getColorPrimary(), PorterDuff.Mode.SRC_ATOP);
					notesLayout.addView(imageView);
					// The spinner stays visible until one of the load callbacks below hides it.
					imageView.getProgressBar().setVisibility(View.VISIBLE);
					ImageLoader.displayImage(imageNoteElement.getUrl(), imageView.getImage(), new ImageLoader.ImageLoadingListener() {
						@Override
						public void onLoadingComplete(@Nullable Drawable resource) {
							imageView.getProgressBar().setVisibility(View.GONE);
							// Failures count down as well, so the scroll still happens when some
							// images cannot be loaded.
							imagesToLoad--;
							scrollOnInitialLoad();
							imageView.getImage().setImageBitmap(ImageHelper.createBitmapFromDrawable(resource));
						}

						@Override
						public void onLoadingFailed(@Nullable Exception e) {
							imageView.getProgressBar().setVisibility(View.GONE);
							imagesToLoad--;
							scrollOnInitialLoad();
						}
					});
					imageView.setOnFocusChangeListener((v, hasFocus) -> {
						if (hasFocus) {
							presenter.setActiveNoteElement(noteElement);
						}
					});
					// The highlight stays on while the popup is open and is cleared by the dismiss
					// listener. Returning false leaves the long click unconsumed.
					imageView.setOnLongClickListener((view) -> {
						imageView.getHighlightOverlay().setVisibility(View.VISIBLE);
						PopupMenu popup = new PopupMenu(getContext(), popupMenuAnchor);
						popup.getMenu().add(0, MENU_ID_SHARE, 0, getTrHelper().find(I18N_SHARE));
						popup.getMenu().add(0, MENU_ID_DELETE, 0, getTrHelper().find(I18N_DELETE));
						popup.setOnMenuItemClickListener((item) -> {
							switch (item.getItemId()) {
								case MENU_ID_DELETE:
									presenter.removeItem(noteElement, imageView);
									return true;
								case MENU_ID_SHARE:
									presenter.shareImageClicked((NoteDocument.ImageNoteElement) noteElement);
									return true;
							}
							return false;
						});
						popup.setOnDismissListener(menu -> imageView.getHighlightOverlay().setVisibility(View.GONE));
						popup.show();
						return false;
					});
					// Delete on a focused image removes it. If that empties the layout, a fresh
					// bottom editor is added so there is still somewhere to type. Returning false
					// lets the key event carry on.
					imageView.setOnKeyListener((v, keyCode, event) -> {
						if (imageView.hasFocus()) {
							if (keyCode == KeyEvent.KEYCODE_DEL) {
								presenter.onChange();
								presenter.removeItem(noteElement, imageView);
								if(notesLayout.getChildCount() == 0) {
									createEditTextOnBottom();
								}
							}
						}
						return false;
					});
					break;
			}
		}
	}

	@Override
	public void setNavMenu() {
		super.setNavMenu();
		// The base menu is set up first; the presenter then loads its own menu state on top of it.
		presenter.loadMenu();
	}

	@Override
	public void enableDeleteNoteMenuItem() {
		// Enabling sets the translated title and a click handler that opens the confirmation
		// dialog; disabling only hides the item.
		deleteNoteMenuItem.setTitle(getTrHelper().find(I18N_DELETE));
		deleteNoteMenuItem.setOnMenuItemClickListener((item) -> {
			askForNoteDeletion();
			return true;
		});
	}

	@Override
	public void disableDeleteNoteMenuItem() {
		deleteNoteMenuItem.setVisible(false);
	}

	@Override
	public void themeMenu() {
		Themer.themeMenuIcons(newNoteMenu);
	}

	/**
	 * Nothing is shown when no fragment manager is attached. Confirmation comes back through
	 * onNoteRemoveConfirmed because this fragment is the listener.
	 */
	protected void askForNoteDeletion() {
		DeleteNoteDialog deleteNoteDialog = new DeleteNoteDialog();
		deleteNoteDialog.setListener(this);
		if (getFragmentManager() != null) {
			deleteNoteDialog.show(getFragmentManager(), "delete_note");
		}
	}

	@Override
	public void onNoteRemoveConfirmed() {
		presenter.deleteNote();
	}

	/**
	 * These index-based wrappers let the presenter walk and edit the layout's children without
	 * holding the layout itself.
	 */
	@Override
	public int getChildCount() {
		return notesLayout.getChildCount();
	}

	@Override
	public View getChildAt(int index) {
		return notesLayout.getChildAt(index);
	}

	@Override
	public void removeViewAt(int index) {
		notesLayout.removeViewAt(index);
	}

	@Override
	public void removeImageView(long index) {
		// The long argument is boxed and matched against the timestamp tag set in setNoteItems; if
		// nothing matches, nothing is removed.
		View view = notesLayout.findViewWithTag(index);
		if (view != null) {
			removeView(view);
		}
	}

	@Override
	public void removeView(@NonNull View view) {
		notesLayout.removeView(view);
	}

	@Override
	public void showKeyboard(@NonNull View view) {
		DeviceHelper.showKeyboard(getContext(), view);
	}

	@Override
	public void closeView() {
		// The keyboard is hidden before popping, while this fragment's activity is still
		// available.
		DeviceHelper.forceHideKeyboard(getActivity());
		NavHostFragment.findNavController(this).popBackStack();
	}

	@Override
	protected void initAnalyticsTracking() {
		super.initAnalyticsTracking();
		// The feature value must be a Boolean or absent, or the cast throws. Absent or false
		// leaves the data source off the analytics event.
		Boolean getFromDs = (Boolean) navDoc.getFeatures().get("get_from_ds");

		if (getFromDs != null && getFromDs) {
			analyticsNavEvent.setDs(navDoc.getDataSource());
		}
	}

	@Override
	public void requestImageFromGallery() {
		PermissionHelper.PermissionRequestCallback permissionCallback = new PermissionHelper.PermissionRequestCallback() {
			@Override
			public void onDeclined(HashMap<Boolean, List<String>> hashMap) {
				PrireRoApplication app = PrireRoApplication.getInstance();
				if (hashMap.get(false).isEmpty()) {
					MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(app.getCurrentActivity());
					dialog.setTitle("Grant permissions");
					dialog.setPositiveButton("Settings",  (dialogInterface, i) -> PermissionHelper.openAppSettings());
					dialog.setNegativeButton("Cancel", null);
					dialog.setMessage("You have to grant access to the storage in order to select a photo");
					dialog.show();
				}
			}

			@Override
			public void onGranted() {
				// ACTION_OPEN_DOCUMENT is tried first, ACTION_GET_CONTENT is the fallback, and if
				// neither resolves a dialog explains that no picker exists. Both intents return
				// through REQUEST_CODE_PICK_FROM_GALLERY.
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");
				String[] mimeTypes = {"image/*"};
				intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
				if (intent.resolveActivity(getContext().getPackageManager()) != null) {
					startActivityForResult(intent, REQUEST_CODE_PICK_FROM_GALLERY);
				} else {
					intent.setAction(Intent.ACTION_GET_CONTENT);
					if (intent.resolveActivity(getContext().getPackageManager()) != null) {
						startActivityForResult(intent, REQUEST_CODE_PICK_FROM_GALLERY);
					} else {
						PrireRoApplication app = PrireRoApplication.getInstance();
						MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(app.getCurrentActivity());
						dialog.setNeutralButton(getTrHelper().find("general.dismiss"), null);
						dialog.setMessage("You don't have an application that enables you to select an image");
						dialog.show();
					}
				}
			}
		};
		// Storage read and write are requested together before the picker can open.
		PermissionHelper.ensurePermissions(permissionCallback, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@Nullable
	public NoteImageView getImageViewWithTag(long timestamp) {
		return notesLayout.findViewWithTag(timestamp);
	}

	@Override
	public void shareImage(@NonNull Uri uri) {
		// The read permission flags let the receiving app open the URI. When the app is visible
		// the chooser starts from the current activity; otherwise it starts from the application.
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/jpeg");
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		shareIntent.setFlags(FileHelper.getReadPermissionFlags());
		Intent chooserIntent = Intent.createChooser(shareIntent, getTrHelper().find(I18N_SHARE));
		PrireRoApplication app = PrireRoApplication.getInstance();
		if (app.isVisible()) {
			app.getCurrentActivity().startActivityForResult(chooserIntent, 27083);
		} else {
			app.startActivity(chooserIntent);
		}
	}

	/**
	 * The card runs each script in list order when tapped. A Throwable from one script is logged
	 * and the loop moves on to the next.
	 */
	public void showNoteParent(String title, final List<AppScriptInfo> appScriptInfo) {
		noteParent.setVisibility(View.VISIBLE);
		noteParent.setOnClickListener((view)->{
			for (AppScriptInfo script : appScriptInfo) {
				try {
					AppScriptRunner.getInstance().runScriptSynchronously(script);
				} catch (Throwable e) {
					Timber.e(e);
				}
			}
		});
		parentTitle.setText(title);
		separator.setVisibility(View.VISIBLE);
		// Scales the separator horizontally from 0 to 1 around its centre, leaving the height
		// alone. It starts after a 400 ms delay, runs for 400 ms, slows toward the end, and keeps
		// its final state.
		ScaleAnimation animate = new ScaleAnimation(
				0f,
				1f,
				1f,
				1f,
				Animation.RELATIVE_TO_SELF,
				0.5f,
				Animation.RELATIVE_TO_SELF,
				0.5f);
		animate.setInterpolator(new DecelerateInterpolator());
		animate.setStartOffset(400);
		animate.setFillAfter(true);
		animate.setDuration(400);
		separator.startAnimation(animate);
	}

	/**
	 * Only visibility changes here; the card's click listener stays attached for the next
	 * showNoteParent.
	 */
	public void removeNoteParent() {
		noteParent.setVisibility(View.GONE);
		separator.setVisibility(View.GONE);

	}
}
