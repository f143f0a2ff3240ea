/*
 * Builds and drives a diagnostics screen. Its inner holder looks up every widget once and restores
 * the preference-backed switches, and setupViews then wires click and switch listeners. Those
 * listeners flush replication streams, clear the WebView pool, write preference flags, start or
 * stop a local HTTP server and override the directory service URL. Network work (node version
 * lookup, directory re-query, HTTP server toggle) runs in SimpleTask background steps, whose
 * callbacks then update the views. The hosting fragment pushes replication progress through
 * updateReplicationSection and notification rows through setNotificationAdapter.
 */
package com.prirero.android.ui.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.navigation.NavController;

import com.couchbase.lite.Manager;
import com.couchbase.lite.replicator.Replication;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.adapters.listviews.NotificationAdapter;
import com.prirero.android.api.DirectoryService;
import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.exceptions.FindUserException;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.dto.NodeInfo;
import com.prirero.android.eventlist.EventListFragment;
import com.prirero.android.fragments.CoreFragment;
import com.prirero.android.fragments.DiagnosticsFragment;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.ListViewHelper;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.models.DeviceStatus;
import com.prirero.android.models.ReplSettings;
import com.prirero.android.models.ReplStreamType;
import com.prirero.android.navigation.NavigationUtils;
import com.prirero.android.notification.NotificationDispatcher;
import com.prirero.android.notification.NotificationParams;
import com.prirero.android.services.ReplicationManager;
import com.prirero.android.ui.elements.DsOverrideDialog;
import com.prirero.android.tasks.DirectoryServiceTask;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.WebViewPool;

import java.io.InputStream;
import java.util.Map;

public class DiagnosticFragmentView extends CoreFragmentView {

    /**
     * Created in the constructor; every setup and update method reads widgets only through this
     * holder.
     */
    DiagnosticsViewHolder diagnosticsViewHolder;
    /**
     * Protected and non-final, so a subclass can assign a different manager; all flush actions go
     * through this reference.
     */
    protected ReplicationManager replicationManager = ReplicationManager.INSTANCE;

    public DiagnosticFragmentView(CoreFragment coreFragment, View rootView) {
        super(coreFragment, rootView);

        // The holder must exist before setupViews or any update method runs, since each of them
        // dereferences it without a null check.
        this.diagnosticsViewHolder = new DiagnosticsViewHolder(rootView);
    }

    /**
     * Removes the hosting fragment in one committed transaction; the notification list uses it to
     * close the screen once a tapped notification has been dispatched.
     */
    private void dismissDiagnosticFragment() {
        getFragmentManager().beginTransaction()
                .remove(getFragment())
                .commit();
    }

    /**
     * Launches an ACTION_VIEW intent for the URI from the fragment's activity and asks for a
     * result with a fixed request code.
     */
    private void startViewIntent(Uri uri, View view) {
        Intent intent = new Intent(
                Intent.ACTION_VIEW,
                uri
        );
        this.getFragment().getActivity().startActivityForResult(intent, 27083);
    }

    /**
     * Maps the replicator status to a short label. STOPPED is split by getLastError: null gives
     * "finished", anything else gives "error". For example, a stopped replication that recorded an
     * error shows "error". Any status without a case falls to "na".
     */
    protected String debugStateForReplication(Replication replication) {
        Replication.ReplicationStatus status = replication.getStatus();
        String statusMessage = "";

        switch (status) {
            case REPLICATION_ACTIVE:
                statusMessage = "active";
                break;
            case REPLICATION_IDLE:
                statusMessage = "idle";
                break;
            case REPLICATION_OFFLINE:
                statusMessage = "offline";
                break;
            case REPLICATION_STOPPED:
                statusMessage = (replication.getLastError() == null) ? "finished" : "error";
                break;
            default:
                statusMessage = "na";
                break;
        }
        return statusMessage;
    }

    /**
     * Public entry point for the fragment; the work is asynchronous, so the node views change
     * later, when the background fetch completes.
     */
    public void displayNodeSection() {
        this.updateNodeSection();
    }

