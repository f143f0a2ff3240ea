/*
 * Checks the entered password against stored lock data and keeps a count of attempts left; when
 * the count reaches zero it starts a password reset instead of showing an error. The view must
 * call loadLockProperties before leftAttempts and fingerprintAvailable, because both read the
 * properties it stores. The count lives in memory and is saved through ResetEventDataManager,
 * where -1 means no count is stored yet. On success it resets the saved count, turns fingerprint
 * use off in the user data, and dismisses the view.
 */
package com.prirero.android.lock.event.show;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.prirero.android.appscripts.core.AppScriptRunner;
import com.prirero.android.appscripts.core.AsExecutor;
import com.prirero.android.appscripts.core.OnScriptExecutedCallBack;
import com.prirero.android.appscripts.core.context.AsLock;
import com.prirero.android.appscripts.core.jscallback.pending.AsPendingFunction;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.lock.data.LockData;
import com.prirero.android.lock.data.LockProperties;
import com.prirero.android.lock.data.ResetCodeInfo;
import com.prirero.android.lock.event.data.LockDataRepository;
import com.prirero.android.lock.event.managers.ResetEventDataManager;
import com.prirero.android.models.AppScripts;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class ShowLockPresenter implements ShowLockContract.UserActionListener {
    private static final String EMAIL_SENT_TEXT = "event_lock.forgot_password.email_sent";
    private static final String PASSWORD_WRONG_TEXT = "event_lock.error.password_wrong";

    private LockDataRepository lockDataRepository;
    private ShowLockContract.View showLockView;
    /**
     * Attempts left in this session; set by leftAttempts, lowered by wrongAuthentication, and
     * saved after each change.
     */
    private int leftNumOfAttempts;
    private LockProperties lockProperties;

    /**
     * Shared helpers taken from their singletons; the test setters below can replace the reset
     * manager and translator.
     */
    private ResetEventDataManager resetEventDataManager = ResetEventDataManager.getInstance();
    private TrHelper trHelper = TrHelper.getInstance();
    private AsExecutor asExecutor = AppScriptRunner.getExecutor();

    public ShowLockPresenter(@NonNull LockDataRepository lockDataRepository, @NonNull ShowLockContract.View showLockView) {
        this.lockDataRepository = lockDataRepository;
        this.showLockView = showLockView;
    }

    /**
     * Reads the user data, clears its fingerprint flag, and saves it back with an empty completion
     * callback.
     */
    private void setDontUseFingerprintInLockData() {
        LockData lockUserData = lockDataRepository.getUserData();

        if (lockUserData != null) {
            lockUserData.setUseFingerprint(false);
        }

        lockDataRepository.saveUserData(lockUserData, () -> {});
    }

    private void triggerWrongPasswordPendingFunction() {
        // Single argument passed to the script-side handler for a wrong password.
        Object[] args = new Object[]{"wrong_password"};

        AsPendingFunction eventPendingFunction = AsLock.getWrongPasswordPendingFunction();

        // When no script has registered a wrong-password handler, nothing is triggered.
        if (eventPendingFunction != null) {
            eventPendingFunction.trigger(args);
        }
    }

    @Override
    public void authenticateWithPassword(String password) {
        LockData lockUserData = lockDataRepository.getUserData();

        // With no stored user data, nothing happens: no error is shown and the attempt count is
        // left as it is.
        if (lockUserData != null) {
            // Exact, case-sensitive string comparison; an empty entry is compared like any other
            // text.
            if (lockUserData.getLockPassword().equals(password)) {
                correctAuthentication();
            } else {
                wrongAuthentication();
            }
        }
    }

    protected void correctAuthentication() {
        // Order: fingerprint use is switched off and the saved count reset before the view is
        // dismissed.
        setDontUseFingerprintInLockData();
        resetEventDataManager.resetLeftAttempts();
        showLockView.dismiss(() -> {});
    }

    @Override
    public void fingerprintAvailable() {
        // Fingerprint is offered only when the lock settings allow it and user data exists; then
        // the user's stored choice decides whether the dialog opens on resume, otherwise the menu
        // item is removed.
        if (lockProperties.isFingerprintAllowed() && lockDataRepository.getUserData() != null) {
            showLockView.showFingerprintDialogOnResume(lockDataRepository.getUserData().useFingerprint());
        } else {
            showLockView.disableFingerprintAuth();
        }
    }

    @Override
    public void forgotPassword() {
        // The reset details are saved before the script runs; if the script reports an error they
        // are cleared again.
        ResetCodeInfo resetCodeInfo = new ResetCodeInfo();

        try {
            Map<String, Object> arguments = new HashMap<>();
            arguments.put("resetToken", resetCodeInfo.getResetToken());
            arguments.put("brandId", resetCodeInfo.getBrandId());
            arguments.put("paxId", resetCodeInfo.getPaxId());

            resetEventDataManager.save(resetCodeInfo);

            // An IOException while loading the script source is only logged, and the user sees no
            // message.
            String code = AppScripts.INSTANCE.getJsSourceCode("event_lock/event_lock_info");
            asExecutor.runScript(code, arguments, "event_lock/event_lock_info", new OnScriptExecutedCallBack() {
                @Override
                public void onErrorResult(Throwable throwable) {
                    resetEventDataManager.clear();
                }

                @Override
                public void onSuccessResult(Object o) {
                    // On success the user only gets a translated toast that the email was sent.
                    showLockView.showToastMessage(trHelper.find(EMAIL_SENT_TEXT));
                }
            });
        } catch (IOException err) {
            Timber.e(err);
        }
    }

    @Override
    public void leftAttempts() {
        // Example: with no stored count (-1) and a maximum of 5, the count starts at 5; with a
        // stored count of 2, it stays 2 across restarts.
        if (resetEventDataManager.getNumOfLeftAttempts() == -1) {
            leftNumOfAttempts = lockProperties.getMaxFailedAttempts();
        } else {
            leftNumOfAttempts = resetEventDataManager.getNumOfLeftAttempts();
        }
    }

    @Override
    public void loadLockProperties() {
        // Missing settings are treated as fatal, since the attempt count and fingerprint checks
        // cannot work without them.
        if (lockDataRepository.getSettings() == null) {
            throw new RuntimeException("LockProperties cannot be NULL!");
        } else {
            this.lockProperties = lockDataRepository.getSettings();
        }
    }

    @VisibleForTesting
    public void setLeftNumOfAttempts(int leftNumOfAttempts) {
        this.leftNumOfAttempts = leftNumOfAttempts;
    }

    @VisibleForTesting
    public void setLockProperties(LockProperties lockProperties) {
        this.lockProperties = lockProperties;
    }

    @VisibleForTesting
    public void setResetEventDataManager(ResetEventDataManager resetEventDataManager) {
        this.resetEventDataManager = resetEventDataManager;
    }

    @VisibleForTesting
    public void setTrHelper(TrHelper trHelper) {
        this.trHelper = trHelper;
    }

    protected void wrongAuthentication() {
        // Example: with 3 left, a wrong password leaves 2, which is saved and shown in the
        // formatted error; with 1 left it drops to 0 and a reset starts instead.
        leftNumOfAttempts--;
        triggerWrongPasswordPendingFunction();
        resetEventDataManager.saveNumOfLeftAttempts(leftNumOfAttempts);

        if (leftNumOfAttempts <= 0) {
            forgotPassword();
        } else {
            showLockView.showError(trHelper.findAndFormat(PASSWORD_WRONG_TEXT, leftNumOfAttempts));
        }
    }
}
