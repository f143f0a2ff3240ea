/*
 * Opens the screen described by a nav document, chosen by the "_id" in the function's parameters.
 * execute resolves the document map in one of three ways. With no id, the parameters themselves
 * are the document. With an id already held in the application's nav cache, the cached fields are
 * copied and the parameters are merged over them. Otherwise the nav is read from the active
 * event's database on a background task, and the parameters are merged there. Every path ends in
 * loadNavDocument, which converts the map to a NavDoc and routes it by nav type to the PDF viewer,
 * the virtual session screen or a plain top fragment.
 */
package com.prirero.android.functions;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.NavDirections;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.PrireRoUri;
import com.prirero.android.api.exceptions.DatabaseOperationException;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.models.navdoc.DocumentNavDoc;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.models.navdoc.WebViewNavDoc;
import com.prirero.android.navigation.NavigationUtils;
import com.prirero.android.pdf.PdfManager;
import com.prirero.android.reporting.ReportingUtils;
import com.prirero.android.ui.virtualsessions.VirtualSessionNavFragment;
import com.prirero.android.utils.ObjectMapperFactory;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class OpenNavFunction extends UIPrireRoFunction {

    @Override
    public void execute(Fragment fragment) {
        final PrireRoApplication prireRoApplication = PrireRoApplication.getInstance();
        final Map queryParams = getParameters();
        final String navId = (String)queryParams.get("_id");
        Map<String, Map<String, Object>> allNavs = prireRoApplication.getAllNavs();

        if (null != navId) {
            // Tags later crash reports with the nav id being opened, so crashes on the new screen
            // can be traced to their document.
            FirebaseCrashlytics.getInstance().setCustomKey("NavDoc", navId);
        }

        if (TextUtils.isEmpty(navId)) { // no nav id: build the document from the query parameters alone
            loadNavDocument(queryParams);
        } else {

            // The pop keeps fragment_home itself because inclusive is false. Processing then
            // continues below, so the nav document for the home id is still loaded after the pop.
            if ("nav_home1".equals(navId) || "nav_home".equals(navId)) {  //that's pre-defined magic number which means "home button"
                NavController navController = NavigationUtils.retrieveNavController();
                if (navController != null) {
                    navController.popBackStack(R.id.fragment_home, false);
                }
            }

            if (allNavs.containsKey(navId)) {   //check cache
                Map<String,Object> cachedNav = allNavs.get(navId);
                Map<String, Object> finalParams = new HashMap<>();   //copy object - don't modify cached one
                finalParams.putAll(cachedNav);
                // The query parameters go in second, so they win on shared keys: cached {title: A,
                // url: X} plus query {title: B} gives {title: B, url: X}.
                finalParams.putAll(queryParams);
                loadNavDocument(finalParams);

            } else {
                new AsyncTask<Void, Void, Map<String, Object>>() { // not cached: load it from the event database in background
                    @Override
                    protected Map<String, Object> doInBackground(Void... unused) throws Exception {
                        PrireRoEvent activeEvent = prireRoApplication.getActiveEvent();
                        // Without an active event there is no database to read, so the task yields
                        // null instead of a map.
                        if (activeEvent == null) {
                            return null;
                        }
                        PrireRoDatabase eventDatabase = activeEvent.getEventDatabase();
                        Map<String,Object> nav = new HashMap<>();

                        try {
                            // If the lookup throws DatabaseOperationException, nav stays the empty
                            // map created above, and the document is built from the query
                            // parameters alone.
                            nav = eventDatabase.get(Map.class, navId);
                        } catch (DatabaseOperationException e) {
                            Timber.w(e, "DatabaseOperationException during loading of home-launcher");
                        }

                        // As in the cached branch, the query parameters override fields loaded
                        // from the database.
                        nav.putAll(queryParams);
                        return nav;
                    }

                    @Override
                    protected void onError(Throwable ex) {
                        logError("Unable to load nav with the id: " + navId, ex);
                    }

                    @Override
                    protected void onSuccess(Map<String, Object> data) {
                        loadNavDocument(data);
                    }
                }.execute();
            }
        }
    }

    @VisibleForTesting
    public NavDirections getNavDirections(NavDoc navDoc, boolean isPreview) {
        // The directions depend on the nav document and on whether the current URI is before the
        // event start.
        return NavigationUtils.navDocDirections(navDoc, mUri.isBeforeStart());
    }

    @VisibleForTesting
    public void loadNavDocument(Map<String,Object> navObject) {
        // The switch below casts to DocumentNavDoc or WebViewNavDoc by nav type. That cast only
        // holds if the converted instance is of the subtype that matches getNavType.
        NavDoc navDoc = ObjectMapperFactory.getObjectMapper().convertValue(navObject, NavDoc.class);
        ReportingUtils.leaveBreadcrumb("opening screen " + navDoc.getBreadcrumbName());

        switch (navDoc.getNavType()) {
            case DocumentNav: {
                showPdfFragment((DocumentNavDoc)navDoc);
                break;
            }
            case WebViewNav: {
                // web views with a live stream open the virtual session screen
                WebViewNavDoc wvNavDoc = (WebViewNavDoc) navDoc;
                if (null != wvNavDoc.getLiveStreamId()) {
                    openVirtualSessionFragment(wvNavDoc);
                    break;
                }
                // otherwise fall through to the default handling on purpose
            }
            default: {
                // DocumentNav and WebViewNav with a live stream break out earlier. Every other nav
                // type, including a WebViewNav without a live stream, ends up here.
                addTopFragment(getNavDirections(navDoc, mUri.isBeforeStart()));
            }
        }
    }

    @VisibleForTesting
    public void logError(String message, Throwable ex) {
        Timber.e(ex, message);
    }

    @VisibleForTesting
    public void openVirtualSessionFragment(WebViewNavDoc wvNavDoc) {
        NavController navController = NavigationUtils.retrieveNavController();

        // Without a NavController, nothing is opened and no error is reported.
        if (navController != null) {
            Bundle args = VirtualSessionNavFragment.virtualSessionArgs(wvNavDoc);

            try {
                navController.navigate(R.id.to_fragment_virtual_session, args);
            } catch (Exception e) {
                // A failed navigation is reported to Crashlytics with the live stream id as a
                // custom key, and it is not rethrown. The text "null" is recorded when the id is
                // absent.
                FirebaseCrashlytics.getInstance().setCustomKey("liveStreamId", (wvNavDoc != null && null != wvNavDoc.getLiveStreamId() ? wvNavDoc.getLiveStreamId() : "null"));
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    // for tests
    @VisibleForTesting
    public void setPrireRoUri(PrireRoUri prireRoUri) {
        // Lets tests set the mUri that getNavDirections and loadNavDocument read.
        super.setUri(prireRoUri);
    }

    @VisibleForTesting
    public void showPdfFragment(DocumentNavDoc documentNavDoc) {
        PdfManager.getInstance().showPdfFragment(documentNavDoc);
    }
}
