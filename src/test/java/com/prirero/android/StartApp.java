package com.prirero.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.BarcodeFormat;
import com.prirero.android.api.DirectoryService;
import com.prirero.android.camera.CameraPreview;
import com.prirero.android.utils.QREncoder;
import com.prirero.backend.BackEndStandIn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start command: starts the back-end stand-in, launches PrireRoActivity under Robolectric
 * and applies the steps given in -Dactions, separated by ';' (the README lists them: tap, type, hold,
 * scroll, back, wait, leave, poll, liveslides, signal, fingerprint, resetlink, scan, picture, diagnostics, ...).
 * -Dapp.lock=true gives the brand an app lock.
 * After the launch and after each step it prints the visible texts and saves a screenshot
 * (target/start/step-N.png). Run by main() (exec:exec@start) or as a JUnit class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StartApp.PictureCamera.class)
public class StartApp {

    private static final long SETTLE_MILLIS = 1500;

    private PrireRoActivity activity;
    private ActivityController<PrireRoActivity> controller;
    private int step = 0;
    private String lastToast;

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
            if (Boolean.getBoolean("app.lock")) {
                backEnd.setAppLock(new ObjectMapper().readTree("{\"enabled\": true, \"type\": \"pin\", \"min_length\": 4,"
                        + " \"max_failed_attempts\": 3, \"title\": \"app_lock.label.title\", \"subtitle\": \"app_lock.label.subtitle\"}"));
            }
            // The device has a fingerprint sensor with one finger enrolled.
            fingerprintSensor().setIsHardwareDetected(true);
            fingerprintSensor().setDefaultFingerprints(1);
            System.out.println("Back-end stand-in: " + backEnd.getDirectoryServiceUrl()
                    + "; activation codes: " + backEnd.getActivationCodes());
            // the device has a camera (Robolectric's) and a picture picker; the user lets the app
            // use what its manifest asks for
            final Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions);
            final ComponentName picker = new ComponentName("com.android.documentsui", "com.android.documentsui.PickActivity");
            final IntentFilter pick = new IntentFilter(Intent.ACTION_OPEN_DOCUMENT);
            pick.addCategory(Intent.CATEGORY_DEFAULT);
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.addDataType("*/*");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(picker);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(picker, pick);
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
            shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE))
                    .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
            controller = Robolectric.buildActivity(PrireRoActivity.class).setup();
            activity = controller.get();
            settle(SETTLE_MILLIS);
            report("start");
            for (String action : System.getProperty("actions", "").split(";")) {
                if (!action.trim().isEmpty()) {
                    apply(action.trim());
                    report(action.trim());
                }
            }
            // the app goes on working a moment, so that what it sends reaches the stand-in
            settle(3000);
            controller.pause().stop().destroy();
        } finally {
            backEnd.stop();
        }
    }

    private void apply(String action) throws Exception {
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
                back();
                break;
            case "wait":
                settle(Long.parseLong(argument));
                return;
            case "hold":
                hold(find(argument));
                break;
            case "scan":
                scan(argument);
                break;
            case "picture":
                picture(argument);
                break;
            case "poll":
                backEnd.getLiveStreams().startPoll(argument);
                break;
            case "liveslides":
                liveSlidesMode(argument);
                break;
            case "signal":
                signal(argument);
                break;
            case "leave":
                leaveAndReturn();
                break;
            case "fingerprint":
                fingerprintSensor().authenticationSucceeds();
                break;
            case "resetlink":
                openResetLink(argument);
                break;
            case "scroll":
                scroll(find(argument));
                break;
            case "diagnostics":
                for (int i = 0; i < 3; i++) {
                    twoFingerTap(activity);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown step: " + action);
        }
        settle(SETTLE_MILLIS);
    }

    /**
     * The stand-in's organiser puts the live slides document (ID=MODE) in that mode ("slides" or
     * "voting").
     */
    private void liveSlidesMode(String idAndMode) {
        final int eq = idAndMode.indexOf('=');
        for (ObjectNode doc : backEnd.getDocuments()) {
            if (doc.path("_id").asText().equals(idAndMode.substring(0, eq))) {
                backEnd.putDocument(doc.deepCopy().put("mode", idAndMode.substring(eq + 1)));
                return;
            }
        }
        throw new IllegalArgumentException("No such live slides: " + idAndMode);
    }

    /**
     * The stand-in sends the signal (JSON) to every socket registered for its type.
     */
    private void signal(String json) {
        try {
            System.out.println("  signal sent to " + backEnd.getSignals().signal(new com.fasterxml.jackson.databind.ObjectMapper().readTree(json)) + " socket(s)");
        } catch (IOException e) {
            throw new IllegalArgumentException("Not a signal: " + json, e);
        }
    }

    /**
     * Holds the picture file, or a QR code of the text, before the shown camera preview: its
     * frames (NV21) go to the preview callback a few times, as a camera delivers them.
     */
    private void scan(String fileOrText) throws Exception {
        final Bitmap picture = new File(fileOrText).isFile() ? decodePicture(fileOrText)
                : new QREncoder().encodeAsBitmap(fileOrText, BarcodeFormat.QR_CODE, 240);
        final int width = picture.getWidth();
        final int height = picture.getHeight();
        final byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final int pixel = picture.getPixel(x, y);
                frame[y * width + x] = (byte) ((Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3);
            }
        }
        for (int i = 0; i < 10; i++) {
            final CameraPreview preview = topPreview();
            if (preview == null || preview.getCamera() == null) break;
            final Camera.Parameters parameters = preview.getCamera().getParameters();
            parameters.setPreviewSize(width, height);
            preview.getCamera().setParameters(parameters);
            shadowOf(preview.getCamera()).invokePreviewCallback(frame);
            settle(300);
        }
    }

    /**
     * The picker or the camera answers with the picture file: a pick the app started gets it as
     * its result; else the shown camera takes it as its photo (a JPEG), its shutter pressed.
     */
    private void picture(String file) throws IOException {
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (Intent.ACTION_OPEN_DOCUMENT.equals(started.intent.getAction()) || Intent.ACTION_GET_CONTENT.equals(started.intent.getAction())) {
                shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                        new Intent().setData(Uri.fromFile(new File(file).getAbsoluteFile())));
                return;
            }
        }
        if (topPreview() == null) {
            System.out.println("  (no picker or camera waits for a picture)");
            return;
        }
        final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        decodePicture(file).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        PictureCamera.photo = jpeg.toByteArray();
        tap(find("camera_capture"));
    }

    /**
     * The device's camera: its photo is the picture of the last picture step (Robolectric's own
     * camera takes an empty one).
     */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        static byte[] photo = new byte[0];

        @RealObject
        private Camera realCamera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            super.takePicture(shutter, raw, null);
            if (jpeg != null) jpeg.onPictureTaken(photo, realCamera);
        }
    }

    /**
     * The picture file, decoded from its bytes (BitmapFactory.decodeFile needs java.io opened to
     * Robolectric, which the start command is not).
     */
    private static Bitmap decodePicture(String file) throws IOException {
        final byte[] bytes = Files.readAllBytes(new File(file).toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** The camera preview shown in the topmost window, or null. */
    private CameraPreview topPreview() {
        final List<View> roots = windowRoots();
        return findPreview(roots.get(roots.size() - 1));
    }

    private static CameraPreview findPreview(View view) {
        if (view instanceof CameraPreview && view.isShown()) return (CameraPreview) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final CameraPreview found = findPreview(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Taps the view, or the nearest ancestor that takes taps (a list row, a menu item); a row of
     * an AdapterView (ListView, ExpandableListView, an overflow menu's popup list) is tapped as its item.
     */
    private void tap(View view) {
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View) {
            if (target.getParent() instanceof AdapterView) {
                final AdapterView<?> list = (AdapterView<?>) target.getParent();
                final int position = list.getPositionForView(target);
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
                return;
            }
            target = (View) target.getParent();
        }
        if (!target.isEnabled()) {
            // As on a device: a disabled control takes no tap.
            System.out.println("  (not enabled: nothing happens)");
            return;
        }
        target.performClick();
    }

    /**
     * The back button: the topmost dialog or sheet gets it first, else the activity.
     */
    private void back() {
        final List<View> roots = windowRoots();
        final View top = roots.get(roots.size() - 1);
        if (top == activity.getWindow().getDecorView()) {
            activity.getOnBackPressedDispatcher().onBackPressed();
            return;
        }
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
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
     * The app goes to the background (another app comes in front) and the user comes back to it.
     */
    private void leaveAndReturn() {
        controller.pause().stop();
        settle(SETTLE_MILLIS);
        controller.restart().resume();
    }

    private static ShadowFingerprintManager fingerprintSensor() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
    }

    /**
     * Opens the link of the reset mail the node sends for the newest reset document it got
     * (reset_event_lock: event_lock_info, reset_app_lock: app_lock_info).
     */
    private void openResetLink(String host) {
        final String type = host.replace("reset_", "") + "_info";
        String token = null;
        // The document reaches the node with the app's next replication: the mail waits for it.
        for (int second = 0; token == null && second < 120; second++) {
            long newest = -1;
            for (JsonNode doc : backEnd.getDocuments()) {
                if (type.equals(doc.path("fp_type").asText()) && backEnd.getSequence(doc.path("_id").asText()) > newest) {
                    newest = backEnd.getSequence(doc.path("_id").asText());
                    token = doc.path("reset_token").asText();
                }
            }
            if (token == null) settle(1000);
        }
        if (token == null) {
            System.out.println("  (no reset mail yet: the node has no " + type + " document)");
            return;
        }
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("prirero://" + host + "?token=" + token)));
    }

    /**
     * Scrolls the view, or the nearest ancestor that scrolls, one screen on: a pager turns to its
     * next page, a list or scroll view moves down by its own height.
     */
    private void scroll(View view) {
        View target = view;
        while (!target.canScrollVertically(1) && !target.canScrollHorizontally(1) && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        if (target instanceof ViewPager) {
            ((ViewPager) target).setCurrentItem(((ViewPager) target).getCurrentItem() + 1, true);
        } else if (target instanceof AbsListView) {
            ((AbsListView) target).scrollListBy(target.getHeight());
        } else {
            target.scrollBy(0, target.getHeight());
        }
    }

    /**
     * Two fingers down and up over a view that takes taps, as a user does it.
     */
    static void twoFingerTap(PrireRoActivity activity) {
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
     * The shown view whose id name or text (or hint) is the argument; the topmost window first,
     * and a view on screen before one off screen. Scrolls a list down, as a user does, while the
     * view is not there yet.
     */
    private View find(String idOrText) {
        for (int scrolls = 0; scrolls < 10; scrolls++) {
            final List<View> roots = windowRoots();
            for (boolean onScreen : new boolean[] {true, false}) {
                for (int i = roots.size() - 1; i >= 0; i--) {
                    final View byId = findById(roots.get(i), idOrText, onScreen);
                    if (byId != null) return byId;
                }
                for (int i = roots.size() - 1; i >= 0; i--) {
                    final View byText = findByText(roots.get(i), idOrText, onScreen);
                    if (byText != null) return byText;
                }
            }
            final View list = firstScrollable(roots.get(roots.size() - 1));
            if (list == null) break;
            list.scrollBy(0, list.getHeight() / 2);
            settle(100);
        }
        throw new IllegalArgumentException("No view shown with id or text: " + idOrText);
    }

    /** Whether the view is drawn inside the window (not, e.g., on a pager's page off screen). */
    private static boolean onScreen(View view) {
        return view.getGlobalVisibleRect(new android.graphics.Rect());
    }

    private static View firstScrollable(View view) {
        if (!view.isShown()) return null;
        if (view.canScrollVertically(1)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View found = firstScrollable(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private View findById(View view, String name, boolean onScreen) {
        if (!view.isShown()) return null;
        if (view.getId() > 0 && name.equals(idName(view)) && (!onScreen || onScreen(view))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View found = findById(((ViewGroup) view).getChildAt(i), name, onScreen);
                if (found != null) return found;
            }
        }
        return null;
    }

    private View findByText(View view, String text, boolean onScreen) {
        if (!view.isShown()) return null;
        final boolean seen = !onScreen || onScreen(view);
        if (seen && view instanceof TextView) {
            final TextView textView = (TextView) view;
            if (text.equalsIgnoreCase(String.valueOf(textView.getText()).trim())
                    || (textView.getHint() != null && text.equalsIgnoreCase(textView.getHint().toString().trim()))) {
                return view;
            }
        }
        if (seen && text.equalsIgnoreCase(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View found = findByText(((ViewGroup) view).getChildAt(i), text, onScreen);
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
            focusTopWindow();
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

    /**
     * As a device does: the topmost window that takes focus (the activity, a dialog; not a popup
     * such as a drop-down) has the window focus, the others have none.
     */
    private void focusTopWindow() {
        final List<View> roots = windowRoots();
        View focused = null;
        for (int i = roots.size() - 1; i >= 0 && focused == null; i--) {
            if ((((WindowManager.LayoutParams) roots.get(i).getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                focused = roots.get(i);
            }
        }
        for (View root : roots) {
            if (root.getViewRootImpl() != null && root.hasWindowFocus() != (root == focused)) {
                Shadow.<ShadowViewRootImpl>extract(root.getViewRootImpl()).callWindowFocusChanged(root == focused);
            }
        }
    }

    private void report(String action) throws IOException {
        step++;
        System.out.println();
        System.out.println("== step " + step + ": " + action);
        final List<View> roots = windowRoots();
        for (View root : roots) {
            printTexts(root);
        }
        final String toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) System.out.println("  toast: " + toast);
        lastToast = toast;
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
            // A popup (a drop-down, a menu) is a window of its own, placed at its position, with no dimming.
            final WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
            final boolean popup = params.type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW && params.type <= WindowManager.LayoutParams.LAST_SUB_WINDOW;
            if (root != decor && !popup) canvas.drawColor(0x66000000);
            canvas.save();
            canvas.translate(root == decor ? 0 : popup ? params.x : (decor.getWidth() - root.getWidth()) / 2f,
                    root == decor ? 0 : popup ? params.y : (decor.getHeight() - root.getHeight()) / 2f);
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
