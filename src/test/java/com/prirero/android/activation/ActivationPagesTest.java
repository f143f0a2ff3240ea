/*
 * Drives the app's activation pages through Robolectric against a back end started for each test,
 * checking which navigation destination each step reaches. setUp starts the back end, points the
 * directory service at it, builds the activity, waits for the landing page, and from then on
 * records every destination into a shared list. Tests type into and click views of the current
 * primary navigation fragment through helpers that call idle after each step, so pending work runs
 * before the next wait. Policy checkboxes are ticked on the page or in a dialog before moving on,
 * and tearDown destroys the activity before stopping the back end.
 */
package com.prirero.android.activation;

import static com.prirero.android.DataTestSupport.idle;
import static com.prirero.android.DataTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;

import com.google.android.material.textfield.TextInputLayout;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.R;
import com.prirero.android.api.DirectoryService;
import com.prirero.android.fragments.ActivateScanFragment;
import com.prirero.android.models.MeDoc;
import com.prirero.backend.BackEndStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The activation pages against the back-end stand-in, from the landing page that a fresh install
 * opens: by code, by account and password, by a new account, by e-mail and PIN, by QR code.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationPagesTest {

    private BackEndStandIn backEnd;
    private ActivityController<PrireRoActivity> controller;
    private PrireRoActivity activity;
    /**
     * Destination ids in order of arrival; the listener is added only once landing is reached, so
     * landing itself is not recorded.
     */
    private final List<Integer> destinations = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backEnd = BackEndStandIn.start();
        // Set before the activity is built, so the URL is already in place when the activity
        // starts.
        DirectoryService.setCustomDsUrl(backEnd.getDirectoryServiceUrl());
        controller = Robolectric.buildActivity(PrireRoActivity.class).setup();
        activity = controller.get();
        waitUntil(() -> destination() == R.id.fragment_landing);
        // Registered after the landing wait, so only navigation caused by the test is collected.
        navController().addOnDestinationChangedListener((controller, destination, arguments) -> destinations.add(destination.getId()));
        // The title fills in after the page appears; waiting for text means tests start on a
        // populated landing page.
        waitUntil(() -> text(R.id.title).length() > 0);
    }

    @After
    public void tearDown() throws Exception {
        // Runs the activity through its remaining lifecycle before the back end goes away, so the
        // activity never outlives its server.
        controller.pause().stop().destroy();
        backEnd.stop();
    }

    @Test
    public void aCodeTypedOnTheActivationPageOpensTheSyncScreen() {
        // With the code field still empty the submit button stays disabled.
        assertFalse(view(R.id.button).isEnabled());
        // A code unknown to the node: the sync screen opens and refuses it, so no event stays behind.
        type(R.id.codeTextInput, "SAMX42");
        click(R.id.button);

        // The event's policies (fetched for "SAM") come first; accepting them opens the sync screen.
        acceptEventPolicies();
        // Uses contains rather than the current destination because the sync screen refuses the
        // unknown code and may already have moved on.
        waitUntil(() -> destinations.contains(R.id.fragment_sync));
    }

    @Test
    public void anExistingAccountSignsInWithItsPasswordIntoTheEventList() {
        openAccountLogin();
        type(R.id.emailTextInput, "ada@example.com");
        acceptPolicies();
        // The email decides the next page: the known address here leads to the password page, an
        // unknown one to the create page.
        click(R.id.button);
        waitUntil(() -> destination() == R.id.fragment_account_password);

        type(R.id.passwordTextInput, "wrong");
        click(R.id.button);
        // A rejected password keeps the user on the page and shows the error on the input layout.
        waitUntil(() -> ((TextInputLayout) view(R.id.passwordTextInput)).getError() != null);

        type(R.id.passwordTextInput, "secret1");
        click(R.id.button);
        waitUntil(() -> destination() == R.id.fragment_event_list);
        // A successful sign-in leaves a token in the cached document under the account's email.
        assertNotNull(MeDoc.getCachedMeDocument().getAccounts().get("ada@example.com").getToken());
    }

    @Test
    public void aForgottenPasswordOpensTheRecoverPageWithTheEmail() {
        openAccountLogin();
        type(R.id.emailTextInput, "ada@example.com");
        acceptPolicies();
        click(R.id.button);
        waitUntil(() -> destination() == R.id.fragment_account_password);

        click(R.id.forgotPasswordTextView);
        waitUntil(() -> destination() == R.id.fragment_password_recover);
        // The email typed on the login page is carried into the recover page's field.
        assertEquals("ada@example.com", ((TextInputLayout) view(R.id.emailTextInput)).getEditText().getText().toString());
        click(R.id.button);
        waitUntil(() -> destination() == R.id.fragment_email_success);
    }

    @Test
    public void aNewEmailCreatesAnAccountOnceThePasswordsMatch() {
        openAccountLogin();
        type(R.id.emailTextInput, "new.visitor@example.com");
        acceptPolicies();
        click(R.id.button);
        waitUntil(() -> destination() == R.id.fragment_account_create);

        type(R.id.passwordTextInput, "secret-password");
        type(R.id.passwordConfirmTextInput, "secret-passw");
        // A confirmation that differs from the password keeps submit disabled even before policies
        // are ticked.
        assertFalse(view(R.id.button).isEnabled());
        type(R.id.passwordConfirmTextInput, "secret-password");
        // The create page has its own policy container, so its boxes are ticked again here.
        acceptPolicies();
        assertTrue(view(R.id.button).isEnabled());
        click(R.id.button);

        waitUntil(() -> destination() == R.id.fragment_email_success);
    }

    @Test
    public void anEmailSignInTakesTheMailedPinIntoTheEventList() {
        click(R.id.accountLogin);
        waitUntil(() -> destination() == R.id.fragment_account_login_landing);
        click(R.id.button);
        waitUntil(() -> destination() == R.id.fragment_email_login);
        type(R.id.emailTextInput, "visitor@example.com");
        acceptPolicies();
        click(R.id.button);
        // The service asks for the sample's extra field first.
        waitUntil(() -> destination() == R.id.fragment_email_form && currentFragment().getView() != null);
        assertFalse(view(R.id.button).isEnabled());
        ((TextView) currentFragment().requireView().findViewWithTag("company")).setText("Acme");
        idle();
        click(R.id.button);
        waitUntil(() -> destination() == R.id.fragment_email_success && currentFragment().getView() != null);

        ((TextView) view(R.id.hiddenDigitText)).setText("000000");
        waitUntil(() -> view(R.id.invalidPin).getVisibility() == View.VISIBLE);
        // The wrong digits are wiped after a moment; the error stays until the user types again.
        waitUntil(() -> text(R.id.hiddenDigitText).isEmpty());
        assertEquals(View.VISIBLE, view(R.id.invalidPin).getVisibility());
        ((TextView) view(R.id.hiddenDigitText)).setText("123456");
        idle();
        waitUntil(() -> destination() == R.id.fragment_event_list);
        assertNotNull(MeDoc.getCachedMeDocument().getAccounts().get("visitor@example.com").getToken());
    }

    @Test
    public void aScannedActivationUriActivatesItsCode() throws Exception {
        click(R.id.scanCode);
        waitUntil(() -> destination() == R.id.fragment_activation_scan && currentFragment().getView() != null);

        // runScanEvents is private; reflection calls it with a URI as if it had been scanned, with
        // no camera involved.
        Method runScanEvents = ActivateScanFragment.class.getDeclaredMethod("runScanEvents", String.class);
        runScanEvents.setAccessible(true);
        List<String> syncCodes = new ArrayList<>();
        // Captures the activation_code_arg argument each time the sync screen opens.
        navController().addOnDestinationChangedListener((controller, destination, arguments) -> {
            if (destination.getId() == R.id.fragment_sync) {
                syncCodes.add(arguments.getString("activation_code_arg"));
            }
        });
        runScanEvents.invoke(currentFragment(), "brandedapp://act?SAMX42");

        acceptEventPolicies();
        waitUntil(() -> !syncCodes.isEmpty());
        // The code after the "?" in the scanned URI, SAMX42, is the one handed to sync.
        assertEquals("SAMX42", syncCodes.get(0));
    }

    private void acceptEventPolicies() {
        // The dialog's content arrives after the policies are fetched, so the wait also needs at
        // least one checkbox inside it.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && !checkBoxes((ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>()).isEmpty());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button accept = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(accept.isEnabled());
        // performClick toggles, so this relies on every box starting unchecked; the accept button
        // enables only once all are ticked.
        for (CheckBox box : checkBoxes((ViewGroup) dialog.getWindow().getDecorView(), new ArrayList<>())) {
            box.performClick();
        }
        assertTrue(accept.isEnabled());
        accept.performClick();
        idle();
    }

    private void openAccountLogin() {
        click(R.id.accountLogin);
        waitUntil(() -> destination() == R.id.fragment_account_login_landing);
        click(R.id.loginManually);
        waitUntil(() -> destination() == R.id.fragment_account_login);
    }

    private void acceptPolicies() {
        idle();
        ViewGroup policies = (ViewGroup) view(R.id.prireRoPolicyContainer);
        for (CheckBox box : checkBoxes(policies, new ArrayList<>())) {
            // Only unchecked boxes are clicked, so calling this twice on one page leaves them
            // ticked.
            if (!box.isChecked()) {
                box.performClick();
            }
        }
        idle();
    }

    /**
     * Depth-first walk that appends to found in layout order and returns that same list; a
     * CheckBox's own children are never searched.
     */
    private static List<CheckBox> checkBoxes(ViewGroup group, List<CheckBox> found) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof CheckBox) {
                found.add((CheckBox) child);
            } else if (child instanceof ViewGroup) {
                checkBoxes((ViewGroup) child, found);
            }
        }
        return found;
    }

    private void type(int id, String text) {
        ((TextInputLayout) view(id)).getEditText().setText(text);
        idle();
    }

    private void click(int id) {
        // performClick returns true only when a click listener handled it, so a view with no
        // listener fails the test.
        assertTrue(view(id).performClick());
        idle();
    }

    private String text(int id) {
        // Returns an empty string while the fragment or view is missing, so it can be polled
        // inside waitUntil during page changes.
        View view = currentFragment().getView() == null ? null : currentFragment().getView().findViewById(id);
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    private View view(int id) {
        // Unlike text(), this fails at once if the fragment has no view or the id is absent.
        View view = currentFragment().requireView().findViewById(id);
        assertNotNull(view);
        return view;
    }

    private Fragment currentFragment() {
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // The nav host's primary navigation fragment is the fragment of the current destination.
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private int destination() {
        // 0 stands for no destination yet and matches none of the ids compared against.
        return navController().getCurrentDestination() == null ? 0 : navController().getCurrentDestination().getId();
    }

    private NavController navController() {
        return activity.getNavController();
    }
}
