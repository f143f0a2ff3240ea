/*
 * Dialog fragment where the user enters and confirms a new app lock code, checked against the lock
 * properties before it is stored. onCreate reads the properties from AppLockManager once, and
 * onCreateView uses them for the title, subtitle and keyboard type. The OK button and the Done key
 * both lead to savePassword. A valid code is saved through the shared app lock repository; the
 * keyboard is then hidden, the fragment dismissed, the activity re-themed and AppLockManager told
 * that the set-lock screen closed.
 */
package com.prirero.android.lock.app.set;

import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.R;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.lock.app.data.Injection;
import com.prirero.android.lock.app.managers.AppLockManager;
import com.prirero.android.lock.data.LockData;
import com.prirero.android.lock.data.LockProperties;
import com.prirero.android.lock.data.LockType;

/**
 * Full-screen screen where the user sets the app lock code. Shown as a dialog before an event
 * starts, or in the activity container after a reset link.
 */
public class SetLockFragment extends DialogFragment {

    private static final String PASSWORD_EMPTY_TEXT = "app_lock.error.password_empty";
    private static final String PASSWORD_DIFFERENT_TEXT = "app_lock.error.password_different";
    private static final String PASSWORD_MIN_LENGTH_TEXT = "app_lock.error.password_length";
    private static final String PASSWORD_HINT_TEXT = "app_lock.label.password";
    private static final String PASSWORD_CONFIRM_HINT_TEXT = "app_lock.label.password_confirm";

    private TextInputLayout passwordLayout;
    private TextInputLayout passwordConfirmLayout;
    private TextInputEditText password;
    private TextInputEditText passwordConfirm;
    private LockProperties lockProperties;

    public static SetLockFragment newInstance() {
        return new SetLockFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the style here because it must be set before the dialog is built. Making the dialog
        // not cancelable stops back presses and outside touches from closing it without a code.
        setStyle(STYLE_NO_FRAME, R.style.Theme_PrireRo_Fullscreen);
        setCancelable(false);
        // Read once; onCreateView and savePassword both rely on this field being set before they
        // run.
        lockProperties = AppLockManager.getInstance().getProperties();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lock_new, container, false);
        TrHelper trHelper = TrHelper.getInstance();
        view.findViewById(R.id.blurred_view).setBackgroundResource(R.color.lock_background);

        ((Toolbar) view.findViewById(R.id.header_layout)).getMenu().clear();
        ((TextView) view.findViewById(R.id.lock_title)).setText(trHelper.findBundled(lockProperties.getLockTitle()));
        ((TextView) view.findViewById(R.id.lock_description)).setText(trHelper.findBundled(lockProperties.getLockSubtitle()));
        passwordLayout = view.findViewById(R.id.passwordTextInputLayout);
        passwordConfirmLayout = view.findViewById(R.id.passwordConfirmTextInputLayout);
        password = view.findViewById(R.id.password);
        passwordConfirm = view.findViewById(R.id.password_confirm);
        passwordLayout.setHint(trHelper.findBundled(PASSWORD_HINT_TEXT));
        passwordConfirmLayout.setHint(trHelper.findBundled(PASSWORD_CONFIRM_HINT_TEXT));

        // A PIN type gives a numeric keyboard. Any other type, including a missing one that
        // LockType.fromString maps to PASSWORD, gives a text password field.
        int inputType = LockType.fromString(lockProperties.getLockType()) == LockType.PIN
                ? EditorInfo.TYPE_CLASS_NUMBER
                : EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD;
        password.setInputType(inputType);
        passwordConfirm.setInputType(inputType);
        // Applied after setInputType so both fields mask what is typed, the numeric PIN field as
        // well.
        password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordConfirm.setTransformationMethod(PasswordTransformationMethod.getInstance());

        view.findViewById(R.id.ok_button).setOnClickListener(v -> savePassword());
        // Returns false, so the editor action is not consumed and the default handling of Done
        // still runs.
        passwordConfirm.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                savePassword();
            }
            return false;
        });
        return view;
    }

    /**
     * Saves the code when it is filled in, confirmed and long enough; then closes and tells the
     * app lock manager.
     */
    private void savePassword() {
        TrHelper trHelper = TrHelper.getInstance();
        String pass = String.valueOf(password.getText());
        String error = null;
        // Errors from an earlier attempt are cleared first, so only the problems of this attempt
        // are shown.
        passwordLayout.setError(null);
        passwordConfirmLayout.setError(null);

        // Emptiness and length are checked one or the other on the first field, while the mismatch
        // check runs on its own, so both fields can show an error at once. For example, with
        // minLength 4, the input "12" confirmed as "13" marks the first field too short and the
        // second one different.
        if (pass.isEmpty()) {
            error = trHelper.findBundled(PASSWORD_EMPTY_TEXT);
            passwordLayout.setError(error);
        } else if (pass.length() < lockProperties.getMinLength()) {
            // The bundled text is used as a format string with the minimum length as its argument.
            error = String.format(trHelper.findBundled(PASSWORD_MIN_LENGTH_TEXT), lockProperties.getMinLength());
            passwordLayout.setError(error);
        }
        if (!pass.equals(String.valueOf(passwordConfirm.getText()))) {
            error = trHelper.findBundled(PASSWORD_DIFFERENT_TEXT);
            passwordConfirmLayout.setError(error);
        }
        // Each failing check sets error, so this single null test stops the save.
        if (error != null) {
            return;
        }

        // The code is passed to the repository before the dismissal and before AppLockManager is
        // notified.
        Injection.provideLockDataRepository().saveUserData(new LockData(pass));
        // Taken before dismissing; once the fragment is detached, getActivity can return null.
        PrireRoActivity activity = (PrireRoActivity) getActivity();
        DeviceHelper.hideKeyboard(activity, getView());
        // Dismissing while allowing state loss lets the screen close even after the activity has
        // saved its state.
        dismissAllowingStateLoss();
        // Re-theming and the manager callback are skipped when the fragment no longer has an
        // activity.
        if (activity != null) {
            activity.themeViews();
            AppLockManager.getInstance().onSetLockDismissed(activity);
        }
    }
}
