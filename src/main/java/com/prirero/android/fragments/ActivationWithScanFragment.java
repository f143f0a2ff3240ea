/*
 * Implements both scan callbacks. An activation code waits until the activity is visible, then
 * loads legal requirements for the app brand and the code's first three characters. That load ends
 * in a policy dialog, in going straight to the sync screen, or in an error dialog. An invitation
 * stores the email account on the user document and then navigates to the event list, popping to
 * the navigation root. Both activation paths pop this scan screen off the back stack before
 * navigating to sync.
 */
package com.prirero.android.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.NavDirections;
import androidx.navigation.fragment.NavHostFragment;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.eventlist.EventListFragment;
import com.prirero.android.fragments.sync.SyncFragment;
import com.prirero.android.fragments.sync.data.SyncParams;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.legalrequirements.LegalRequirementsManager;
import com.prirero.android.legalrequirements.LegalRequirementsManagerImpl;
import com.prirero.android.legalrequirements.data.LegalRequirement;
import com.prirero.android.legalrequirements.dialog.EventPolicyDialog;
import com.prirero.android.models.MeDoc;
import com.prirero.android.navigation.NavigationUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;

import timber.log.Timber;

public class ActivationWithScanFragment extends ActivateScanFragment {

    private void activateByCode(String activationCode) {
        // Directions to the sync screen carry only the code and the opened-from-event-list flag;
        // the other arguments are null.
        NavDirections toSync = SyncFragment.syncFragmentDirections(
                null,
                activationCode,
                SyncParams.INSTANCE.openedFromEventList(true),
                null
        );
        NavHostFragment.findNavController(this).navigate(toSync);
    }

    private void activateByCodeOrShowLegalRequirements(String activationCode, FragmentManager fragmentManager) {
        String shortCode = "";
        // Codes shorter than three characters query with an empty short code; "AB12X" gives "AB1".
        if (!activationCode.isEmpty() && activationCode.length() >= 3) {
            shortCode = activationCode.substring(0, 3);
        }
        PrireRoApplication instance = PrireRoApplication.getInstance();
        String brandName = instance.getAppBranding();
        LegalRequirementsManagerImpl.INSTANCE.getLegalRequirementsForBrandAndShortCode(
                brandName,
                shortCode,
                new LegalRequirementsManager.LoadLegalRequirementsCallback() {
                    @Override
                    public void onDownloadFailed(@NonNull Throwable error) {
                        Timber.e(error.toString());
                        // On failure activation stops and the scan screen stays, showing a generic
                        // error dialog.
                        ErrorUiNotifier.showDialogBundled(1721, "general.operation_failed");
                    }

                    @Override
                    public void onDownloadSuccess(@NonNull ArrayList<LegalRequirement> requirements) {
                        // When requirements exist, activation waits on the policy dialog's
                        // callback.
                        showPolicyDialog(activationCode, requirements, fragmentManager);
                    }

                    @Override
                    public void onDownloadMissing() {
                        // With no requirements, the scan screen leaves the back stack and activation
                        // continues directly.
                        NavHostFragment.findNavController(ActivationWithScanFragment.this).popBackStack();
                        activateByCode(activationCode);
                    }
                },
                "ActivationWithScanFragment"
        );
    }

    private void showPolicyDialog(String activationCode, ArrayList<LegalRequirement> requirements, FragmentManager fragmentManager) {
        // The dialog's callback repeats onDownloadMissing's steps: pop this screen, then navigate
        // to sync with the same code.
        EventPolicyDialog dialog = EventPolicyDialog.newInstance(() -> {
            NavHostFragment.findNavController(this).popBackStack();
            activateByCode(activationCode);
        });

        Bundle bundle = new Bundle();
        bundle.putSerializable("legal_requirements", requirements);
        dialog.setArguments(bundle);
        // Shown on the activity's support fragment manager under the tag "event_policy_dialog".
        dialog.show(getPrireRoActivity().getSupportFragmentManager(), "event_policy_dialog");
    }

    @Override
    public void onActivationCodeScanned(String activationCode) {
        // Deferred through onActivityVisible so navigation and dialogs only start while an
        // activity is visible; its fragment manager is passed along.
        AppHelper.INSTANCE.onActivityVisible(
                fragmentManager -> activateByCodeOrShowLegalRequirements(activationCode, fragmentManager)
        );
    }

    @SuppressLint("CheckResult")
    @Override
    public void onInvitationEmailScanned(String token, String email) {

        // The account is stored on the current user document first, and navigation follows only on
        // success, observed on the main thread. Errors are only logged as warnings. The
        // subscription is not kept, which is why CheckResult is suppressed.
        MeDoc.get().flatMapCompletable(meDoc -> meDoc.storeEmailAccount(email, token))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> AppHelper.INSTANCE.onActivityVisible(fragmentManager ->
                        NavHostFragment.findNavController(this).navigate(EventListFragment.eventListDirection(),
                                NavigationUtils.popToNavRootOptions())
                ), Timber::w);
    }

}