    /**
     * The item click handler in setupViews casts each row to Map<String, Object>, so the adapter
     * supplied here must return maps from getItemAtPosition.
     */
    public void setNotificationAdapter(NotificationAdapter adapter) {
        this.diagnosticsViewHolder.notificationList.setAdapter(adapter);
    }

    /**
     * Set parent Click listener
     * Check to make sure parent exists and can be set; otherwise log a warning
     *
     * @param clickable view whose parent layout becomes clickable
     * @param listener  click listener
     */
    protected void setParentClickListener(View clickable, View.OnClickListener listener) {
        // The cast and the setOnClickListener call throw if the view has no parent or its parent
        // is not a ViewGroup; the catch logs a warning instead, and the row simply gets no
        // listener. Attaching to the parent makes the whole row layout respond, not just the text.
        try {
            ((ViewGroup) clickable.getParent()).setOnClickListener(listener);
        } catch (Exception e) {
            PrireRoLog.w(TAG, "Unable to assign click listener to parent!", e);
        }
    }

    @Override
    public void setupViews() {
        // The top of the window's visible display frame is taken as the status bar height.
        Rect visibleFrame = new Rect();

        this.getFragment().getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);

        int statusBarHeight = visibleFrame.top;

        // Padding the scroller by that height, with clipToPadding off, starts the content below
        // the status bar but still lets it scroll under it; a frame top of 63 px pushes the first
        // row down 63 px.
        this.diagnosticsViewHolder.scroller.setPadding(0, statusBarHeight, 0, 0);
        this.diagnosticsViewHolder.scroller.setClipToPadding(false);

        final PrireRoApplication prireRoApplication = PrireRoApplication.getInstance();

        // Navigates to the event list when a NavController can be found, then removes this
        // fragment in either case; the cast requires the host fragment to be a
        // DiagnosticsFragment.
        setParentClickListener(diagnosticsViewHolder.eventsList, view -> {
            NavController navController = NavigationUtils.retrieveNavController();
            if (navController != null) {
                navController.navigate(EventListFragment.eventListDirection());
            }
            ((DiagnosticsFragment) coreFragment).removeSelf();
        });

        // Only one set of stream rows is shown. With no active event, or sync disabled on it, the
        // sync stream row's parent is hidden; otherwise the global and personal rows' parents are
        // hidden.
        if (prireRoApplication.getActiveEvent() == null
                    || !prireRoApplication.getActiveEvent().isRcouchSyncEnabled()) {
            ((View) this.diagnosticsViewHolder.replicationSyncStream.getParent()).setVisibility(View.GONE);
        } else {
            ((View) this.diagnosticsViewHolder.replicationGlobal.getParent()).setVisibility(View.GONE);
            ((View) this.diagnosticsViewHolder.replicationPersonal.getParent()).setVisibility(View.GONE);
        }

        setParentClickListener(diagnosticsViewHolder.replicationGlobal, view -> displayShortToast("Flushing Global"));
        // Each stream row shows a toast and then flushes only its own ReplStreamType through the
        // replication manager.
        setParentClickListener(diagnosticsViewHolder.replicationGlobal, view -> {
            displayShortToast("Flushing Global");
            replicationManager.flushReplication(ReplStreamType.GLOBAL);
        });

        setParentClickListener(diagnosticsViewHolder.replicationPersonal, view -> {
            displayShortToast("Flushing Personal");
            replicationManager.flushReplication(ReplStreamType.PERSONAL);
        });

        setParentClickListener(diagnosticsViewHolder.replicationUpstream, view -> {
            displayShortToast("Flushing Upstream");
            replicationManager.flushReplication(ReplStreamType.UPSTREAM);
        });

        setParentClickListener(diagnosticsViewHolder.replicationOnDemand, view -> {
            displayShortToast("Flushing OnDemand");
            replicationManager.flushReplication(ReplStreamType.ON_DEMAND);
        });

        setParentClickListener(diagnosticsViewHolder.replicationSyncStream, view -> {
            displayShortToast("Flushing Sync Stream");
            replicationManager.flushReplication(ReplStreamType.SYNCSTREAM);
        });



