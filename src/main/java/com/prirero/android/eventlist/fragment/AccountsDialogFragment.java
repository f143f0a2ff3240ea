/*
 * Bottom sheet that lists the accounts and installed events of the cached MeDoc document and lets
 * the user delete them or refresh an expired email account. The whole view is built once in the
 * constructor from that cached snapshot. Later changes to the document are not reflected.
 * Deletions are reported through an optional listener, which the host sets after construction and
 * which is cleared on dismiss. Event removal is two-step: the trash tap remembers the event and
 * opens a confirmation dialog, and onRemoveEventConfirm passes that event to the listener. The
 * host then drops the row through removeEventRowView.
 */
package com.prirero.android.eventlist.fragment;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.prirero.android.R;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.activation.data.DsEmailActivationResponse;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.dialogs.RemoveInstalledEventDialog;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.Themer;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.MeDoc;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.tasks.ActivateByEmailTask;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.HashMap;
import java.util.Map;

public class AccountsDialogFragment extends BottomSheetDialog implements RemoveInstalledEventDialog.RemoveInstalledEventListener{

    /**
     * Null until the host sets it and again after dismiss. Every callback checks for null, so
     * events after a dismiss are dropped.
     */
    @Nullable
    private AccountDialogFragmentListener accountDialogFragmentListener;
    private View rootView;
    private LinearLayout contentLayout;
    private LinearLayout eventContentLayout;
    /**
     * Event of the most recent trash tap, read when the confirmation arrives. A second tap before
     * confirming overwrites it.
     */
    private PrireRoEvent eventToRemove;
    private Toolbar toolbar;

    /**
     * Maps event id concatenated with person id, with no separator, to the row view, so
     * removeEventRowView can find a row later. Entries are never removed.
     */
    private Map<String, View> eventRows = new HashMap<>();
    public interface AccountDialogFragmentListener {
        void onRemoveAccount(MeDoc.AccountType accountType);
        void onRemoveEvent(PrireRoEvent event);
        void onDialogDismissed();
    }

    final TrHelper trHelper = TrHelper.getInstance();

    /**
     * The listener cannot be set yet while the constructor runs, so building the rows notifies no
     * one.
     */
    public AccountsDialogFragment(@NonNull Context context) {
        super(context);
        setOnDismissListener(dialog -> onDismiss());
        rootView = LayoutInflater.from(context).inflate(R.layout.fragment_accounts, null, false);

        ((TextView) rootView.findViewById(R.id.title)).setText(TrHelper.getInstance().findBundled("accounts.title"));
        ((TextView) (rootView.findViewById(R.id.installed_title))).setText(TrHelper.getInstance().findBundled("accounts.installed_title"));
        contentLayout = rootView.findViewById(R.id.content);
        eventContentLayout = rootView.findViewById(R.id.event_content);
        toolbar = rootView.findViewById(R.id.account_toolbar);

        // Only the map values are used; the keys are ignored.
        for (Map.Entry<String, MeDoc.AccountType> entry : MeDoc.getCachedMeDocument().getAccounts().entrySet()) {
            contentLayout.addView(createAccountLine(entry.getValue()));
        }

        for (PrireRoEvent event :MeDoc.getCachedMeDocument().getEvents().values() ){
            eventContentLayout.addView(createEventLine(event));
        }

        themeBranding();
        setContentView(rootView);
    }

    private View createAccountLine(MeDoc.AccountType account) {
        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View userAccountRow = vi.inflate(R.layout.row_account, null);
        TextView accountTV = userAccountRow.findViewById(R.id.account);
        ImageView trashIV = userAccountRow.findViewById(R.id.trash);
        ImageView refresh = userAccountRow.findViewById(R.id.refresh);



        trashIV.setContentDescription("delete " + account.id);

        trashIV.setColorFilter(ContextCompat.getColor(getContext(), R.color.gray_dark), PorterDuff.Mode.MULTIPLY);
        refresh.setColorFilter(ContextCompat.getColor(getContext(), R.color.gray_dark), PorterDuff.Mode.MULTIPLY);

        accountTV.setText(account.id);
        trashIV.setOnClickListener(v -> new MaterialAlertDialogBuilder(getContext())
                .setTitle(trHelper.findBundled("account.deletion.title"))
                .setMessage(trHelper.findBundled("account.deletion.text"))
                .setPositiveButton(trHelper.findBundled("account.deletion.delete"), (dialog, which) -> {
                    // The row leaves the list before the listener is told. After a dismiss the
                    // listener is null, and a late confirmation removes no account.
                    contentLayout.removeView(userAccountRow);
                    if (accountDialogFragmentListener != null) {
                        accountDialogFragmentListener.onRemoveAccount(account);
                    }
                })
                .setNegativeButton(trHelper.findBundled("account.deletion.cancel"), null)
                .show());

        // The button hides itself at once, so one row sends at most one request. Nothing in this
        // class shows it again, even after success.
        refresh.setOnClickListener(v -> {
            refresh.setVisibility(View.GONE);
            ActivateByEmailTask task = new ActivateByEmailTask() {
                @Override
                protected void onSuccess(DsEmailActivationResponse response) {
                    new MaterialAlertDialogBuilder(getContext())
                            .setTitle(trHelper.findBundled("account.refresh.title"))
                            .setMessage(trHelper.findBundled("account.refresh.text"))
                            .setPositiveButton(trHelper.findBundled("account.refresh.button"), (dialog, which) -> {})
                            .show();
                }
            };
            task.execute(account.id, 0);
        });
        // The refresh button is made visible here only for email accounts marked expired.
        if(account.getType() == MeDoc.AccountType.Type.Email && account.expired){
            refresh.setVisibility(View.VISIBLE);
        }
        return userAccountRow;
    }

