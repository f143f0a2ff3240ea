/*
 * Shows one conversation's messages and lets the user send new ones. Raw message maps are turned
 * into ConversationRowInfo rows by a row calculator taken from navDoc, on the computation
 * scheduler, and then handed to the adapter or nav view on the main thread. A full load replaces
 * the adapter's list, while single messages are appended through navView. New data arrives from
 * three sources: the first load in onCreateView, the app-reload receiver callbacks, and the
 * MessageSender callbacks. The adapter is built in onCreate, before onCreateView attaches it to
 * the view.
 */
package com.prirero.android.fragments;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.adapters.recyclerviews.ConversationAdapter;
import com.prirero.android.appreload.BaseAppReloadReceiver;
import com.prirero.android.appreload.receivers.AppReloadReceiver;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.helpers.NotificationHelper;
import com.prirero.android.helpers.TimeHelper;
import com.prirero.android.models.ds.SourceConsumer;
import com.prirero.android.models.navdoc.MessageNavDoc;
import com.prirero.android.navigation.NavigationUtils;
import com.prirero.android.ui.inflaters.datacalculator.RowInfoCalculator;
import com.prirero.android.ui.inflaters.rowinfo.ConversationRowInfo;
import com.prirero.android.ui.views.ConversationFragmentView;
import com.prirero.android.utils.RenderValues;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class ConversationNavFragment extends BaseConversationNavFragment<MessageNavDoc, ConversationFragmentView> implements MessageSender {

    /**
     * Created once in onCreate. Its item count decides whether onCreateView starts a load and what
     * getPreviousMessageId returns.
     */
    protected ConversationAdapter adapter;
    /**
     * Fetched from navDoc on first use by getRowInfoCalculator. Every later preCalculateRow call
     * reuses it.
     */
    private RowInfoCalculator<ConversationRowInfo> rowInfoCalculator;

    /**
     * The Details button needs both actions; if either is null, setNavMenu adds no button.
     */
    private boolean hasDetailsScreen() {
        return navDoc.getActions().getParticipantInteractions() != null &&
                navDoc.getActions().getRenameChatRoom() != null;
    }

    private void logError(Throwable err) {
        Timber.e(err, "Unable to display message");
    }

    /**
     * Mutates and returns the same row. The owner is the active event's activated person, and the
     * timestamp is the current time in seconds.
     */
    private ConversationRowInfo markAsSending(ConversationRowInfo rowInfo) {
        rowInfo.sending = true;
        rowInfo.fpOwner = PrireRoApplication.getInstance().getActiveEvent().getActivatedPerson().getId();
        rowInfo.timestampSeconds = TimeHelper.currentTimeSeconds();
        return rowInfo;
    }

    /**
     * Only "conversation_update" is handled, and its data is treated as a single message map. Any
     * other notification type is ignored.
     */
    private void onNotificationData(String notificationType, HashMap<String, Object> data) {
        if ("conversation_update".equals(notificationType)) {
            displayIncomingMessageDoc(data);
        }
    }

    /**
     * The detail screen gets a bundle built from this fragment's navDoc.
     */
    private void openConversationDetails() {
        final NavController nc = NavHostFragment.findNavController(this);
        final Bundle args = NavigationUtils.navDocBundle(navDoc, false, true);
        nc.navigate(R.id.to_fragment_conversation_detail, args);
    }

    @SuppressLint("CheckResult")
    public void displayIncomingMessageDoc(Map<String, Object> messageData) {
        // The row is computed off the main thread and marked "unread" before it is appended on the
        // main thread. A failure is only logged.
        Single.just(messageData)
                .subscribeOn(Schedulers.computation())
                .map(this::preCalculateRow)
                .doOnSuccess((ConversationRowInfo rowInfo) -> rowInfo.status = "unread")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(navView::addProcessedMessageDoc, this::logError);
    }

    @SuppressLint("CheckResult")
    protected void displayPosts(Observable<Map<String, Object>> posts) {
        // Rows are computed in source order and collected into one list. That list replaces the
        // adapter's contents, and the view then scrolls to the item count, which is the end. The
        // scroll is skipped if navView is null by then.
        posts
                .observeOn(Schedulers.computation())
                .map(this::preCalculateRow)
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((List<ConversationRowInfo> feedRowInfos) -> {
                    adapter.setList(feedRowInfos);
                    if (navView != null) {
                        navView.scrollTo(adapter.getItemCount());
                    }
                }, this::logError);
    }

    /**
     * Source-load callback. The progress bar is hidden at once, while the rows are still being
     * computed in the background.
     */
    public void onPostsLoaded(List<Map<String, Object>> posts) {
        trackDsLoadFinished();

        displayPosts(Observable.fromIterable(posts));

        navView.hideProgressBar();
    }

    @NonNull
    @Override
    protected BaseAppReloadReceiver getAppReloadReceiver() {
        // Each receiver callback is forwarded to this fragment's matching method.
        return new AppReloadReceiver() {
            @Override
            protected void onDocumentChanged(HashMap<String, Object> document) {
                ConversationNavFragment.this.onDocumentChanged(document);
            }

            @Override
            protected void onNotify() {
                ConversationNavFragment.this.onNotify();
            }

            @Override
            protected void onNotificationData(String notificationType, HashMap<String, Object> data) {
                ConversationNavFragment.this.onNotificationData(notificationType, data);
            }
        };
    }

    /**
     * The previous id comes from the last row in the adapter.
     */
    @Override
    public String getPreviousMessageId() {
        // An empty conversation has no message before the first one.
        return adapter.getItemCount() == 0 ? NewMessageNavFragment.PREVIOUS_OF_1ST_MESSAGE : adapter.getLastItem().id;
    }

    public RowInfoCalculator<ConversationRowInfo> getRowInfoCalculator() {
        // Lazy fetch: the first call stores navDoc's calculator, and later calls return the stored
        // one.
        if (rowInfoCalculator == null) {
            rowInfoCalculator = navDoc.getRowInfoCalculator();
        }

        return rowInfoCalculator;
    }

    @Override
    protected void initAnalyticsTracking() {
        super.initAnalyticsTracking();

        // The data source is added after the base class has set up analyticsNavEvent.
        analyticsNavEvent.setDs(navDoc.getDataSource());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView has created navView.
        navView.setupViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built once per fragment instance, so rows already loaded are kept when only the view is
        // recreated.
        adapter = new ConversationAdapter(navDoc, getAllParticipants());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View fragmentView = inflateFragmentView(inflater, container, R.layout.fragment_conversation_nav);

        // Opening the conversation cancels its pending notification.
        NotificationHelper.getInstance().cancelNotification(getConversationId());

        // The view registers itself as this fragment's nav view.
        new ConversationFragmentView(this, navDoc, fragmentView);
        navView.setAdapter(adapter);
        // Sending is enabled only when a conversation id exists. With an empty id, the error is
        // logged and toast 1283 is shown, and no send listener is set.
        if (!getConversationId().isEmpty()) {
            navView.setOnMessageSendListener(this::sendMessage);
        } else {
            Timber.e("No conversation_id found: " + navDoc.getDsContext());
            ErrorUiNotifier.toast(1283,
                    "conversation_nav.send_message_failed");
        }

        // Loads only when the adapter is empty. If the view is recreated while the adapter still
        // holds rows, those rows are shown with no new load.
        if (adapter.getItemCount() == 0) {
            navView.showProgressBar();
            trackDsLoadStart();
            navDoc.getSourceLoader().loadSource(this::onPostsLoaded);
        }

        return navView.getView();
    }

    /**
     * A null map, or any fp_type other than "mail", is ignored.
     */
    public void onDocumentChanged(HashMap<String, Object> docKeyAndData) {
        if (docKeyAndData != null && "mail".equals(docKeyAndData.get("fp_type"))) {
            displayIncomingMessageDoc(docKeyAndData);
        }
    }

    /*
    * MessageSender methods.
    */

    @Override
    public void onMessageDispatched(Map<String, Object> messageData) {
        // A dispatched message takes the same path as an incoming one, so it is appended with
        // status "unread".
        displayIncomingMessageDoc(messageData);
    }

    @Override
    public void onMessageDispatching(Map<String, Object> messageData) {
        // Runs synchronously on the calling thread and appends a row flagged as sending, stamped
        // with the current user and time.
        navView.addProcessedMessageDoc(markAsSending(preCalculateRow(messageData)));
    }
    /*
    * End of MessageSender methods.
    */

    protected void onNotify() {
        // A notify triggers a full reload, which replaces the whole list.
        reloadPostsList();
    }

    @Override
    public void onStop() {
        // We only need to call this here: if the user has hit "back" the view will get obscured and hideKeyboard() will have no effect.
        DeviceHelper.hideKeyboard(getActivity(), getView());
        super.onStop();
    }

    @NonNull
    public ConversationRowInfo preCalculateRow(Map<String, Object> messageData) {
        return getRowInfoCalculator().preCalculateRow(new RenderValues(messageData));
    }

    /**
     * On success the list is replaced. On error a warning with code 1280 is only logged, and the
     * current rows stay.
     */
    public void reloadPostsList() {
        navDoc.getSourceLoader()
                .loadSource(new SourceConsumer() {
            @Override
            public void onError() {
                Timber.w(getTrHelper().find("conversation_nav.load_messages_failed") +
                        " (" + getTrHelper().find("general.error") + " 1280).");
            }

            @Override
            public void onSourceLoaded(@NonNull List<Map<String, Object>> posts) {
                displayPosts(Observable.fromIterable(posts));
            }
        });
    }

    @Override
    protected void onReloadTriggered() {
        // Do nothing ...
    }

    @Override
    public void setNavMenu() {
        if (hasDetailsScreen()) {
            // Group, id and order are all 0. Clicks are handled by the custom action view set
            // below.
            MenuItem btn = toolbar.getMenu().add(0, 0, 0, "Details");
            View btnView = LayoutInflater.from(getContext()).inflate(R.layout.navigation_menu_item, null);
            ImageView icon = btnView.findViewById(R.id.navIcon);
            TypedValue outValue = new TypedValue();
            // Resolves the borderless ripple from the application theme to use as the button
            // background.
            PrireRoApplication.getInstance().getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);
            btnView.setBackgroundResource(outValue.resourceId);
            // The icon is tinted with the navigation bar title font color, and Color.WHITE is
            // passed as the fallback.
            icon.setColorFilter(getThemeHelper().parseColor(getNavThemeDirectives().path("navigation_bar").path("title").path("font_color").asText(), Color.WHITE), PorterDuff.Mode.SRC_ATOP);
            icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_info));

            btn.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            btn.setActionView(btnView);
            btn.getActionView().setOnClickListener(action -> {
                openConversationDetails();
            });
        }
    }

    @Override
    public void setTitle() {
        // A non-empty chat name wins; otherwise the base class picks the title.
        if (!TextUtils.isEmpty(navDoc.getChatName())) {
            this.setTitle(navDoc.getChatName());
        } else {
            super.setTitle();
        }
    }

    @Override
    public ConversationFragmentView getNavView() {
        // Narrows the return type so callers get a ConversationFragmentView.
        return super.getNavView();
    }

    @Override
    public boolean providesOptionsMenu() {
        return true;
    }

}
