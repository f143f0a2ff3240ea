package com.prirero.android;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.prirero.android.api.DirectoryService;
import com.prirero.backend.BackEndStandIn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command: starts the back-end stand-in, launches PrireRoActivity under Robolectric
 * and applies the steps given in -Dactions, separated by ';':
 * tap:ID_OR_TEXT, type:ID_OR_TEXT=TEXT, back, wait:MILLIS, diagnostics (three two-finger taps).
 * After the launch and after each step it prints the visible texts and saves a screenshot
 * (target/start/step-N.png). Run by main() (exec:exec@start) or as a JUnit class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static final long SETTLE_MILLIS = 1500;

    private PrireRoActivity activity;
    private int step = 0;

    public static void main(String[] args) {
        final Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private BackEndStandIn backEnd;

    @Test
    public void start() throws Exception {
        backEnd = BackEndStandIn.start();
        try {
            DirectoryService.setCustomDsUrl(backEnd.getDirectoryServiceUrl());
            System.out.println("Back-end stand-in: " + backEnd.getDirectoryServiceUrl()
                    + "; activation codes: " + backEnd.getActivationCodes());
            final ActivityController<PrireRoActivity> controller = Robolectric.buildActivity(PrireRoActivity.class).setup();
            activity = controller.get();
            settle(SETTLE_MILLIS);
            report("start");
            for (String action : System.getProperty("actions", "").split(";")) {
                if (!action.trim().isEmpty()) {
                    apply(action.trim());
                    report(action.trim());
                }
            }
            controller.pause().stop().destroy();
        } finally {
            backEnd.stop();
        }
    }

    private void apply(String action) {
        final int colon = action.indexOf(':');
        final String verb = colon < 0 ? action : action.substring(0, colon);
        final String argument = colon < 0 ? "" : action.substring(colon + 1);
        switch (verb) {
            case "tap":
                tap(find(argument));
                break;
            case "type": {
                final int eq = argument.indexOf('=');
                final View view = find(argument.substring(0, eq));
                if (!(view instanceof EditText)) throw new IllegalArgumentException("Not a text field: " + argument);
                view.requestFocus();
                ((EditText) view).setText(argument.substring(eq + 1));
                break;
            }
            case "back":
                activity.getOnBackPressedDispatcher().onBackPressed();
                break;
            case "wait":
                settle(Long.parseLong(argument));
                return;
            case "hold":
                hold(find(argument));
                break;
            case "poll":
                backEnd.getLiveStreams().startPoll(argument);
                break;
            case "diagnostics":
                for (int i = 0; i < 3; i++) {
                    twoFingerTap();
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown step: " + action);
        }
        settle(SETTLE_MILLIS);
    }

    /**
     * Taps the view, or the nearest ancestor that takes taps (a list row, a menu item).
     */
    private void tap(View view) {
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View) {
            if (target.getParent() instanceof android.widget.AdapterView) {
                // A row of a list without its own click handler, e.g. an overflow menu item.
                final android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) target.getParent();
                final int position = list.getPositionForView(target);
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
                return;
            }
            target = (View) target.getParent();
        }
        target.performClick();
    }

    /**
     * Holds a finger on the view, or on the nearest ancestor that takes long presses (a list row).
     */
    private void hold(View view) {
        View target = view;
        while (!target.isLongClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        target.performLongClick();
    }

    /**
     * Two fingers down and up over a view that takes taps, as a user does it.
     */
    private void twoFingerTap() {
        View root = activity.findViewById(R.id.activity_container);
        View target = firstClickable(activity.findViewById(R.id.main_constraint_layout));
        if (target == null) target = root;
        int[] location = new int[2];
        target.getLocationInWindow(location);
        float x = location[0] + target.getWidth() / 2f;
        float y = location[1] + target.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        int pointerShift = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        root.dispatchTouchEvent(touch(now, MotionEvent.ACTION_DOWN, 1, x, y));
        root.dispatchTouchEvent(touch(now, MotionEvent.ACTION_POINTER_DOWN | (1 << pointerShift), 2, x, y));
        root.dispatchTouchEvent(touch(now, MotionEvent.ACTION_POINTER_UP, 2, x, y));
        root.dispatchTouchEvent(touch(now, MotionEvent.ACTION_UP, 1, x, y));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MotionEvent touch(long time, int action, int pointers, float x, float y) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x + 10 * i;
            coords[i].y = y;
        }
        return MotionEvent.obtain(time, time, action, pointers, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    private static View firstClickable(View view) {
        if (!view.isShown()) return null;
        if (view.isClickable()) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = firstClickable(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The shown view whose id name or text (or hint) is the argument; the topmost window first.
     */
    private View find(String idOrText) {
        final List<View> roots = windowRoots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            final View byId = findById(roots.get(i), idOrText);
            if (byId != null) return byId;
        }
        for (int i = roots.size() - 1; i >= 0; i--) {
            final View byText = findByText(roots.get(i), idOrText);
            if (byText != null) return byText;
        }
        throw new IllegalArgumentException("No view shown with id or text: " + idOrText);
    }

    private View findById(View view, String name) {
        if (!view.isShown()) return null;
        if (view.getId() > 0 && name.equals(idName(view))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View found = findById(((ViewGroup) view).getChildAt(i), name);
                if (found != null) return found;
            }
        }
        return null;
    }

    private View findByText(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView) {
            final TextView textView = (TextView) view;
            if (text.equalsIgnoreCase(String.valueOf(textView.getText()).trim())
                    || (textView.getHint() != null && text.equalsIgnoreCase(textView.getHint().toString().trim()))) {
                return view;
            }
        }
        if (text.equalsIgnoreCase(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Runs the main looper, its clock and the app's background threads for the given time.
     */
    private void settle(long millis) {
        final long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void report(String action) throws IOException {
        step++;
        System.out.println();
        System.out.println("== step " + step + ": " + action);
        final List<View> roots = windowRoots();
        for (View root : roots) {
            printTexts(root);
        }
        screenshot(roots, new File(System.getProperty("start.dir", "target/start"), "step-" + step + ".png"));
    }

    private void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            final TextView textView = (TextView) view;
            final String text = String.valueOf(textView.getText()).trim();
            final String id = view.getId() <= 0 ? null : idName(view);
            if (!text.isEmpty()) {
                System.out.println("  " + text + (id == null ? "" : "  [" + id + "]"));
            } else if (view instanceof EditText) {
                System.out.println("  (field" + (textView.getHint() == null ? "" : ": " + textView.getHint()) + ")" + (id == null ? "" : "  [" + id + "]"));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void screenshot(List<View> roots, File file) throws IOException {
        final View decor = activity.getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (View root : roots) {
            if (root != decor) canvas.drawColor(0x66000000);
            canvas.save();
            canvas.translate(root == decor ? 0 : (decor.getWidth() - root.getWidth()) / 2f,
                    root == decor ? 0 : (decor.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot: " + file.getPath());
    }

    /**
     * The root views of the app's windows (activity, dialogs), bottom first.
     */
    @SuppressWarnings("unchecked")
    private List<View> windowRoots() {
        final List<View> roots = new ArrayList<>();
        try {
            final Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            final Object instance = global.getMethod("getInstance").invoke(null);
            final Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            for (View view : (List<View>) views.get(instance)) {
                if (view.isShown()) roots.add(view);
            }
        } catch (ReflectiveOperationException e) {
            roots.add(activity.getWindow().getDecorView());
        }
        if (roots.isEmpty()) roots.add(activity.getWindow().getDecorView());
        return roots;
    }
}