        // Flushes every stream in one call, unlike the per-stream rows above.
        setParentClickListener(diagnosticsViewHolder.flushreplications, view -> {
            displayShortToast("Flushing All Replications...");
            replicationManager.flushReplications();
        });

        // Clears the application-wide WebView pool singleton.
        setParentClickListener(diagnosticsViewHolder.flushwebviews, view -> {
            displayShortToast("Flushing WebView Pool...");
            WebViewPool.getInstance().flush();
        });

        // Asks the DeviceStatus singleton to write a new device status document, passing the
        // application as context.
        setParentClickListener(diagnosticsViewHolder.deviceStatus, view -> {
            displayShortToast("Creating new DeviceStatus document...");
            DeviceStatus.INSTANCE.updateDeviceStatusDocument(prireRoApplication);
        });

        // Tapping the node URL re-runs the directory service lookup on a background worker. The
        // node section is refreshed only from onSuccess, after that lookup has returned.
        setParentClickListener(diagnosticsViewHolder.nodeUrl, view -> {

            displayShortToast("Re-querying Directory Service...");

            new SimpleTask<NodeInfo>() {

                @Override
                protected void doInBackground() throws Exception {
                    // Runs the inquirer on this worker, so the node section updates after it.
                    new DirectoryServiceTask().executeOnExecutor(Runnable::run);
                }

                @Override
                protected void onSuccess() {
                    // Starts a second background task that re-reads the node URL and versions.
                    updateNodeSection();
                }
            }.execute();

        });

        // The bulk-get marker is made visible only when a GLOBAL replicator exists and uses bulk
        // get; otherwise its layout visibility is left as is.
        Replication globalRepl = replicationManager.getReplicators().get(ReplStreamType.GLOBAL);

        if (globalRepl != null && globalRepl.isUsingBulkGet()) {
            diagnosticsViewHolder.replicationGlobalBulkGet.setVisibility(View.VISIBLE);
        }

        // Build details are static, so they are filled once per setup rather than in the update
        // methods.
        diagnosticsViewHolder.appVersion.setText(AppHelper.INSTANCE.getAppVersion());
        diagnosticsViewHolder.appBranch.setText(prireRoApplication.getAppBranch());
        diagnosticsViewHolder.appCommit.setText(prireRoApplication.getAppCommit());
        diagnosticsViewHolder.appBranding.setText(prireRoApplication.getAppBranding());
        diagnosticsViewHolder.appBuildDate.setText(prireRoApplication.getAppBuildDate());
        diagnosticsViewHolder.appIdentifier.setText(prireRoApplication.getPackageName());

        // The dev app reload button is hidden unconditionally.
        diagnosticsViewHolder.reloadLatestDevApp.setVisibility(View.GONE);

        // The exception is thrown when the click is handled, outside the try in
        // setParentClickListener, so it is not caught or logged there and leaves the click
        // handler.
        setParentClickListener(diagnosticsViewHolder.crashToFindUser, view -> {
            throw new FindUserException("New Test error");
        });

        // Needs both an active event and its config doc. It rebuilds local notifications from that
        // doc, then has the fragment reload its list; if either is missing, a toast reports it
        // instead.
        setParentClickListener(diagnosticsViewHolder.reloadNotices, view -> {
            if (prireRoApplication.getActiveEvent() != null && prireRoApplication.getActiveEvent().getConfigDoc() != null) {
                displayToast("Reloading local notifications ...");
                NotificationDispatcher.getInstance().reloadLocalNotifications(
                        prireRoApplication, prireRoApplication.getActiveEvent().getConfigDoc());
                ((DiagnosticsFragment) getFragment()).loadLocalNotifications();
            } else {
                displayToast("Active event and/or config doc are NULL");
            }
        });

