/*
 * Shows a full-screen dialog where the user sets a lock code for the app's active event, and acts
 * as the view for SetLockPresenter. onCreate builds the presenter and reads the lock settings
 * once. onCreateView binds the widgets, puts a blurred copy of the activity's main layout behind
 * the dialog, and fills in the menu, listeners, texts and keyboard type. The OK button or the
 * keyboard's Done action sends both fields to the presenter, which answers through clearErrors,
 * showError, showToastMessage and dismiss. While the fragment is started, a layout listener keeps
 * the activity's action bar hidden, and each resume replays the slide-in animation.
 */
package com.prirero.android.lock.event.set;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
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

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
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
import com.prirero.android.lock.data.LockFieldType;
import com.prirero.android.lock.data.LockProperties;
import com.prirero.android.lock.data.LockType;
import com.prirero.android.lock.event.data.Injection;
import com.prirero.android.lock.event.data.LockDataRepository;
import com.prirero.android.lock.utils.LockUtil;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.utils.BlurKit;
import com.prirero.android.utils.image.ImageLoader;

public class SetLockFragment extends DialogFragment implements SetLockContract.View {

    /**
     * Downscale factor applied before blurring.
     */
    private static final float BLUR_DOWNSCALE_FACTOR = 0.3F;
    /**
     * Indicates the radius for the blur.
     */
    private static final int BLUR_RADIUS = 25;
    /**
     * Keys into the default node of the event theme; initBlurredBackground uses them to read the
     * fallback navigation bar background colour.
     */
    private static final String BACKGROUND_COLOR = "background_color";
    private static final String NAVIGATION_BAR = "navigation_bar";
    /**
     * Translation keys, resolved through TrHelper.find in initValues.
     */
    private static final String PASSWORD_HINT_TEXT = "event_lock.label.password";
    private static final String PASSWORD_CONFIRM_HINT_TEXT = "event_lock.label.password_confirm";
    private static final String EVENT_LIST_TEXT = "eventslist.title";

    /**
     * Kept in a field so that onStop removes the same instance that onStart registered.
     */
    private ViewTreeObserver.OnGlobalLayoutListener hideMainToolbarListener;
    /**
     * Taken from the host activity rather than this layout, and null when the activity has no such
     * view; a null value turns off the hide-toolbar listener.
     */
    private View mainToolbarView;

    private TextView title;
    private TextView subtitle;
    private TextInputLayout passwordTextInputLayout;
    private TextInputLayout passwordConfirmTextInputLayout;
    private TextInputEditText passwordTextInputEditText;
    private TextInputEditText passwordConfirmTextInputEditText;
    private FloatingActionButton okButton;
    private TextView eventName;
    private ImageView eventImage;
    private MenuItem eventListItem;
    private View blurredBackground;
    private RelativeLayout bottom;
    private SetLockContract.UserActionListener actionListener;
    private Toolbar toolbar;
    /**
     * Read once in onCreate; initValues throws if it is still null when the view is built.
     */
    private LockProperties lockProperties;

    @Override
    public void showError(LockFieldType fieldType, String error) {
        // Each field type writes only to its own layout, so a second error for the same field
        // replaces the first; any other value does nothing.
        switch (fieldType) {
            case PASSWORD:
                passwordTextInputLayout.setErrorEnabled(true);
                passwordTextInputLayout.setError(error);
                break;
            case CONFIRM_PASSWORD:
                passwordConfirmTextInputLayout.setErrorEnabled(true);
                passwordConfirmTextInputLayout.setError(error);
                break;
        }
    }

    public static SetLockFragment newInstance() {
        return new SetLockFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run here, before the dialog is created, or the no-frame fullscreen theme
        // is not applied.
        setDialogFullScreen();

        //Init Repository and Presenter
        LockDataRepository repository = Injection.provideLockDataRepository();
        actionListener = new SetLockPresenter(repository, this);
        // The refresh is requested before the settings are read. This snapshot only feeds the
        // texts and keyboard type, while the presenter reads the settings again on every save.
        repository.refreshData();
        lockProperties = repository.getSettings();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lock_new, container, true);
        blurredBackground = view.findViewById(R.id.blurred_view);
        toolbar = view.findViewById(R.id.header_layout);
        eventImage = view.findViewById(R.id.event_icon);
        eventName = view.findViewById(R.id.event_name);
        title = view.findViewById(R.id.lock_title);
        subtitle = view.findViewById(R.id.lock_description);
        passwordTextInputLayout = view.findViewById(R.id.passwordTextInputLayout);
        passwordConfirmTextInputLayout = view.findViewById(R.id.passwordConfirmTextInputLayout);
        passwordTextInputEditText = view.findViewById(R.id.password);
        passwordConfirmTextInputEditText = view.findViewById(R.id.password_confirm);
        okButton = view.findViewById(R.id.ok_button);
        bottom = view.findViewById(R.id.bottom_sheet);
        // Looked up now so that addHideMainToolbarListener in onStart has a target.
        mainToolbarView = getActivity().findViewById(R.id.main_toolbar);