    private View createEventLine(PrireRoEvent event) {
        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View eventRow = vi.inflate(R.layout.row_account_event, null);
        TextView idTV = eventRow.findViewById(R.id.event_name);
        TextView infoTV = eventRow.findViewById(R.id.info);
        TextView info2TV = eventRow.findViewById(R.id.info2);
        ImageView trashIV = eventRow.findViewById(R.id.trash);

        trashIV.setColorFilter(ContextCompat.getColor(getContext(), R.color.gray_dark), PorterDuff.Mode.MULTIPLY);
        String eventIdStr = event.getEventId();

        // Uses the "title" entry of the event description, resolved for the system language, and
        // falls back to the raw event id when there is no title.
        String name = !event.getEventDescription().containsKey("title") ? eventIdStr : TrHelper.getInstance().findWithSystemLanguage("title", event.getEventDescription());
        idTV.setText(name);
        // The size is read in doInBackground and shown in onSuccess. The two parts are added, so a
        // dbSize of 12 and an attachmentSize of 3 show "Size on disk: 15Mb". These labels are
        // fixed English text, not taken from TrHelper.
        new SimpleTask() {
            PrireRoEvent.EventSize eventSize;
            @Override
            protected void doInBackground() {
                eventSize = event.getEventSize();
            }
            @Override
            protected void onSuccess() {
                long totalSize = eventSize.dbSize+ eventSize.attachmentSize;
                if(infoTV != null) {
                    infoTV.setText("Size on disk: " + totalSize + "Mb");
                }
                if(info2TV != null) {
                    info2TV.setText("Attachments: " + eventSize.attachmentSize + "Mb");
                }
            }
        }.execute();

        // The event must be stored before the dialog opens, because the confirm callback carries
        // no event and reads eventToRemove.
        trashIV.setOnClickListener(v -> {
            eventToRemove = event;
            RemoveInstalledEventDialog dialog = new RemoveInstalledEventDialog();
            dialog.setListener(this);
            // The dialog's context wraps the PrireRoActivity it was created with. themeBranding
            // unwraps it the same way.
            dialog.show(((PrireRoActivity) ((ContextWrapper) getContext()).getBaseContext()).getSupportFragmentManager(), "remove_installed_event_dialog") ;
        });
        // Tapping the size line switches the attachment line between GONE and VISIBLE.
        infoTV.setOnClickListener(v -> info2TV.setVisibility(info2TV.getVisibility() == View.GONE ? View.VISIBLE : View.GONE));
        // Must use the same key that removeEventRowView builds, or removal finds no row.
        eventRows.put(event.getEventId() + event.getPersonId(), eventRow);
        return eventRow;
    }

    /**
     * Notifies the listener once and then clears it, so a second dismiss or any later action
     * reaches no one.
     */
    private void onDismiss() {
        if (accountDialogFragmentListener != null) {
            accountDialogFragmentListener.onDialogDismissed();
            accountDialogFragmentListener = null;
        }
    }

    public void setAccountDialogFragmentListener(@Nullable AccountDialogFragmentListener accountDialogFragmentListener) {
        this.accountDialogFragmentListener = accountDialogFragmentListener;
    }

    /**
     * Applies the "eventslist_nav" theme on the main thread each time the container theme emits,
     * both to the host activity's views and to this sheet's toolbar.
     */
    private void themeBranding() {
        ThemeHelper.getInstance().getContainerTheme().observeOn(AndroidSchedulers.mainThread()).subscribe(containerTheme -> {
            JsonNode navTheme = containerTheme.getNav("eventslist_nav");
            (((PrireRoActivity) ((ContextWrapper) getContext()).getBaseContext())).themeViews(navTheme);
            Themer.themeToolbar("status_bar", toolbar, navTheme);
        });
    }

    /**
     * Only forwards the remembered event. The row stays visible until the host calls
     * removeEventRowView.
     */
    @Override
    public void onRemoveEventConfirm() {
        if (accountDialogFragmentListener != null) {
            accountDialogFragmentListener.onRemoveEvent(eventToRemove);
        }
    }

    /**
     * Cancel leaves eventToRemove set; the next trash tap replaces it.
     */
    @Override
    public void onRemoveEventCancel() {

    }

    /**
     * Does nothing if no row has that key or the row is already detached, so calling it twice is
     * harmless.
     */
    public void removeEventRowView(PrireRoEvent event){
        // remove the row of the given event
        View eventView = eventRows.get(event.getEventId() + event.getPersonId());
        if(eventView != null && eventView.getParent() != null ){
            ((ViewGroup)eventView.getParent()).removeView(eventView);
        }
    }
}