        // Each row's Map becomes the NotificationParams for dispatch, and the screen closes
        // afterwards.
        this.diagnosticsViewHolder.notificationList.setOnItemClickListener((parent, view, position, id) -> {
            @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) parent.getItemAtPosition(position);
            NotificationDispatcher.getInstance().processNotification(new NotificationParams(map));
            dismissDiagnosticFragment();
        });

        // Writes "appLogs" with apply(), which updates the in-memory preferences at once and
        // writes to disk in the background. The DB log switch is enabled only while app logs are
        // on.
        this.diagnosticsViewHolder.appLogsSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(prireRoApplication);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putBoolean("appLogs", isChecked);
            editor.apply();

            diagnosticsViewHolder.dbLogsSwitch.setEnabled(isChecked);
        });

        // Stores "dbLogs"; this screen takes no other action on it.
        this.diagnosticsViewHolder.dbLogsSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(prireRoApplication);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putBoolean("dbLogs", isChecked);
            editor.apply();
        });

        // Only persists "showScanButton"; nothing on this screen reacts to it.
        this.diagnosticsViewHolder.showScanButtonSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(prireRoApplication);
            final SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putBoolean("showScanButton", isChecked);
            editor.apply();
        });

        // Only persists "adminMode"; nothing on this screen reacts to it.
        this.diagnosticsViewHolder.adminModeButtonSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(prireRoApplication);
            final SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putBoolean("adminMode", isChecked);
            editor.apply();
        });

        // Opens the system app details page for this package, started from the application's
        // current activity rather than the fragment's activity.
        this.diagnosticsViewHolder.openSettings.setOnClickListener(view -> {
            final Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", prireRoApplication.getPackageName(), null));

            prireRoApplication.getCurrentActivity().startActivityForResult(intent, 27083);
        });

        // Clicks are blocked while the server is being started or stopped in the background, and
        // clickability is restored in onSuccess.
        this.diagnosticsViewHolder.httpServerBtn.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            diagnosticsViewHolder.httpServerBtn.setClickable(false);

            new SimpleTask<Void>() {
                @Override
                protected void doInBackground() throws Exception {
                    prireRoApplication.startHttpServer(isChecked);
                }

                @Override
                protected void onSuccess() {
                    // The URL label follows the requested state, not a state read back from the
                    // server.
                    updateHttpServerInfo(isChecked);
                    diagnosticsViewHolder.httpServerBtn.setClickable(true);
                }
            }.execute();
        });

        // Turning the override off stores false, sets the custom URL to the empty string and
        // clears the label; the saved "ds_override_url" is kept, so the dialog can prefill it next
        // time.
        this.diagnosticsViewHolder.dsOverrideSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(prireRoApplication.getApplicationContext());
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (!isChecked) {
                editor.putBoolean("ds_override", false);
                editor.apply();
                DirectoryService.setCustomDsUrl("");
                diagnosticsViewHolder.dsOverrideUrl.setText("");
            } else {

                // Turning it on opens a dialog prefilled with the last saved URL. Cancel calls
                // setChecked(false), which runs this listener again with isChecked false and
                // clears the custom URL and label, before onCancel also writes false.
                DsOverrideDialog.newInstance(sharedPreferences.getString("ds_override_url", ""), new DsOverrideDialog.DsOverrideListener() {
                    @Override
                    public void onCancel(String url) {
                        diagnosticsViewHolder.dsOverrideSwitch.setChecked(false);
                        editor.putBoolean("ds_override", false);
                        editor.apply();
                    }

                    @Override
                    public void onSave(String url) {
                        // Saving persists the flag and the URL together, then points
                        // DirectoryService at the URL and shows it.
                        editor.putBoolean("ds_override", true);
                        editor.putString("ds_override_url", url);
                        editor.apply();
                        DirectoryService.setCustomDsUrl(url);
                        diagnosticsViewHolder.dsOverrideUrl.setText(url);
                    }
                }).show(getFragment().getFragmentManager().beginTransaction(), "diagnostic_ds_override_dialog");
            }
        });

        // Any exception while writing the preference or showing the toast is caught and logged, so
        // the switch keeps its new visual state either way.
        this.diagnosticsViewHolder.disableAppLockSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            try {
                final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(prireRoApplication);
                final SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("disableAppLock", isChecked);
                editor.apply();
                Toast.makeText(getView().getContext(), "Please close the app for apply the changes", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                PrireRoLog.e(TAG, "Unable to get shared preferences", e);
            }
        });

        // Stores "debugInProduction"; the toast tells the user a restart is needed before it takes
        // effect.
        this.diagnosticsViewHolder.debuggingSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(prireRoApplication);
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("debugInProduction", isChecked);
            editor.apply();
            Toast.makeText(getView().getContext(), "Re-start the app to see the changes.", Toast.LENGTH_SHORT).show();
        });

        // At setup the URL label follows the stored "cbl_http_server" flag, the same flag the
        // holder used to check the switch, not a check of whether the server is running.
        SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(prireRoApplication.getApplicationContext());
        this.updateHttpServerInfo(sharedPreferences.getBoolean("cbl_http_server", false));
    }


    /**
     * This view does not support theming, so the override only logs an error.
     */
    @Override
    protected void themeViews() {
        PrireRoLog.e(TAG, "Trying to use theming, but expected no theming for : " + DiagnosticFragmentView.class.getSimpleName());
    }

    protected void updateHttpServerInfo(boolean status) {
        final PrireRoApplication app = PrireRoApplication.getInstance();

        String httpUrl = "";

        if (status) {
            final String localIp = NetworkHelper.getLocalIpAddress();
            final int port = app.getHttpServerListenerPort();

            httpUrl = localIp != null ? localIp + ":" + port : "Unreachable";
        }

        this.diagnosticsViewHolder.httpServerUrl.setText(httpUrl);
    }

    /**
     * In the background, fetches the node version URL for the active event, parses the JSON body
     * into a map and takes its "status" entry as the node version. The DB version is the Couchbase
     * Lite Manager.VERSION constant. Both values are held in task fields until onSuccess writes
     * them to the views.
     */
    protected void updateNodeSection() {
        final PrireRoApplication app = PrireRoApplication.getInstance();

        new SimpleTask<Void>() {
            String libnodeVersion;
            String dbVersion;

            @Override
            protected void doInBackground() throws Exception {
                final ObjectMapper objectMapper = ObjectMapperFactory.getObjectMapper();

                String url = PrireRoApi.getNodeVersionUrl(app.getActiveEvent());

                RemoteUrlLoader urlLoader = new RemoteUrlLoader(url, null);

                InputStream inputStream = urlLoader.get().body().byteStream();

                // Parsed as a raw Map, so the values are not checked to be strings before they are
                // stored.
                Map<String, String> deserializedObj = objectMapper.readValue(inputStream, Map.class);
                libnodeVersion = deserializedObj.get("status");
                dbVersion = Manager.VERSION;
            }

            // Any failure in the fetch or parse ends up here. With no active event the views are
            // left untouched; otherwise the node URL is still shown and both versions read
            // "Unknown".
            @Override
            protected void onError(Throwable error) {
                if (app.getActiveEvent() == null) {
                    return;
                }

                String nodeUrl = app.getActiveEvent().getNodeUrl();
                diagnosticsViewHolder.nodeUrl.setText(nodeUrl);
                diagnosticsViewHolder.dbVersion.setText("Unknown");
                diagnosticsViewHolder.nodeVersion.setText("Unknown");
            }

            @Override
            protected void onSuccess() {
                // Reads the active event again on the UI thread rather than reusing the one
                // captured for the request.
                String nodeUrl = app.getActiveEvent().getNodeUrl();
                diagnosticsViewHolder.nodeUrl.setText(nodeUrl);
                diagnosticsViewHolder.dbVersion.setText(dbVersion);
                diagnosticsViewHolder.nodeVersion.setText(libnodeVersion);
            }
        }.execute();
    }

    /**
     * Delegates to ListViewHelper to size the notification list from its children, for a list
     * placed inside the scroller.
     */
    public void updateNotificationsHeight() {
        ListViewHelper.setHeightBasedOnChildren(diagnosticsViewHolder.notificationList);
    }

    /**
     * Type and interval come from replSettings, which must be non-null, and share one pair of
     * views across all streams, so the most recent call decides them. The status text is "state -
     * completed/total"; an active replication with 40 of 100 changes done shows "active - 40/100".
     * A null replication shows "Replication not found".
     */
    public void updateReplicationSection(ReplStreamType key, Replication replication, ReplSettings replSettings) {
        TextView replicationTextView = null;
        StringBuilder stringBuilder = new StringBuilder();

        this.diagnosticsViewHolder.replicationType.setText(replSettings.getType());
        this.diagnosticsViewHolder.replicationInterval.setText(String.valueOf(replSettings.getRepeatInterval()));

        if (replication != null) {
            stringBuilder.append(
                    this.debugStateForReplication(replication)
            );

            stringBuilder.append(" - ");
            stringBuilder.append(replication.getCompletedChangesCount());
            stringBuilder.append('/');
            stringBuilder.append(replication.getChangesCount());
        } else {
            stringBuilder.append("Replication not found");
        }

        // Picks the row for the stream key; a key with no case leaves replicationTextView null,
        // and then no row is updated.
        switch (key) {
            case GLOBAL:
                replicationTextView = diagnosticsViewHolder.replicationGlobal;
                break;
            case PERSONAL:
                replicationTextView = diagnosticsViewHolder.replicationPersonal;
                break;
            case UPSTREAM:
                replicationTextView = diagnosticsViewHolder.replicationUpstream;
                break;
            case ON_DEMAND:
                replicationTextView = diagnosticsViewHolder.replicationOnDemand;
                break;
            case SYNCSTREAM:
                replicationTextView = diagnosticsViewHolder.replicationSyncStream;
                break;
        }

        if (replicationTextView != null) {
            replicationTextView.setText(stringBuilder.toString());
        }
    }


    @Override
    public DiagnosticsViewHolder getViewHolder() {
        return this.diagnosticsViewHolder;
    }

    /**
     * Holds one reference to each widget, looked up once in the constructor, so listeners and
     * update methods avoid repeated findViewById calls.
     */
    public class DiagnosticsViewHolder extends FragmentViewHolder {

        // Link to entire scroll view
        final ScrollView scroller;

        public final TextView eventsList;

        /*
           Database tools
        */
        public final TextView flushreplications;

        public final TextView dbVersion;
        public final TextView nodeUrl;
        public final TextView nodeVersion;
        public final TextView flushwebviews;

        public final TextView replicationType;
        public final TextView replicationInterval;
        public final TextView replicationGlobal;
        public final TextView replicationGlobalBulkGet;
        public final TextView replicationPersonal;
        public final TextView replicationUpstream;
        public final TextView replicationSyncStream;
        /**
         * Not final, unlike its neighbours, so it can be reassigned after construction.
         */
        public TextView replicationOnDemand;
        public final TextView deviceStatus;

        public final SwitchCompat appLogsSwitch;
        /**
         * Private, but the enclosing view still reaches it, since an outer class can access an
         * inner class's private members.
         */
        private final SwitchCompat dbLogsSwitch;
        public final SwitchCompat showScanButtonSwitch;
        public final SwitchCompat adminModeButtonSwitch;

        /*
           App
        */
        public final TextView openSettings;
        public final SwitchCompat disableAppLockSwitch;
        public final SwitchCompat debuggingSwitch;

        /*
            App settings
        */
        protected final TextView appIdentifier;
        protected final ImageButton reloadLatestDevApp;
        protected final TextView appVersion;
        protected final TextView appBranch;
        protected final TextView appCommit;
        protected final TextView appBranding;
        protected final TextView appBuildDate;

        protected final TextView httpServerUrl;
        protected final SwitchCompat httpServerBtn;

        protected final TextView crashToFindUser;
        protected final TextView reloadNotices;
        protected final ListView notificationList;

        protected final TextView dsOverrideUrl;
        protected final SwitchCompat dsOverrideSwitch;


        public DiagnosticsViewHolder(View rootView) {
            super(rootView);

            // Each lookup assumes the layout has the id; a missing id leaves the field null, and
            // the first use of it would fail.
            scroller = rootView.findViewById(R.id.diagnostic_scroller);

            eventsList = rootView.findViewById(R.id.events_list);

            /*
               Database tools
            */
            dbVersion = rootView.findViewById(R.id.dbversion);
            deviceStatus = rootView.findViewById(R.id.device_status);
            flushreplications = rootView.findViewById(R.id.flushreplications);
            flushwebviews = rootView.findViewById(R.id.flushwebviews);
            nodeUrl = rootView.findViewById(R.id.nodeurl);
            nodeVersion = rootView.findViewById(R.id.nodeversion);

            replicationType = rootView.findViewById(R.id.replication_type);
            replicationInterval = rootView.findViewById(R.id.replication_interval);
            replicationGlobal = rootView.findViewById(R.id.globaldownstream);
            replicationGlobalBulkGet = rootView.findViewById(R.id.tgv_global);
            replicationPersonal = rootView.findViewById(R.id.personaldownstream);
            replicationUpstream = rootView.findViewById(R.id.upstream);
            replicationOnDemand = rootView.findViewById(R.id.on_demand);
            replicationSyncStream = rootView.findViewById(R.id.sync_stream);

            appLogsSwitch = rootView.findViewById(R.id.app_logs_switch);
            dbLogsSwitch = rootView.findViewById(R.id.db_logs_switch);
            showScanButtonSwitch = rootView.findViewById(R.id.show_scan_button);
            adminModeButtonSwitch = rootView.findViewById(R.id.admin_mode_button);

            /*
               App
            */
            openSettings = rootView.findViewById(R.id.open_settings);
            disableAppLockSwitch = rootView.findViewById(R.id.app_lock_switch);
            debuggingSwitch = rootView.findViewById(R.id.debug_in_production);

            /*
                App settings
            */
            appIdentifier = rootView.findViewById(R.id.app_identifier);
            reloadLatestDevApp = rootView.findViewById(R.id.reload_latest_dev_app);
            appVersion = rootView.findViewById(R.id.app_version);
            appBranch = rootView.findViewById(R.id.app_branch);
            appCommit = rootView.findViewById(R.id.app_commit);
            appBranding = rootView.findViewById(R.id.app_branding);
            appBuildDate = rootView.findViewById(R.id.app_build_date);

            httpServerUrl = rootView.findViewById(R.id.http_server_url);
            httpServerBtn = rootView.findViewById(R.id.http_server_btn);

            crashToFindUser = rootView.findViewById(R.id.crash_to_find_user);

            reloadNotices = rootView.findViewById(R.id.reload_notices);
            notificationList = rootView.findViewById(R.id.notices_list);

            dsOverrideUrl = rootView.findViewById(R.id.ds_url);
            dsOverrideSwitch = rootView.findViewById(R.id.activate_ds_override);

            // Restores the switches from default preferences before setupViews attaches any
            // listener, so restoring them writes nothing back. If reading preferences throws, the
            // error is logged and the remaining switches stay in their layout state.
            try {
                final Context context = PrireRoApplication.getInstance().getApplicationContext();
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                appLogsSwitch.setChecked(prefs.getBoolean("appLogs", false));
                dbLogsSwitch.setChecked(prefs.getBoolean("dbLogs", false));

                // The same "cbl_http_server" flag drives the initial URL label in setupViews.
                httpServerBtn.setChecked(prefs.getBoolean("cbl_http_server", false));

                showScanButtonSwitch.setChecked(prefs.getBoolean("showScanButton", false));

                adminModeButtonSwitch.setChecked(prefs.getBoolean("adminMode", false));

                disableAppLockSwitch.setChecked(prefs.getBoolean("disableAppLock", false));

                debuggingSwitch.setChecked(prefs.getBoolean("debugInProduction", false));

                // The URL label is filled only while the override is on; otherwise it keeps its
                // layout text.
                boolean override = prefs.getBoolean("ds_override", false);

                dsOverrideSwitch.setChecked(override);
                if (override) {
                    dsOverrideUrl.setText(prefs.getString("ds_override_url", ""));
                }
            } catch (Exception e) {
                PrireRoLog.e(TAG, "Unable to get shared preferences");
            }
        }
    }
}