        initBlurredBackground();
        // initToolbar must run before initValues, because initValues sets the title of
        // eventListItem, which is only assigned here.
        initToolbar();
        initListeners();
        initValues();
        // Runs last, after the views are ready, and changes the host activity's window rather than
        // the dialog's.
        setSoftKeyboardInputMode();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to the screen replays the bottom-sheet slide and the
        // button scale-up.
        slideInBottomAndScaleUpFab();
    }

    @Override
    public void onStart() {
        super.onStart();
        addHideMainToolbarListener();
    }

    /**
     * Each call makes a new listener. Its onGlobalLayout runs on every layout pass of the
     * toolbar's tree and hides the support action bar whenever the toolbar is visible, so it
     * cannot reappear while the lock is shown.
     */
    private void addHideMainToolbarListener() {
        if (mainToolbarView != null) {
            hideMainToolbarListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (mainToolbarView.getVisibility() == View.VISIBLE) {
                        SetLockFragment.this.hideToolbar();
                    }
                }
            };
            mainToolbarView.getViewTreeObserver().addOnGlobalLayoutListener(hideMainToolbarListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        removeHideMainToolbarListener();
    }

    private void removeHideMainToolbarListener() {
        // Both checks are needed: with no main toolbar the listener was never created, and a stop
        // can come before any start.
        if (hideMainToolbarListener != null && mainToolbarView != null) {
            mainToolbarView.getViewTreeObserver().removeOnGlobalLayoutListener(hideMainToolbarListener);
        }
    }

    private void initBlurredBackground() {
        //Default colour
        String defaultColor = ThemeHelper.getInstance().getEventTheme().getDefault().get(NAVIGATION_BAR).get(BACKGROUND_COLOR).asText();

        //Blurred background
        try {
            BlurKit.init(PrireRoApplication.getInstance());
            // Takes the activity's main layout as the source. With the 0.3 factor, a 1080×1920
            // view is blurred at about 324×576 with radius 25, then stretched back by the
            // BitmapDrawable.
            Bitmap blurredBackgroundBitmap = BlurKit.getInstance().fastBlur(getActivity().findViewById(R.id.main_constraint_layout), BLUR_RADIUS, BLUR_DOWNSCALE_FACTOR);
            blurredBackground.setBackground(new BitmapDrawable(getResources(), blurredBackgroundBitmap));
        } catch (IllegalArgumentException exception) {
            blurredBackground.setBackground(new ColorDrawable(Color.parseColor(defaultColor)));
        }
    }

    private void initListeners() {
        // Reads both fields at click time and leaves all checks to the presenter; this fragment
        // does no checking of its own.
        okButton.setOnClickListener(v -> {
            String passwordEditText = passwordTextInputEditText.getText().toString();
            String passwordConfirmEditText = passwordConfirmTextInputEditText.getText().toString();
            actionListener.savePassword(passwordEditText, passwordConfirmEditText);
        });

        passwordConfirmTextInputEditText.setOnEditorActionListener((v, actionId, event) -> {
            // Parsed as (hardware Enter) or (IME Done), so Done submits even when no KeyEvent
            // comes with it.
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                String password = passwordTextInputEditText.getText().toString();
                String passwordConfirm = passwordConfirmTextInputEditText.getText().toString();
                actionListener.savePassword(password, passwordConfirm);

            }
            // Returning false leaves the action unconsumed, so the keyboard's default handling for
            // the action still runs after the save attempt.
            return false;
        });
    }

    private void initToolbar() {
        // Clearing first keeps the menu from holding duplicate items when the view is built again.
        // The two removals leave the lock menu without its forgotten-password and fingerprint
        // items on this screen.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.lock_menu);
        toolbar.getMenu().removeItem(R.id.forgotten_password_menu);
        toolbar.getMenu().removeItem(R.id.fingerprint_menu);
        eventListItem = toolbar.getMenu().findItem(R.id.events_list_menu);

        toolbar.setOnMenuItemClickListener(item ->  {
            if (item.getItemId() == R.id.events_list_menu) {
                showEventList();
            }
            // The click is reported as unconsumed even after navigating to the event list.
            return false;
        });
    }


    private void initValues() {
        if (lockProperties == null) {
            throw new RuntimeException("lockProperties are NULL!");
        }

        // The lock belongs to whatever event the application holds as active at this moment;
        // without one, the screen cannot be built and throws.
        PrireRoEvent event = PrireRoApplication.getInstance().getActiveEvent();

        if (event == null){
            throw new RuntimeException("PrireRoEvent cannot be NULL!");
        }

        TrHelper trHelper = TrHelper.getInstance();

        setEventImage(LockUtil.getEventIconURI(event));

        eventName.setText(event.getEventName());
        // The lock title and subtitle in the settings are translation keys, not display text.
        title.setText(trHelper.find(lockProperties.getLockTitle()));
        subtitle.setText(trHelper.find(lockProperties.getLockSubtitle()));

        // A PIN lock gets a numeric keypad; every other lock type gets a masked text keyboard.
        setKeyboardLayout(LockType.fromString(lockProperties.getLockType()));
        eventListItem.setTitle(trHelper.find(EVENT_LIST_TEXT));
        passwordTextInputLayout.setHint(trHelper.find(PASSWORD_HINT_TEXT));
        passwordConfirmTextInputLayout.setHint(trHelper.find(PASSWORD_CONFIRM_HINT_TEXT));
    }

    private void setEventImage(String url) {
        ImageLoader.displayImage(url, eventImage);
    }

    private void setDialogFullScreen() {
        this.setStyle(STYLE_NO_FRAME, R.style.Theme_PrireRo_Fullscreen);
    }

    private void setSoftKeyboardInputMode() {
        // Hides the keyboard when the window opens and resizes the window when the keyboard
        // appears. The setting stays on the activity's window after this dialog closes.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private void showEventList() {
        // The keyboard is hidden while the view still exists, before navigation replaces the
        // screen.
        DeviceHelper.hideKeyboard(getActivity(), getView());
        NavController navController = NavHostFragment.findNavController(this);
        navController.navigate(EventListFragment.eventListDirection());
        // The lock stays with its event: the events list shows without it.
        dismiss(() -> {});
    }

    @Override
    public void showToastMessage(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Does nothing, not even calling the callback, when the fragment has no activity. The host
     * must be a PrireRoActivity or the cast throws.
     */
    @Override
    public void dismiss(ViewDismissedCallback callback) {
        // getActivity returns null once the fragment is detached, which is what the guard below
        // checks.
        PrireRoActivity activity = (PrireRoActivity) super.getActivity();
        if (activity != null) {
            hideKeyboard();
            // The activity restyles its views before the dialog is removed.
            activity.themeViews();
            dismiss();
            // The callback runs right after dismissal is requested, on the caller's thread.
            callback.onDismissed();
        }
    }

    @Override
    public void clearErrors() {
        // The presenter calls this before every check, so errors from an earlier attempt vanish
        // even when the new input fails for a different reason.
        passwordTextInputLayout.setErrorEnabled(false);
        passwordTextInputLayout.setError("");
        passwordConfirmTextInputLayout.setErrorEnabled(false);
        passwordConfirmTextInputLayout.setError("");
    }

    private void scaleUpFab() {
        // The slide-in may end after the lock is gone: the button's own context stays.
        Animation scaleUpAnimation = AnimationUtils.loadAnimation(okButton.getContext(), R.anim.scale_up);
        // The button is made visible only when the scale-up starts, because the slide-in hid it.
        scaleUpAnimation.setAnimationListener(new Animation.AnimationListener() {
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

        okButton.startAnimation(scaleUpAnimation);
    }

    private void slideInBottomAndScaleUpFab() {
        // Loaded against the activity, unlike scaleUpFab, which uses the button's own context.
        Animation slideInFromBottomAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.lock_slide_in_from_bottom);
        slideInFromBottomAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Hides the button while the sheet slides in; onAnimationEnd chains straight into
                // scaleUpFab.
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
        bottom.startAnimation(slideInFromBottomAnimation);
    }

    private void setKeyboardLayout(LockType lockType) {
        switch (lockType) {
            case PIN:
                // A number input type alone does not mask digits, so the password transformation
                // is set after it to keep the PIN hidden.
                passwordTextInputEditText.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
                passwordTextInputEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());

                passwordConfirmTextInputEditText.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
                passwordConfirmTextInputEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                break;

            case PASSWORD:

                passwordTextInputEditText.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
                passwordTextInputEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());

                passwordConfirmTextInputEditText.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
                passwordConfirmTextInputEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                break;

            // Lock types other than PIN and PASSWORD get the same masked text setup as PASSWORD.
            default:

                passwordTextInputEditText.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
                passwordTextInputEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());

                passwordConfirmTextInputEditText.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
                passwordConfirmTextInputEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                break;
        }
    }

    /**
     * Requires a PrireRoActivity host. It is a no-op when the activity has no support action bar.
     */
    private void hideToolbar() {
        AppCompatActivity activity = (PrireRoActivity) super.getActivity();
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().hide();
        }
    }

    private void hideKeyboard() {
        // Uses the fragment's current view, which is null before onCreateView and after the view
        // is destroyed.
        DeviceHelper.hideKeyboard(getActivity(), getView());
    }
}
