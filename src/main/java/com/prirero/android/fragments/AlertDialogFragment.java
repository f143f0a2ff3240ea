/*
 * Configurable dialog whose title, message and buttons are set through setters before showing and
 * assembled in onCreateDialog. Button maps are positional: index 0 becomes the negative button, 1
 * the positive, 2 the neutral, with each title rendered through MustacheHelper. On click,
 * ButtonClickListener calls the matching overridable hook, then triggers the button's app-script
 * action. Without an action it parses the rendered "target" into a PrireRoUri and executes its
 * function, and the dialog is then dismissed. Without a button list, one plain button just closes
 * the dialog.
 */
package com.prirero.android.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.prirero.android.api.PrireRoUri;
import com.prirero.android.appscripts.core.jscallback.pending.AsPendingFunction;
import com.prirero.android.functions.PrireRoFunction;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.util.List;
import java.util.Map;

public class AlertDialogFragment extends DialogFragment {

	protected final static String TAG = AlertDialogFragment.class.getSimpleName();

	/**
	 * Passed to PrireRoUri.parse for button targets, and makes the dialog non-cancelable when set.
	 */
	protected boolean mBeforeStart;

	protected List<Map<String, Object>> mButtons;

	protected String mMessage;

	/**
	 * Used only when rendering button targets on click; button titles are rendered with a separate
	 * empty RenderValues in onCreateDialog.
	 */
	protected RenderValues mMappings = new RenderValues();

	protected String mSingleButtonText;

	protected String mTitle;

	/**
	 * When set, button functions execute against this fragment instead of the dialog.
	 */
	private Fragment parentNavFragment;

	public Fragment getParentNavFragment() {
		return parentNavFragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ButtonClickListener clickListener = new ButtonClickListener();
		RenderValues mappings = new RenderValues();
		// Use the Builder class for convenient dialog construction
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
		if (!TextUtils.isEmpty(mTitle)) {
			builder.setTitle(mTitle);
		}
		if (!TextUtils.isEmpty(mMessage)) {
			builder.setMessage(mMessage);
		}
		if (mButtons != null) {
			try {
				// If rendering one title throws, the later buttons are skipped but those already
				// added remain.
				if (mButtons.size() > 0) {
					builder.setNegativeButton(MustacheHelper.execute(CouchTyper.toString(mButtons.get(0).get("title")), mappings),
							clickListener);
				}
				if (mButtons.size() > 1) {
					builder.setPositiveButton(MustacheHelper.execute(CouchTyper.toString(mButtons.get(1).get("title")), mappings),
							clickListener);
				}
				if (mButtons.size() > 2) {
					builder.setNeutralButton(MustacheHelper.execute(CouchTyper.toString(mButtons.get(2).get("title")), mappings),
							clickListener);
				}
			} catch (Exception e) {
				PrireRoLog.e(TAG, "Unable to add buttons to dialog", e);
			}
		} else {
			// The single-button text is used only when no button list was set.
			if (mSingleButtonText != null) {
				builder.setPositiveButton(mSingleButtonText, (dialog, id) -> dialog.dismiss());
			} else {
				builder.setNegativeButton(TrHelper.getInstance().find("general.dismiss"), (dialog, id) -> dialog.dismiss());
			}
		}

		// Create the AlertDialog object and return it
		return builder.create();
	}

	@Override
	public void onDestroyView() {
		// For a retained instance, clearing the dismiss message keeps the view teardown from
		// dismissing the dialog, so it survives recreation.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	protected void onNegativeButtonClick(DialogInterface dialog) {
	}

	protected void onNeutralButtonClick(DialogInterface dialog) {
	}

	protected void onPositiveButtonClick(DialogInterface dialog) {
	}

	public void setBeforeStart(boolean beforeStart) {
		// Passing false does not make the dialog cancelable again.
		mBeforeStart = beforeStart;
		if (beforeStart) {
			// User cannot cancel the dialog
			setCancelable(false);
		}
	}

	public void setButtons(List<Map<String, Object>> buttons) {
		mButtons = buttons;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public void setParentNavFragment(Fragment fragment) {
		parentNavFragment = fragment;
	}

	public void setSingleButton(String title) {
		mSingleButtonText = title;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	class ButtonClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			Map<String, Object> button = null;
			// Only buttons built from mButtons get this listener, so each index read here exists.
			switch (which) {
				case Dialog.BUTTON_NEUTRAL:
					onNeutralButtonClick(dialog);
					button = mButtons.get(2);
					break;
				case Dialog.BUTTON_NEGATIVE:
					onNegativeButtonClick(dialog);
					button = mButtons.get(0);
					break;
				case Dialog.BUTTON_POSITIVE:
					onPositiveButtonClick(dialog);
					button = mButtons.get(1);
					break;
				default:
					break;
			}

			if (button != null) {
				try {
					// An app-script action takes precedence and the target is then ignored; a
					// value of another type fails the cast and is caught below.
					AsPendingFunction asFn = (AsPendingFunction) button.get("appscript_action");
					if (asFn != null) {
						asFn.trigger();
					} else {
						PrireRoUri uri = PrireRoUri.parse(MustacheHelper.execute(CouchTyper.toString(button.get("target")), mMappings),
								mBeforeStart);
						PrireRoFunction func = uri.getFunction();
						func.execute(parentNavFragment != null ? parentNavFragment : AlertDialogFragment.this);

						// function executed before start and not UI-referenced
						if (func.isBeforeStartFunctionWithoutUi()) {
							Intent returnIntent = new Intent("before_start_executed");
							LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(returnIntent);
						}
					}
				} catch (Exception e) {
					PrireRoLog.e(TAG, "Unable to execute button template!", e);
				}
			}
			// Dismiss dialog
			dialog.dismiss();
		}
	}
}
