/*
 * Shows a full-screen dialog over a blurred snapshot of the activity, where the user must enter
 * the active event's password before going on. onCreate sets the fullscreen style and builds a
 * ShowLockPresenter with this fragment as its view. onCreateView wires the views, menu, listeners
 * and translated texts, and switches the window's soft input mode after saving the previous one.
 * onStart keeps the activity action bar hidden and closes a fixed set of other dialogs by tag, and
 * onResume animates the form in and asks the presenter for lock state. The presenter answers
 * through the View methods, ending with dismiss(callback), which restores the window and removes
 * the fragment.
 */
package com.prirero.android.lock.event.show;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.prirero.android.R;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.eventlist.EventListFragment;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.lock.event.data.Injection;
import com.prirero.android.lock.event.fingerprint.FingerprintContract;
import com.prirero.android.lock.event.fingerprint.FingerprintDialog;
import com.prirero.android.lock.event.view.LockBottomSheet;
import com.prirero.android.lock.utils.LockUtil;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.utils.BlurKit;
import com.prirero.android.utils.image.ImageLoader;

public class ShowLockFragment extends DialogFragment implements ShowLockContract.View {

    /**
     * Keys into the event theme's default JSON, read in initBlurredBackground to find the
     * navigation bar colour used when blurring fails.
     */
    private static final String BACKGROUND_COLOR = "background_color";
    private static final String NAVIGATION_BAR = "navigation_bar";
    /**
     * Translation keys looked up through TrHelper in initValues to fill the titles, menu items and
     * password hint.
     */
    private static final String EVENT_LIST_TEXT = "eventslist.title";
    private static final String FORGOT_PASSWORD_TEXT = "event_lock.label.forgotten_password";
    private static final String FINGERPRINT_TEXT = "event_lock.label.fingerprint";
    private static final String PASSWORD_HINT_TEXT = "event_lock.label.enter_master_password";
    private static final String LOCK_TITLE_TEXT = "event_lock.label.title";
    private static final String LOCK_SUBTITLE_TEXT = "event_lock.label.login_subtitle";

    /**
     * Radius and downscale factor passed to BlurKit.fastBlur when the activity layout is
     * snapshotted for the background.
     */
    private static final int BLUR_RADIUS = 25;
    private static final float BLUR_DOWNSCALE_FACTOR = 0.30f;

    private Toolbar toolbar;
    private MenuItem eventListItem;
    private MenuItem forgotPasswordItem;
    private MenuItem fingerprintItem;
    private ImageView eventImage;
    private TextView eventName;
    private TextView title, subtitle;
    private TextInputLayout passwordTextInputLayout;
    private TextInputEditText passwordTextInputEditText;
    private FloatingActionButton okButton;
    private View blurredBackground;
    private RelativeLayout bottom;

    /**
     * Set only when showFingerprintDialog creates a dialog, so it stays null until then;
     * hideFingerprintIfPresent checks for that.
     */
    private FingerprintContract.View fingerprintView;
    private ShowLockContract.UserActionListener userActionListener;
    /**
     * Kept in a field so onStop can remove the same listener instance that onStart registered on
     * the main toolbar.
     */
    private ViewTreeObserver.OnGlobalLayoutListener hideMainToolbarListener;
    private View mainToolbarView;
    /**
     * Written by the presenter's fingerprintAvailable during onResume and read a few lines later
     * in that same onResume.
     */
    private boolean showFingerprintDialogOnResume;
    /**
     * Window soft input mode as it was before the lock changed it; restoreSoftInputMode puts it
     * back on dismiss.
     */
    private int currentSoftInputMode;

    public static ShowLockFragment newInstance() {
        return new ShowLockFragment();
    }

