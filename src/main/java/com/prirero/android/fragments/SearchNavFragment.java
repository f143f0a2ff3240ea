/*
 * Runs a search against the nav doc's data source as the user types in a toolbar SearchView, and
 * shows the matching rows in this fragment's list. setNavMenu wires the SearchView so each query
 * is posted to mHandler, after one second while typing and at once on submit. handleMessage stores
 * the query in currentSearch and calls performSearch, which cancels any running SearchExecutor and
 * starts a new one. Its result is turned into row infos by BaseRowsDataCalculator and put into the
 * adapter on the main thread. The last rows are kept in baseRowInfos so that onCreateView can
 * refill a rebuilt view.
 */
package com.prirero.android.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.prirero.android.R;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.models.navdoc.RenderableNavDoc;
import com.prirero.android.tasks.SearchExecutor;
import com.prirero.android.tasks.precalculaterows.BaseRowsDataCalculator;
import com.prirero.android.ui.inflaters.rowinfo.BaseRowInfo;
import com.prirero.android.ui.views.SearchFragmentView;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SearchNavFragment extends NavFragment<RenderableNavDoc, SearchFragmentView> {

    protected static final String TAG = SearchNavFragment.class.getSimpleName();

    private MenuItem searchItem;
    private SearchView searchView;

    /**
     * Starts empty so restoreCurrentSearchEventually can call isEmpty on it; the only texts
     * assigned to it come from listener paths that checked for non-empty text.
     */
    private String currentSearch = "";

    /**
     * Debounce delay of 1000 ms between the last keystroke and the search it triggers.
     */
    protected static final long SEARCH_DELAY = TimeUnit.SECONDS.toMillis(1);
    /**
     * Rows from the last finished search, re-added by onCreateView when the view is rebuilt.
     */
    private List<BaseRowInfo> baseRowInfos;

    /**
     * must be only one for this single navigation
     */
    protected SearchExecutor mCurrentTask;

    /**
     * Every message uses what 0 with the query as obj. Any exception thrown while starting the
     * search is dropped here rather than reaching the message loop.
     */
    protected Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Stored before the isActive check, so a query that was skipped is still restored into
            // the SearchView by the next setNavMenu.
            currentSearch = (String)msg.obj;
            try {
                if (isActive()) {
                    performSearch(currentSearch);
                }
            } catch (Exception e) {
                return;
            }
        }
    };


    @Override
    public boolean providesOptionsMenu() {
        return true;
    }

	@Override
    protected void onReloadTriggered() {
        // Do nothing
	}

    /**
     * Detaches the listener from the previous menu's SearchView and nulls searchItem, so a second
     * call does nothing; the searchView field itself is kept.
     */
    private void clearQueryTextListener() {
        if(searchItem!=null) {
            SearchView searchView = (SearchView)MenuItemCompat.getActionView(searchItem);
            searchView.setOnQueryTextListener(null);

            searchItem = null;
        }
    }

    /**
     * Runs in setNavMenu before the listener is attached, and passes submit false, so putting the
     * text back schedules no search.
     */
    private void restoreCurrentSearchEventually() {
        if( searchView!=null && !currentSearch.isEmpty() ) {
            searchView.setQuery(currentSearch, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflateFragmentView(inflater, container, R.layout.fragment_search_nav);

        navView = new SearchFragmentView(this, navDoc, inflatedView);
        navView.setAdapter(navDoc);
        navView.setupViews();
        // Refills a recreated view with the rows of the last search.
        if (baseRowInfos != null && !baseRowInfos.isEmpty()) {
            navView.getAdapter().addAll(baseRowInfos);
            navView.getAdapter().notifyDataSetChanged();
        }
        return navView.getView();
    }

	@Override
    public void onDestroyOptionsMenu() {
        clearQueryTextListener();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    /**
     * An empty query cancels the running search but returns before touching the list, so the old
     * rows and the spinner state stay as they are.
     */
    protected void performSearch(String currentSearch) {

        final AsyncTask currentTask = mCurrentTask;
        // Only one executor may run at a time; a newer query cancels the older one before it can
        // overwrite the list.
        if ( currentTask!=null ) {
            currentTask.cancel(true);
            mCurrentTask = null;
        }

        if( TextUtils.isEmpty(currentSearch) ) {
            return;
        }

        if (navView.getViewHolder().getSpinner() != null) {
            navView.getViewHolder().getSpinner().setVisibility(View.VISIBLE);
        }

        this.mCurrentTask = new SearchExecutor(navDoc.getDataSource()) {

            @Override
            protected void onDone(List<Map<String,Object>> result) {
                // Row calculation may finish off the main thread, so results are observed on the
                // main thread before the adapter is changed. The adapter is cleared first, so each
                // search replaces the rows rather than adding to them.
                new BaseRowsDataCalculator(navDoc, result)
                        .getRowInfos()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(baseRowInfos -> {
                            SearchNavFragment.this.baseRowInfos = baseRowInfos;
                            navView.getAdapter().clear();
                            navView.getAdapter().addAll(baseRowInfos);
                            navView.getAdapter().notifyDataSetChanged();
                            if (navView.getViewHolder().getSpinner() != null) {
                                navView.getViewHolder().getSpinner().setVisibility(View.GONE);
                            }
                            searchView.clearFocus();
                        });
            }

            @Override
            protected void onError(Throwable cause) {
                // On failure only the spinner is hidden; the rows shown stay unchanged.
                super.onError(cause);
                if (navView.getViewHolder().getSpinner() != null) {
                    navView.getViewHolder().getSpinner().setVisibility(View.GONE);
                }
            }

        };
        this.mCurrentTask.execute(currentSearch);

    }

    @Override
    public void setNavMenu() {

        // The menu is inflated again on each call, so the old SearchView's listener is removed
        // first.
        clearQueryTextListener();

        Menu menu = inflateMenu(R.menu.list_nav_options);

        searchItem = menu.findItem(R.id.menu_search);
        searchItem.setTitle(getTrHelper().find("general.search"));
        searchView = (SearchView)MenuItemCompat.getActionView(searchItem);

        searchView.setIconifiedByDefault(false);

        restoreCurrentSearchEventually();

        // focus the text input field
        searchView.requestFocus();
        // multi-line filter-style text input
        searchView.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_FILTER);

        // Make sure keyboard is shown upon opening search input box
        DeviceHelper.showKeyboard(searchView.getContext(), searchView.findFocus());




        // Both callbacks remove pending message 0 before posting, so only the newest query runs.
        // For example, typing "ab" and then "abc" within one second drops the "ab" message, and
        // only "abc" is searched 1000 ms after the last key. Clearing the text posts nothing, so a
        // query that is already pending still runs.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                if( navView != null ) {
                    if( newText!=null && newText.length()>0 ) {
                        // invoke after delay
                        mHandler.removeMessages(0);

                        Message m = mHandler.obtainMessage(0, newText );
                        mHandler.sendMessageDelayed(m, SEARCH_DELAY);
                    }
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                if( navView != null ) {
                    // on submit the search is performed without delay
                    if( !TextUtils.isEmpty(query) ) {
                        mHandler.removeMessages(0);

                        Message m = mHandler.obtainMessage(0, query );
                        // A zero delay still goes through the handler, so a submit replaces any
                        // pending typed query instead of running beside it.
                        mHandler.sendMessageDelayed(m, 0);
                    }
                }
                return true;
            }
        });

        // hide the filtering trigger

            MenuItem filteringItem = menu.findItem(R.id.menu_filtering_trigger);
            // The inflated menu is shared with list navigation, so its filtering item is hidden
            // here.
            if (filteringItem != null) {
                filteringItem.setVisible(false);
            }
    }

}
