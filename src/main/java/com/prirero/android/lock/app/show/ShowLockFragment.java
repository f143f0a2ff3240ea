/*
 * Dialog fragment that covers the app until the stored app lock code is entered again, with a
 * forgotten-code action in its toolbar. onCreateView builds the screen from AppLockManager's
 * properties. The OK button and the Done key lead to authenticate, which compares the input with
 * the code in the shared repository and, when it matches, closes the screen and notifies
 * AppLockManager. The menu item leads to forgotPassword. That method saves a fresh reset request
 * in ResetAppDataManager and runs the reset script with its token and brand, then drops the saved
 * request again if the script cannot be loaded or reports an error.
 */
package com.prirero.android.lock.app.show;

import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;
import com.prirero.android.appscripts.core.AppScriptRunner;
import com.prirero.android.appscripts.core.OnScriptExecutedCallBack;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.lock.app.data.Injection;
import com.prirero.android.lock.app.data.ResetAppCodeInfo;
import com.prirero.android.lock.app.managers.AppLockManager;
import com.prirero.android.lock.app.managers.ResetAppDataManager;
import com.prirero.android.lock.data.LockData;
import com.prirero.android.lock.data.LockProperties;
import com.prirero.android.lock.data.LockType;
import com.prirero.android.models.AppScripts;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Full-screen lock that asks for the app lock code when the app comes back. A forgotten code is
 * sent as a reset request by the app script "app_lock/app_lock_info".
 */
public class ShowLockFragment extends DialogFragment {

    private static final String PASSWORD_HINT_TEXT = "app_lock.label.enter_master_password";
    private static final String PASSWORD_WRONG_TEXT = "app_lock.error.password_wrong";
    private static final String FORGOT_PASSWORD_TEXT = "app_lock.label.forgotten_password";
    private static final String EMAIL_SENT_TEXT = "app_lock.forgot_password.email_sent";
    private static final String RESET_SCRIPT = "app_lock/app_lock_info";

    private TextInputLayout passwordLayout;
    private TextInputEditText password;

    public static ShowLockFragment newInstance() {
        return new ShowLockFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the style before the dialog is built, and makes the dialog not cancelable, so the
        // lock cannot be closed by back presses or outside touches.
        setStyle(STYLE_NO_FRAME, R.style.Theme_PrireRo_Fullscreen);
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lock, container, false);
        TrHelper trHelper = TrHelper.getInstance();
        view.findViewById(R.id.blurred_view).setBackgroundResource(R.color.lock_background);
        // Read on each view creation, so a recreated view picks up the manager's current
        // properties.
        LockProperties lockProperties = AppLockManager.getInstance().getProperties();

        Toolbar toolbar = view.findViewById(R.id.header_layout);
        // The shared lock menu is inflated and trimmed: the fingerprint and events-list items are
        // removed, and the forgotten-code item gets its bundled title.
        toolbar.inflateMenu(R.menu.lock_menu);
        toolbar.getMenu().removeItem(R.id.fingerprint_menu);
        toolbar.getMenu().removeItem(R.id.events_list_menu);
        toolbar.getMenu().findItem(R.id.forgotten_password_menu).setTitle(trHelper.findBundled(FORGOT_PASSWORD_TEXT));
        // Any menu item click starts forgotPassword; the item id is not checked.
        toolbar.setOnMenuItemClickListener(item -> {
            forgotPassword();
            return true;
        });

        ((TextView) view.findViewById(R.id.lock_title)).setText(trHelper.findBundled(lockProperties.getLockTitle()));
        ((TextView) view.findViewById(R.id.lock_description)).setText(trHelper.findBundled(lockProperties.getLockSubtitle()));
        passwordLayout = view.findViewById(R.id.passwordTextInputLayout);
        password = view.findViewById(R.id.password);
        passwordLayout.setHint(trHelper.findBundled(PASSWORD_HINT_TEXT));
        // PIN types get a numeric keyboard, and every other or missing type gets a text password
        // field, as on the set-lock screen.
        password.setInputType(LockType.fromString(lockProperties.getLockType()) == LockType.PIN
                ? EditorInfo.TYPE_CLASS_NUMBER
                : EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
        password.setTransformationMethod(PasswordTransformationMethod.getInstance());

        view.findViewById(R.id.ok_button).setOnClickListener(v -> authenticate());
        // Returning false leaves the Done action unconsumed, so its default handling still runs.
        password.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                authenticate();
            }
            return false;
        });
        return view;
    }

    private void authenticate() {
        LockData lockData = Injection.provideLockDataRepository().getUserData();
        // The input must equal the stored code exactly, case included; a stored code that differs
        // shows the error and keeps the lock on screen.
        if (lockData != null && !lockData.getLockPassword().equals(String.valueOf(password.getText()))) {
            passwordLayout.setError(TrHelper.getInstance().findBundled(PASSWORD_WRONG_TEXT));
            return;
        }
        // Taken before dismissing, since getActivity can return null once the fragment is
        // detached.
        PrireRoActivity activity = (PrireRoActivity) getActivity();
        DeviceHelper.hideKeyboard(activity, getView());
        dismissAllowingStateLoss();
        // Re-theming and the AppLockManager callback run only while an activity is still attached.
        if (activity != null) {
            activity.themeViews();
            AppLockManager.getInstance().onLockDismissed(activity);
        }
    }

    /**
     * Keeps a new reset token for this brand and lets the script send it; the reset link that
     * comes back opens the set-lock screen (AppLockManager.resetLockCode).
     */
    private void forgotPassword() {
        // Each call creates a new random token, so saving it below replaces any earlier pending
        // request.
        ResetAppCodeInfo resetAppCodeInfo = new ResetAppCodeInfo();
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("resetToken", resetAppCodeInfo.getResetToken());
        arguments.put("brandId", resetAppCodeInfo.getBrandId());
        // Saved before the script runs, so the request is already on record if a reset link comes
        // back; the failure paths below remove it.
        ResetAppDataManager.getInstance().save(resetAppCodeInfo);

        try {
            // Reading the script source can throw IOException; that case is logged and also clears
            // the saved request.
            String code = AppScripts.INSTANCE.getJsSourceCode(RESET_SCRIPT);
            AppScriptRunner.getExecutor().runScript(code, arguments, RESET_SCRIPT, new OnScriptExecutedCallBack() {
                @Override
                public void onSuccessResult(Object result) {
                    // The result can arrive after the view is gone, so the toast is only posted
                    // while a view exists. Posting runs it on the main thread, and the application
                    // context keeps the toast independent of this fragment.
                    if (getView() != null) {
                        getView().post(() -> Toast.makeText(PrireRoApplication.getInstance(),
                                TrHelper.getInstance().findBundled(EMAIL_SENT_TEXT), Toast.LENGTH_SHORT).show());
                    }
                }

                @Override
                public void onErrorResult(Throwable throwable) {
                    // When the script reports an error, the stored request is removed, so no token
                    // is left waiting for a link.
                    ResetAppDataManager.getInstance().clear();
                }
            });
        } catch (IOException e) {
            Timber.e(e);
            ResetAppDataManager.getInstance().clear();
        }
    }
}