    /**
     * Runs on every global layout pass of the activity's main toolbar, so if anything shows that
     * toolbar while the lock is up, the action bar is hidden again; does nothing when the activity
     * has no main toolbar view.
     */
    private void addHideMainToolbarListener() {
        if (mainToolbarView != null) {
            hideMainToolbarListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (mainToolbarView.getVisibility() == View.VISIBLE) {
                        hideToolbar();
                    }
                }
            };
            mainToolbarView.getViewTreeObserver().addOnGlobalLayoutListener(hideMainToolbarListener);
        }
    }

    /**
     * Closes the dialog tagged "alert_dialog" in this fragment's manager if one is open;
     * dismissAllowingStateLoss avoids an exception when the host state has already been saved.
     */
    private void dismissAlertDialogIfPresent() {
        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("alert_dialog");

        if (fragment != null) {
            // A fragment registered under this tag must be a DialogFragment, or the cast throws
            // ClassCastException.
            DialogFragment unwantedDialog = (DialogFragment) fragment;
            unwantedDialog.dismissAllowingStateLoss();
        }
    }

    private void dismissDeleteNoteDialogIfPresent() {
        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("delete_note");

        if (fragment != null) {
            DialogFragment dialog = (DialogFragment) fragment;
            dialog.dismissAllowingStateLoss();
        }
    }

    private void dismissRemoveInstalledEventDialogIfPresent() {
        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("remove_installed_event_dialog");

        if (fragment != null) {
            DialogFragment dialog = (DialogFragment) fragment;
            dialog.dismissAllowingStateLoss();
        }
    }

    private void dismissEditLockDialogIfPresent() {
        FragmentManager fragmentManager = getFragmentManager();

        Fragment fragment = fragmentManager.findFragmentByTag("event_lock_settings");

        if (fragment != null) {
            DialogFragment dialog = (DialogFragment) fragment;
            dialog.dismiss();
        }
    }

    private void dismissWarningPhotoDialogFilterIfPresent() {
        FragmentManager fm = getFragmentManager();

        Fragment f = fm.findFragmentByTag("warning_photo_dialog");

        if (f != null) {
            DialogFragment d = (DialogFragment) f;
            d.dismiss();
        }
    }

    private void dismissEventPolicyDialogIfPresent() {
        FragmentManager fm = getFragmentManager();

        Fragment f = fm.findFragmentByTag("event_policy_dialog");

        if (f != null) {
            DialogFragment d = (DialogFragment) f;
            d.dismiss();
        }
    }

    private void dismissPdfAnnotationEditorIfPresent() {
        FragmentManager fm = getFragmentManager();

        // Tag of a third-party PDF annotation editor dialog, closed the same way as the app's own
        // dialogs.
        Fragment f = fm.findFragmentByTag("PSPDFKit.AnnotationEditor");

        if (f != null) {
            DialogFragment d = (DialogFragment) f;
            d.dismiss();
        }
    }

    private void dismissScannerBottomSheetIfPresent() {
        FragmentManager fragmentManager = getFragmentManager();

        // The cast comes before the null check, which works because casting null yields null in
        // Java.
        LockBottomSheet fragment = (LockBottomSheet) fragmentManager.findFragmentByTag("ScannerDialogBottomSheet");

        if (fragment != null) {
            fragment.dismiss();
        }
    }

    private void dismissFullVideoFeedDialogIfPresent() {
        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("FeedExpandedVideoDialog");

        if (fragment != null) {
            DialogFragment dialog = (DialogFragment) fragment;
            dialog.dismiss();
        }
    }

    /**
     * Called from onStart, so each time the lock becomes visible any of these dialogs left open
     * under it is closed and cannot be used past the lock.
     */
    private void dismissUnwantedDialogs() {
        dismissAlertDialogIfPresent();
        dismissRemoveInstalledEventDialogIfPresent();
        dismissDeleteNoteDialogIfPresent();
        dismissPdfAnnotationEditorIfPresent();
        dismissEditLockDialogIfPresent();
        dismissWarningPhotoDialogFilterIfPresent();
        dismissEventPolicyDialogIfPresent();
        dismissScannerBottomSheetIfPresent();
        dismissFullVideoFeedDialogIfPresent();
    }

    private void hideFingerprintIfPresent() {
        if (fingerprintView != null) {
            fingerprintView.hide();
        }
    }

    private void hideKeyboard() {
        DeviceHelper.hideKeyboard(getActivity(), getView());
    }

    private void hideToolbar() {
        PrireRoActivity activity = (PrireRoActivity) super.getActivity();
        if (activity != null && activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().hide();
        }
    }

    private void initBlurredBackground() {
        // The fallback colour is read before the try, so the theme lookup runs even when blurring
        // succeeds.
        final String backgroundColor = ThemeHelper.getInstance().getEventTheme().getDefault().get(NAVIGATION_BAR).get(BACKGROUND_COLOR).asText();

        try {
            // BlurKit must be initialised with the application before getInstance is used for the
            // blur.
            BlurKit.init(PrireRoApplication.getInstance());

            // Blurs a snapshot of the activity's main layout, which sits under this dialog; the
            // bitmap becomes the lock's background.
            Bitmap bitmap = BlurKit.getInstance().fastBlur(getActivity().findViewById(R.id.main_constraint_layout), BLUR_RADIUS, BLUR_DOWNSCALE_FACTOR);

            blurredBackground.setBackground(new BitmapDrawable(getResources(), bitmap));
        } catch (IllegalArgumentException e) {
            blurredBackground.setBackground(new ColorDrawable(Color.parseColor(backgroundColor)));
        }
    }

    private void initListeners() {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read fresh on each click and passed as is, including an empty
                // string; the presenter decides what it means.
                String password = passwordTextInputEditText.getText().toString();
                userActionListener.authenticateWithPassword(password);
            }
        });

        passwordTextInputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Submits on a hardware Enter key event or on the keyboard's Done action; a null
                // event means the action came from the soft keyboard.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    String password = passwordTextInputEditText.getText().toString();
                    userActionListener.authenticateWithPassword(password);
                }

                // Returning false lets the editor go on with its own handling of the action.
                return false;
            }
        });

        passwordTextInputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hides the keyboard whenever the field loses focus, such as when a menu item or
                // the button is tapped.
                if (!hasFocus) {
                    hideKeyboard();
                }
            }
        });
    }

    private void initToolbar() {
        // Clearing first stops a second call from inflating the menu items twice.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.lock_menu);
        forgotPasswordItem = toolbar.getMenu().findItem(R.id.forgotten_password_menu);
        // The fingerprint item is looked up before it may be removed, so initValues can still set
        // its title without a null item when fingerprint is unsupported.
        fingerprintItem = toolbar.getMenu().findItem(R.id.fingerprint_menu);
        if(!DeviceHelper.isFingerprintSupported(getActivity())) {
            toolbar.getMenu().removeItem(R.id.fingerprint_menu);
        }
        eventListItem = toolbar.getMenu().findItem(R.id.events_list_menu);

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.forgotten_password_menu:
                        showForgottenPasswordDialog();
                        break;
                    case R.id.fingerprint_menu:
                        showFingerprintDialog();
                        break;
                    case R.id.events_list_menu:
                        showEventList();
                        break;
                }

                // Returns false for every item, including ids not handled by the switch.
                return false;
            }
        });
    }

    private void initValues() {
        // No active event is treated as fatal: the lock cannot show without an event to name and
        // unlock.
        if(PrireRoApplication.getInstance().getActiveEvent() == null) {
            throw new RuntimeException("PrireRoEvent cannot be NULL!");
        } else {
            PrireRoEvent event = PrireRoApplication.getInstance().getActiveEvent();
            TrHelper trHelper = TrHelper.getInstance();

            setEventImage(LockUtil.getEventIconURI(event));
            eventName.setText(event.getEventName());
            title.setText(trHelper.find(LOCK_TITLE_TEXT));
            subtitle.setText(trHelper.find(LOCK_SUBTITLE_TEXT));
            // These menu items were looked up in initToolbar, which must run first or these calls
            // fail on null.
            eventListItem.setTitle(trHelper.find(EVENT_LIST_TEXT));
            forgotPasswordItem.setTitle(trHelper.find(FORGOT_PASSWORD_TEXT));
            fingerprintItem.setTitle(trHelper.find(FINGERPRINT_TEXT));
            passwordTextInputLayout.setHint(trHelper.find(PASSWORD_HINT_TEXT));
        }
    }

    private boolean isFingerprintDialogDisplayed() {
        // The fingerprint dialog is shown through the child fragment manager, so it is looked up
        // there and not in the parent manager.
        return getChildFragmentManager().findFragmentByTag("fingerprint_dialog") != null;
    }

    private void removeHideMainToolbarListener() {
        if (hideMainToolbarListener != null && mainToolbarView != null) {
            // Both fields are needed: the listener exists only after onStart ran with a non-null
            // toolbar view.
            mainToolbarView.getViewTreeObserver().removeOnGlobalLayoutListener(hideMainToolbarListener);
        }
    }

    private void restoreSoftInputMode(PrireRoActivity activity) {
        // Puts back the mode captured in onCreateView; called from dismiss before the fragment
        // goes.
        activity.getWindow().setSoftInputMode(currentSoftInputMode);
    }

    private void saveCurrentSoftKeyboardInputMode() {
        // Captures the mode before setSoftKeyboardInputMode replaces it.
        currentSoftInputMode = getActivity().getWindow().getAttributes().softInputMode;
    }

    private void scaleUpFab() {
        // The slide-in may end after the lock is gone: the button's own context stays.
        Animation animation = AnimationUtils.loadAnimation(okButton.getContext(), R.anim.scale_up);

        // The button is made visible only when the scale-up starts, so it appears growing from
        // nothing rather than popping in first.
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                okButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        okButton.startAnimation(animation);
    }

    private void setDialogFullScreen() {
        // Must run in onCreate, before the dialog is built, for the no-frame fullscreen style to
        // apply.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_PrireRo_Fullscreen);
    }

    private void setEventImage(String eventImageUrl) {
        // Loads the event icon from the URI given by LockUtil into the header image.
        ImageLoader.displayImage(eventImageUrl, eventImage);
    }

    private void setSoftKeyboardInputMode() {
        // Captures the current mode again right before replacing it, so the value saved is the one
        // in force just before the change.
        currentSoftInputMode = getActivity().getWindow().getAttributes().softInputMode;

        // Keep the keyboard hidden and resize activity
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private void showEventList() {
        DeviceHelper.hideKeyboard(getActivity(), getView());

        // Navigation runs on this fragment's controller before the lock is dismissed, so the list
        // is already the destination when the lock goes.
        NavController navController = NavHostFragment.findNavController(this);

        navController.navigate(EventListFragment.eventListDirection());
        // The lock stays with its event: the events list shows without it. It goes once its menu
        // has closed, else the menu's popup stays over the list.
        getView().post(() -> dismiss(() -> {}));
    }

    private void showFingerprintDialog() {
        // The guard keeps a second fingerprint dialog from stacking when both onResume and the
        // menu ask for one.
        if (!isFingerprintDialogDisplayed()) {

            // The keyboard is closed first so it does not cover the fingerprint dialog.
            DeviceHelper.hideKeyboard(getActivity(), getView());

            fingerprintView = FingerprintDialog.newInstance();
            fingerprintView.show(getChildFragmentManager());
        }
    }

    private void showForgottenPasswordDialog() {
        // The presenter starts the reset request; any result comes back through showToastMessage.
        userActionListener.forgotPassword();
    }

    private void slideInBottomAndScaleUpFab() {
        // Runs on each onResume: the bottom sheet slides up with the OK button hidden (GONE), and
        // when the slide ends scaleUpFab grows the button in.
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.lock_slide_in_from_bottom);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                okButton.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                scaleUpFab();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        bottom.startAnimation(animation);
    }

    @Override
    public void disableFingerprintAuth() {
        // Removing an id the menu no longer holds does nothing, so this is harmless when
        // initToolbar already removed it for unsupported devices.
        toolbar.getMenu().removeItem(R.id.fingerprint_menu);
    }

    @Override
    public void dismiss(ViewDismissedCallback callback) {
        // When the fragment is no longer attached, nothing runs and the callback is never called.
        PrireRoActivity activity = (PrireRoActivity) super.getActivity();
        if (activity != null) {
            // The window, fingerprint dialog, keyboard and activity theme are put back before the
            // fragment is removed, while the activity is still reachable.
            restoreSoftInputMode(activity);
            hideFingerprintIfPresent();
            hideKeyboard();
            activity.themeViews();
            // Removed at once, so the callback no longer finds this lock registered.
            FragmentManager fragmentManager = getParentFragmentManager();
            dismiss();
            // Runs the removal at once instead of waiting for the next frame, so the callback sees
            // the lock already gone.
            fragmentManager.executePendingTransactions();
            callback.onDismissed();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set before the dialog is created, which is why it happens here and not
        // in onCreateView.
        setDialogFullScreen();

        // The presenter lives as long as this fragment instance and talks back to it through the
        // ShowLockContract.View methods.
        userActionListener = new ShowLockPresenter(Injection.provideLockDataRepository(), this);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lock, container, true);

        blurredBackground = view.findViewById(R.id.blurred_view);
        toolbar = view.findViewById(R.id.header_layout);
        eventImage = view.findViewById(R.id.event_icon);
        eventName = view.findViewById(R.id.event_name);
        title = view.findViewById(R.id.lock_title);
        subtitle = view.findViewById(R.id.lock_description);
        passwordTextInputLayout = view.findViewById(R.id.passwordTextInputLayout);
        passwordTextInputEditText = view.findViewById(R.id.password);
        okButton = view.findViewById(R.id.ok_button);
        bottom = view.findViewById(R.id.bottom_sheet);
        // Looked up in the activity, not in this layout; it may be null, which the toolbar
        // listener methods check.
        mainToolbarView = getActivity().findViewById(R.id.main_toolbar);

        // Order matters: initToolbar finds the menu items that initValues then titles, and all
        // view fields must be set before these calls.
        initBlurredBackground();
        initToolbar();
        initListeners();
        initValues();

        // The previous soft input mode is saved before the lock's own mode is applied, so dismiss
        // can restore it.
        saveCurrentSoftKeyboardInputMode();
        setSoftKeyboardInputMode();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The animation restarts on every resume, such as when returning from another app.
        slideInBottomAndScaleUpFab();
        // loadLockProperties must run first: leftAttempts and fingerprintAvailable both read the
        // properties it stores.
        userActionListener.loadLockProperties();
        userActionListener.leftAttempts();
        // This may call showFingerprintDialogOnResume right away, so the flag checked below
        // already holds this resume's answer.
        userActionListener.fingerprintAvailable();

        if (showFingerprintDialogOnResume) {
            showFingerprintDialog();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Added on start and removed on stop, so a new listener is registered on each visible
        // period.
        addHideMainToolbarListener();
        // Runs each time the lock starts, so dialogs opened while the app was in the background
        // are also closed.
        dismissUnwantedDialogs();
    }

    @Override
    public void onStop() {
        super.onStop();
        removeHideMainToolbarListener();
    }

    @Override
    public void showError(String error) {
        // Error display is enabled before the message is set so the layout has room to show the
        // text.
        passwordTextInputLayout.setErrorEnabled(true);
        passwordTextInputLayout.setError(error);
    }

    @Override
    public void showFingerprintDialogOnResume(boolean show) {
        // Only stored here; onResume reads it to decide whether to open the fingerprint dialog.
        this.showFingerprintDialogOnResume = show;
    }

    @Override
    public void showToastMessage(String message) {
        // When the view is already gone, for example after dismiss, the message is dropped.
        if (getView() != null) {
            // Posting to the view's queue runs the toast on the UI thread, whichever thread the
            // presenter's script callback uses.
            getView().post(new Runnable() {
                @Override
                public void run() {
                    // The application context is used so the toast does not hold on to this
                    // fragment or its activity.
                    Toast.makeText(PrireRoApplication.getInstance().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
