/*
 * Adds a hidden gesture to a FrameLayout: three quick two-finger taps open a diagnostics screen.
 * onInterceptTouchEvent passes every event to DiagnosticsTouchEventListener, which counts
 * two-finger releases in mTouchCount. TouchHandler clears that count 200 ms after the last counted
 * tap. On the third tap the layout either shows a sign-in dialog or, once the application records
 * diagnostic access, replaces the activity container with DiagnosticsFragment. A matched password
 * comes back through onPasswordMatched, and the context is cast to PrireRoActivity throughout, so
 * the layout must be hosted by one.
 */
package com.prirero.android.ui.elements;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.prirero.android.R;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.fragments.DiagnosticsFragment;

import java.util.Arrays;
import java.util.List;

public class DiagnosticListenerLayout extends FrameLayout implements DiagnosticSignInDialogFragment.PasswordMatchListener {

    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();

    /**
     * A single listener for the layout's lifetime; the count it works with is the enclosing
     * mTouchCount, not state of its own.
     */
    protected DiagnosticsTouchEventListener mDiagnosticTouchListener = new DiagnosticsTouchEventListener();

    protected static final String TAG = DiagnosticListenerLayout.class.getSimpleName();
    /**
     * Any message it handles only resets mTouchCount to zero; message 0 is the one removed and
     * re-sent for each counted tap.
     */
    protected Handler mHandler = new TouchHandler();
    /**
     * Counted two-finger taps in the current burst, from 0 to 2; it never passes 2 because the
     * third tap takes the other branch instead of incrementing.
     */
    protected int mTouchCount = 0;

    /**
     * Back stack entry names under which the gesture is ignored and the touch is left to the
     * visible fragment.
     */
    private List<String> navsWithNoDiagnosticScreen = Arrays.asList("nav_document", "nav_slide");

    /**
     * After each counted tap, the next one must arrive within this window or the handler sets the
     * count back to zero.
     */
    protected static final long TOUCH_INTERVAL_MILLIS = 200L;
    protected static final long DEBUG_TOUCH_INTERVAL_MILLIS = 1000L;
    protected static final long RELEASE_TOUCH_INTERVAL_MILLIS = 200L;

    public DiagnosticListenerLayout(Context context) {
        super(context);
    }

    public DiagnosticListenerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiagnosticListenerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The transaction is tagged and back-stacked as diagnostics; isDiagnosticFragmentAdded looks
     * up that tag, and the back stack entry lets Back return to the replaced screen.
     */
    private void addDiagnosticFragment() {
        PrireRoActivity activity = (PrireRoActivity) getContext();

        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.freeze, R.anim.freeze, R.anim.fade_out);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.replace(R.id.activity_container, new DiagnosticsFragment(), "diagnostics");
        fragmentTransaction.addToBackStack("diagnostics");
        fragmentTransaction.commit();
    }

    private boolean isDiagnosticFragmentAdded() {
        PrireRoActivity activity = (PrireRoActivity) getContext();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("diagnostics");
        boolean isDiagnosticFragmentAdded = fragment != null && fragment.isVisible();

        // As a side effect, when diagnostics is already showing, the tap count is reset at once so
        // the gesture starts over.
        if (isDiagnosticFragmentAdded) {
            mHandler.sendEmptyMessage(0);
        }

        return isDiagnosticFragmentAdded;
    }

    protected class DiagnosticsTouchEventListener implements OnTouchListener {

        public boolean onTouch(View v, MotionEvent event) {
            final int action = event.getAction();
            final int pointCount = event.getPointerCount();

            // getAction keeps the pointer index bits, so this passes only when the pointer at
            // index 0 lifts from a two-pointer gesture; every other event returns false and goes
            // on to the children.
            if (action != MotionEvent.ACTION_POINTER_UP || pointCount != 2)
                return false;

            // Check if navigation is not allowed
            if (v.getContext() instanceof PrireRoActivity) {
                PrireRoActivity activity = (PrireRoActivity) v.getContext();
                FragmentManager fragmentManager = activity.getSupportFragmentManager();

                if (fragmentManager.getBackStackEntryCount() > 0) {
                    String backStackEntryName = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();

                    // If diagnostic navigation is not allowed we return false so the current visible fragment can handle touch event!
                    if (navsWithNoDiagnosticScreen.contains(backStackEntryName))
                        return false;
                }
            }

            if (mTouchCount == 2) { // 3rd two-finger tap...time for secrets!
                if (!isDiagnosticFragmentAdded()) { // No Diagnostics fragment added! Check it!

                    // Without diagnostic access, show pass dialog! With access, show diagnostics screen!
                    if (!mApp.isAccessDiagnosticScreen()) {
                        showSignInDialog();
                    } else {
                        addDiagnosticFragment();
                    }
                } else {
                    return false; // If diagnostics fragment is already added it should handle events itself!
                }
            } else {
                // Example: releases at 0, 150 and 300 ms count 1, then 2, then open diagnostics; a
                // gap longer than 200 ms lets the handler clear the count first, so the burst
                // starts again.
                mTouchCount++;
                mHandler.removeMessages(0);
                mHandler.sendEmptyMessageDelayed(0, TOUCH_INTERVAL_MILLIS);
            }

            return true;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // This layout is passed so the listener reads the activity from its context; the root
        // view's context is the window's, not the activity. Once this returns true, children get
        // a cancel and the rest of the gesture comes to this layout.
        if (mDiagnosticTouchListener.onTouch(this, ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    protected class TouchHandler extends Handler {

        @Override
        public void handleMessage(final Message msg) {
            mTouchCount = 0;
        }
    }

    @Override
    public void onPasswordMatched() {
        // Recording access before opening means later triple taps skip the dialog and open
        // diagnostics directly.
        mApp.setAccessDiagnosticScreen(true);
        addDiagnosticFragment();
    }

    protected void showSignInDialog() {
        PrireRoActivity activity = (PrireRoActivity) getContext();

        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Removing any dialog with the same tag in the transaction that shows the new one keeps a
        // repeated tap burst from stacking a second sign-in dialog.
        Fragment prev = fm.findFragmentByTag("diagnostic_sign_in_dialog");

        if (prev != null) {
            ft.remove(prev);
        }

        // Create and show the pass dialog.
        DiagnosticSignInDialogFragment newFragment = DiagnosticSignInDialogFragment.newInstance(this);
        newFragment.show(ft, "diagnostic_sign_in_dialog");
    }

}
