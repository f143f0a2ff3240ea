/*
 * Composes a message to start a new conversation. Recipients are picked through an autocomplete
 * whose adapter is filled in one of two ways: once from the nav doc's source loader, or, when
 * search is on demand, by debounced server searches as the user types. The send action checks that
 * there are recipients and body text before calling sendMessage. The MessageSender callbacks then
 * report progress: onMessageDispatching hides the keyboard and shows an indefinite snackbar, and
 * onMessageDispatched clears the body and either runs the configured on-sent script or pops the
 * fragment. Each message gets a freshly generated conversation id and the fixed previous-message
 * id "root".
 */
package com.prirero.android.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.snackbar.Snackbar;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.appscripts.core.AsExecutor;
import com.prirero.android.appscripts.core.EmptyOnScriptExecutedCallback;
import com.prirero.android.appscripts.core.AppScriptRunner;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.models.AppScriptInfo;
import com.prirero.android.models.AppScripts;
import com.prirero.android.models.Recipient;
import com.prirero.android.models.navdoc.MessageNavDoc;
import com.prirero.android.tasks.SearchExecutor;
import com.prirero.android.ui.views.NewMessageFragmentView;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class NewMessageNavFragment extends NavFragment<MessageNavDoc, NewMessageFragmentView> implements MessageSender {

  protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
  /**
   * Returned by getPreviousMessageId for every message sent from this composer.
   */
  public static String PREVIOUS_OF_1ST_MESSAGE = "root";
  protected final static long SEARCH_DELAY_SECONDS = 1;
  /**
   * The single server search in flight; performSearchOnServer cancels it before starting another.
   */
  protected SearchExecutor currentTask;
  protected ArrayAdapter<Recipient> recipientAdapter;
  /**
   * Search string whose results the adapter currently holds; it is null before the first search
   * completes and while a new search is running.
   */
  private String lastServerSearch;

  /**
   * The pop is handed to AppHelper.onActivityVisible, so it runs from that callback rather than
   * immediately.
   */
  private void closeFragment() {
    AppHelper.INSTANCE.onActivityVisible((manager) -> {
      NavController navController = NavHostFragment.findNavController(NewMessageNavFragment.this);
      navController.popBackStack();
    });
  }

  @Override
  public Map<String, String> getAllParticipants() {
    return navView.getSelectedParticipants();
  }

  @Override
  public String getConversationId() {
    // A new id is generated on every call, so a caller that needs the same conversation id twice
    // must keep the first value.
    return PrireRoDatabase.generateDocumentId();
  }

  @Override
  public String getPreviousMessageId() {
    return PREVIOUS_OF_1ST_MESSAGE;
  }

  /**
   * True when the new string still contains the last completed search. For example, after a search
   * for "ann", typing "anna" returns true and no new server search starts. Returns false for null
   * input, or while lastServerSearch is null.
   */
  public boolean isOldSearch(String searchString) {
    return (null != searchString && lastServerSearch != null && searchString.contains(lastServerSearch));
  }

  protected void loadTargetAudience() {
    String loggedInPersonId = getActivePersonId();
    // The autocomplete stays disabled while the audience loads; refreshRecipients enables it
    // again.
    navView.getViewHolder().getRecipientAutoCompleteView().setEnabled(false);
    navDoc.getSourceLoader().loadSource(new TargetAudienceLoadCallback(this, loggedInPersonId));
  }

  @SuppressLint("CheckResult")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflateFragmentView(inflater, container, R.layout.fragment_new_message);
    navView = new NewMessageFragmentView(this, navDoc, view);
    // The adapter must exist before setupViews and before either loading path below, since both of
    // them fill it.
    recipientAdapter = new ArrayAdapter<>(getActivity(), R.layout.autocomplete_row, R.id.text);
    navView.setRecipientAdapter(recipientAdapter);
    navView.setupViews();

    if (!navDoc.isSearchOnDemand()) {
      loadTargetAudience();
    }
    else {
      // Empty text is dropped and typing is debounced by one second, so only the text left after a
      // pause is searched. Text arriving once the fragment is inactive is discarded, and the
      // search starts on the main thread.
      RxTextView.textChanges(navView.getViewHolder().getRecipientAutoCompleteView().getEditText())
          .filter(textviewText -> !TextUtils.isEmpty(textviewText))
          .debounce(SEARCH_DELAY_SECONDS, TimeUnit.SECONDS)
          .filter(searchString -> isActive())
          .observeOn(AndroidSchedulers.mainThread())
          .map(Object::toString)
          .subscribe(this::performSearchOnServer);
    }

    // Checks run in order, recipients first and then a non-empty body. Only when both pass does
    // sendMessage run; otherwise a translated toast names what is missing.
    navView.getViewHolder().getActionEditText().setListener(() -> {
      String message;

      if (!navView.hasSelectedRecipients()) {
        message = navView.translateWithoutOverride("please_add_recipients");
        navView.displayToast(message);
      }
      else if (TextUtils.isEmpty(getNavView().getUserInputForSending())) {
        message = navView.translateWithoutOverride("no_message_text");
        navView.displayToast(message);
      }
      else {
        sendMessage();
      }
    });

    return navView.getView();
  }

  @Override
  public void onMessageDispatched(Map<String, Object> messageData) {
    AppHelper.INSTANCE.onActivityVisible((manager) -> {
      getNavView().clearMessageBody();
      navView.onMessageDispatched();
      navView.selectRecipientAutoCompleteView();

      String message = navView.translateWithoutOverride("message_sent");
      navView.displaySnackbar(message);

      if (getMessageNavDoc().getActions().getOnMessageSent() != null) {
        AppScriptInfo onMessageSentScriptInfo = getMessageNavDoc().getActions().getOnMessageSent();
        AsExecutor asExecutor = AppScriptRunner.getExecutor();

        try {
          // The script gets its configured params with messageData put over them, so on a
          // duplicate key the message's value wins.
          Map<String, Object> scriptParams = new HashMap<>();

          if (onMessageSentScriptInfo.getParams() != null) {
            scriptParams.putAll(onMessageSentScriptInfo.getParams());
          }

          scriptParams.putAll(messageData);
          asExecutor.runScript(
              AppScripts.INSTANCE.getJsSourceCode(
                  onMessageSentScriptInfo.getJsPath()
              ),
              scriptParams,
              onMessageSentScriptInfo.getJsPath(),
              new EmptyOnScriptExecutedCallback(onMessageSentScriptInfo.getJsPath())
          );

        }
        catch (IOException e) {
          // If loading or starting the script fails, the error is only logged and the composer
          // stays open.
          Timber.e(e);
        }
      }
      else {
        // No on-sent script defined: leave the composer
        closeFragment();
      }
    });
  }

  @Override
  public void onMessageDispatching(Map<String, Object> messageData) {
    DeviceHelper.forceHideKeyboard(getActivity());

    String sendingMessageText = navView.translateWithoutOverride("sending_message");
    navView.onMessageDispatching();
    // LENGTH_INDEFINITE keeps this snackbar shown until it is dismissed or another snackbar
    // replaces it.
    navView.displaySnackbar(sendingMessageText, Snackbar.LENGTH_INDEFINITE);
  }

  @Override
  protected void onReloadTriggered() {
    // Only preloaded mode refetches on reload; on-demand mode waits for the next typed search.
    if (!navDoc.isSearchOnDemand()) {
      loadTargetAudience();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    navView.selectRecipientsOrMessageBody();
  }

  public void performSearchOnServer(String searchString) {
    if (TextUtils.isEmpty(searchString)) {
      return;
    }

    // Any running search is cancelled first, so its results cannot overwrite the adapter later.
    if (currentTask != null) {
      currentTask.cancel(true);
      currentTask = null;
    }

    if (!isOldSearch(searchString)) {
      // Clearing this while the request runs keeps isOldSearch false until this search finishes.
      lastServerSearch = null;
      navView.getViewHolder().getRecipientAutoCompleteView().setEnabled(false);

      currentTask = new SearchExecutor(navDoc.getDataSource()) {

        @Override
        protected void onDone(List<Map<String, Object>> result) {
          // Results replace the adapter's contents, and people who are already selected are left
          // out.
          recipientAdapter.clear();

          for (Map<String, Object> personProperties : result) {
            Recipient recipient = new Recipient(personProperties, getMessageNavDoc().getMustacheTemplates());

            if (!navView.getSelectedRecipientIds().contains(recipient.getId())) {
              recipientAdapter.add(recipient);
            }
          }

          recipientAdapter.notifyDataSetChanged();

          /*
          Cause AutoCompleteView to show dropdown. Filtering it with null will
          do this.
          */

          recipientAdapter.getFilter().filter(null, count -> {
            navView.getViewHolder().getRecipientAutoCompleteView().showDropDown();
          });

          navView.getViewHolder().getRecipientAutoCompleteView().setEnabled(true);
          // This is recorded only once results arrive, so a later string that extends this one is
          // answered from them without a new request.
          lastServerSearch = searchString;
        }
      };

      currentTask.execute(searchString);
    }
  }

  @Override
  public NewMessageFragmentView getNavView() {
    return super.getNavView();
  }

  private MessageNavDoc getMessageNavDoc() {
    return navDoc;
  }

  /**
   * Fills the adapter from the preloaded audience and skips the logged-in person. activePersonId
   * must not be null, and each element must be a Map or the cast throws ClassCastException.
   */
  public void refreshRecipients(String activePersonId, List targetAudience) {
    recipientAdapter.clear();

    for (Object targetAudienceMember : targetAudience) {
      Map personProperties = (Map) targetAudienceMember;
      Recipient recipient = new Recipient(personProperties, getMessageNavDoc().getMustacheTemplates());

      if (!activePersonId.equals(recipient.getId())) {
        recipientAdapter.add(recipient);
      }
    }

    navView.getViewHolder().getRecipientAutoCompleteView().setEnabled(true);
    navView.selectRecipientsOrMessageBody(); // Will focus properly
  }
}
