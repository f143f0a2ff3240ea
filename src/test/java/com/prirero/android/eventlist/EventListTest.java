package com.prirero.android.eventlist;

import static com.prirero.android.DataTestSupport.idle;
import static com.prirero.android.DataTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;
import com.prirero.android.api.DirectoryService;
import com.prirero.android.functions.LogoutFunction;
import com.prirero.android.models.MeDoc;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.backend.BackEndStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The event list with two installed events and an account signed in at the back-end stand-in,
 * whose invitation shows beside them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class EventListTest {

    /**
     * Stored in shared preferences in setUp and expected back as the data of the intent that the
     * legal document menu item starts.
     */
    private static final String LEGAL_LINK = "https://example.com/legal";

    private BackEndStandIn backEnd;
    private ActivityController<PrireRoActivity> controller;
    private PrireRoActivity activity;
    /**
     * Every destination id reached after setUp, in order, so a test can see that a screen was
     * passed through even after it has moved on.
     */
    private final List<Integer> destinations = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backEnd = BackEndStandIn.start();
        DirectoryService.setCustomDsUrl(backEnd.getDirectoryServiceUrl());
        MeDoc meDoc = MeDoc.getMeDocSync();
        meDoc.putEvent(event("first-event", "First Event", "PRODUCTION"));
        meDoc.putEvent(event("second-event", "Second Event", "PRODUCTION"));
        meDoc.save().blockingAwait();
        meDoc.storeEmailAccount("ada@example.com", signIn("ada@example.com", "secret1")).blockingAwait();
        meDoc.storeEmailAccount("old@example.com", "a-token-the-service-forgot").blockingAwait();
        // commit writes the link synchronously, before the activity is built.
        PrireRoApplication.getInstance().getSharedPreferences("legal_requirements", Context.MODE_PRIVATE)
                .edit().putString("event_list_legal_document_link", LEGAL_LINK).commit();

        // setup drives the activity through create, start and resume.
        controller = Robolectric.buildActivity(PrireRoActivity.class).setup();
        activity = controller.get();
        waitUntil(() -> destination() == R.id.fragment_event_list);
        // The listener is added after the list is reached, so the list's own arrival is not
        // recorded.
        navController().addOnDestinationChangedListener((controller, destination, arguments) -> destinations.add(destination.getId()));
        // The Sample Event row comes from the signed-in account rather than the Me document;
        // waiting for it lets each test start with all three rows.
        waitUntil(() -> rowTitles().contains("Sample Event"));
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        backEnd.stop();
    }

    @Test
    public void theListShowsTheInstalledEventsAndTheInvitationsAndSwitchesOnTap() {
        List<String> titles = rowTitles();
        assertTrue(titles.toString(), titles.containsAll(List.of("First Event", "Second Event", "Sample Event")));
        // The current event block is expected to stay hidden on the list.
        assertEquals(View.GONE, view(R.id.llCurrentEvent).getVisibility());

        // Tapping an installed event is checked only by the sync destination being reached.
        row("Second Event").performClick();
        waitUntil(() -> destinations.contains(R.id.fragment_sync));
    }

    @Test
    public void anInvitationInstallsAfterItsPoliciesAndLogoutLeavesIt() {
        row("Sample Event").performClick();

        // The dialog is polled for because it appears after the tap's asynchronous work; both its
        // type and whether it shows are checked.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Ticking every check box in the dialog accepts all of its policies before the positive
        // button is pressed.
        for (CheckBox box : find((ViewGroup) dialog.getWindow().getDecorView(), CheckBox.class, new ArrayList<>())) {
            box.performClick();
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> destinations.contains(R.id.fragment_sync));
        // The invitation's event is activated for real; its home ends the activation's work.
        waitUntil(() -> destination() == R.id.fragment_home);
        assertEquals("sample-event", PrireRoApplication.getInstance().getActiveEvent().getEventId());

        // Logging out of it removes the event and returns to the list.
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // LogoutFunction runs against the fragment the nav host currently shows.
        new LogoutFunction().execute(host.getChildFragmentManager().getPrimaryNavigationFragment());
        // Both the return to the list and the cleared active event are awaited.
        waitUntil(() -> destination() == R.id.fragment_event_list && PrireRoApplication.getInstance().getActiveEvent() == null);
    }

    @Test
    public void aLongPressedEventIsRemovedOnceConfirmed() {
        row("First Event").performLongClick();
        // idle runs the main looper so the confirmation dialog opened by the long press exists.
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitUntil(() -> !rowTitles().contains("First Event"));
        // The event must also leave the cached Me document; getEvent is asked with a null person
        // id.
        waitUntil(() -> MeDoc.getCachedMeDocument().getEvent("first-event", null) == null);
        // Only the long-pressed event goes; the other installed one stays listed.
        assertTrue(rowTitles().contains("Second Event"));
    }

    @Test
    public void theAccountsSheetListsAccountsAndEventsAndOffersToRefreshAnExpiredAccount() {
        // The sheet is opened only after the unknown token's account is marked expired, so its
        // refresh button state is settled.
        waitUntil(() -> MeDoc.getCachedMeDocument().getAccounts().get("old@example.com").expired);
        toolbar().getMenu().performIdentifierAction(R.id.menu_accounts, 0);
        idle();

        Dialog sheet = ShadowDialog.getLatestDialog();
        View content = sheet.findViewById(R.id.content);
        // The info line fills in later; its Size on disk prefix marks that the sheet finished
        // loading.
        waitUntil(() -> ((TextView) sheet.findViewById(R.id.info)).getText().toString().startsWith("Size on disk: "));
        List<TextView> texts = find((ViewGroup) sheet.getWindow().getDecorView(), TextView.class, new ArrayList<>());
        List<String> shown = new ArrayList<>();
        texts.forEach(text -> shown.add(text.getText().toString()));
        assertTrue(shown.toString(), shown.containsAll(List.of("ada@example.com", "old@example.com", "First Event", "Second Event")));
        // The test relies on the rows following the order in which setUp stored the accounts:
        // child 0 for ada, child 1 for the expired old account.
        ViewGroup expiredRow = (ViewGroup) ((ViewGroup) content).getChildAt(1);
        assertEquals(View.VISIBLE, expiredRow.findViewById(R.id.refresh).getVisibility());
        assertEquals(View.GONE, ((ViewGroup) ((ViewGroup) content).getChildAt(0)).findViewById(R.id.refresh).getVisibility());

        ((ViewGroup) ((ViewGroup) content).getChildAt(0)).findViewById(R.id.trash).performClick();
        // idle lets the confirmation opened by the valid row's trash button show before its
        // positive button is pressed.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming removes ada's account from the cached Me document.
        waitUntil(() -> !MeDoc.getCachedMeDocument().getAccounts().containsKey("ada@example.com"));
    }

    @Test
    public void aDeletionConfirmedAfterTheSheetClosedLeavesTheAccount() {
        toolbar().getMenu().performIdentifierAction(R.id.menu_accounts, 0);
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((ViewGroup) sheet.findViewById(R.id.content)).getChildAt(0).findViewById(R.id.trash).performClick();
        idle();
        AlertDialog confirmation = (AlertDialog) ShadowDialog.getLatestDialog();
        // The sheet is closed between opening the confirmation and confirming it; the account must
        // then survive the confirmation.
        sheet.dismiss();
        confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(MeDoc.getCachedMeDocument().getAccounts().containsKey("ada@example.com"));
    }

    @Test
    public void onlyAnEventInTestingShowsTheTestingMark() throws Exception {
        // A DRAFT-stage event is added after the list has loaded.
        MeDoc.getCachedMeDocument().putEvent(event("draft-event", "Draft Event", "DRAFT"));
        MeDoc.getCachedMeDocument().save().blockingAwait();
        // The test relies on a pause and resume to bring the added event into the list.
        controller.pause().resume();
        waitUntil(() -> rowTitles().contains("Draft Event"));
        // A draft event's row keeps its eventStatus view hidden.
        assertEquals(View.GONE, row("Draft Event").findViewById(R.id.eventStatus).getVisibility());
    }

    @Test
    public void theLegalDocumentOpensFromTheMenu() {
        // The item is visible because setUp stored a legal link.
        assertTrue(toolbar().getMenu().findItem(R.id.legal_document).isVisible());
        toolbar().getMenu().performIdentifierAction(R.id.legal_document, 0);

        // Robolectric records the started activity instead of launching it, so its intent's data
        // can be compared.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(LEGAL_LINK, opened.getDataString());
    }

    @Test
    public void theAddButtonOpensTheActivationWhereAnAccountOfAnInstalledEventAsksToReopenIt() throws Exception {
        // An installed event with the invitation's title but the id sample2 is put into the cached
        // Me document, without saving it.
        MeDoc.getCachedMeDocument().putEvent(event("sample2", "Sample Event", "PRODUCTION"));
        view(R.id.event_list_add).performClick();
        // Each step waits for both the destination and a view in the shown fragment, since
        // navigation and view creation finish later.
        waitUntil(() -> destination() == R.id.fragment_landing && shows(R.id.accountLogin));
        view(R.id.accountLogin).performClick();
        waitUntil(() -> destination() == R.id.fragment_account_login_landing && shows(R.id.loginManually));
        view(R.id.loginManually).performClick();
        waitUntil(() -> destination() == R.id.fragment_account_login && shows(R.id.emailTextInput));
        ((TextInputLayout) view(R.id.emailTextInput)).getEditText().setText("bob@example.com");
        // The policy check boxes are added to the container later, so the test waits for at least
        // one before ticking them all.
        waitUntil(() -> !find((ViewGroup) view(R.id.prireRoPolicyContainer), CheckBox.class, new ArrayList<>()).isEmpty());
        find((ViewGroup) view(R.id.prireRoPolicyContainer), CheckBox.class, new ArrayList<>()).forEach(View::performClick);
        view(R.id.button).performClick();

        // The dialog asking to reopen the installed event; its positive button leads on to sync.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> destinations.contains(R.id.fragment_sync));
    }

    private PrireRoEvent event(String id, String name, String stage) throws Exception {
        String json = "{\"event_id\":\"" + id + "\",\"person_id\":\"person_" + id + "\",\"actcode\":\"" + id.toUpperCase()
                + "\",\"event_name\":\"" + name + "\",\"node_url\":\"" + backEnd.getNodeUrl()
                + "\",\"event_description\":{\"title\":\"" + name + "\",\"stage\":\"" + stage + "\",\"venue\":{\"city\":\"Lyon\"}}}";
        return ObjectMapperFactory.getObjectMapper().readValue(json, PrireRoEvent.class);
    }

    private String signIn(String email, String password) throws Exception {
        String body = "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}";
        Request request = new Request.Builder().url(backEnd.getDirectoryServiceUrl() + "/api/v1/accounts/login")
                .post(RequestBody.create(MediaType.get("application/json"), body)).build();
        // try-with-resources closes the response after its body is read.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return ObjectMapperFactory.getObjectMapper().readTree(response.body().string()).get("token").asText();
        }
    }

    /**
     * Only rows the RecyclerView has laid out as children are read, so a row off screen is
     * missing; the tall h1000dp screen set on the class leaves room for the rows.
     */
    private List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        RecyclerView list = (RecyclerView) view(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.eventTitle);
            titles.add(title.getText().toString());
        }
        return titles;
    }

    /**
     * Returns the first laid-out row with exactly this title that is clickable, skipping
     * non-clickable rows with the same title; fails the test with an AssertionError when none
     * matches.
     */
    private View row(String title) {
        RecyclerView list = (RecyclerView) view(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.eventTitle)).getText().toString()) && row.isClickable()) {
                return row;
            }
        }
        throw new AssertionError("No row " + title);
    }

    /**
     * Depth-first search that appends every descendant of the given type to found and returns that
     * same list; the group itself is not checked.
     */
    private static <T extends View> List<T> find(ViewGroup group, Class<T> type, List<T> found) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof ViewGroup) {
                find((ViewGroup) child, type, found);
            }
        }
        return found;
    }

    private Toolbar toolbar() {
        return (Toolbar) view(R.id.events_toolbar);
    }

    /**
     * Unlike view, returns false instead of failing when no fragment is shown, its view isn't
     * created yet or the id isn't in it, so it can be polled.
     */
    private boolean shows(int id) {
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        Fragment shown = host.getChildFragmentManager().getPrimaryNavigationFragment();
        return shown != null && shown.getView() != null && shown.getView().findViewById(id) != null;
    }

    /**
     * Looks the id up in the view of the fragment the nav host currently shows; requireView and
     * assertNotNull fail the test when that view or the id is missing.
     */
    private View view(int id) {
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        View view = host.getChildFragmentManager().getPrimaryNavigationFragment().requireView().findViewById(id);
        assertNotNull(view);
        return view;
    }

    /**
     * 0 stands for no current destination yet.
     */
    private int destination() {
        return navController().getCurrentDestination() == null ? 0 : navController().getCurrentDestination().getId();
    }

    private NavController navController() {
        return activity.getNavController();
    }
}
