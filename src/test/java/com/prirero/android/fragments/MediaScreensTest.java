package com.prirero.android.fragments;

import static com.prirero.android.DataTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.zxing.BarcodeFormat;
import com.prirero.android.DataTestSupport;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;
import com.prirero.android.api.DirectoryService;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.exceptions.DatabaseOperationException;
import com.prirero.android.appreload.intents.InAppNotificationIntent;
import com.prirero.android.camera.CameraNavUi;
import com.prirero.android.camera.CameraPreview;
import com.prirero.android.feeds.VideoFeedStorageManager;
import com.prirero.android.fragments.feed.FullscreenImageFragment;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.modules.qrscanner.ScannerNavFragment;
import com.prirero.android.navigation.NavigationUtils;
import com.prirero.android.notes.NoteNavUi;
import com.prirero.android.notes.ui.NoteImageView;
import com.prirero.android.ui.elements.PrireRoWebView;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.QREncoder;
import com.prirero.backend.BackEndStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * The media, web, VR, scan, QR scanner, camera, note and image screens of the sample event, each
 * opened from its nav doc as the app opens any screen. The camera is Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaScreensTest {

    private BackEndStandIn backEnd;
    private ActivityController<PrireRoActivity> controller;
    private PrireRoActivity activity;

    @Before
    public void setUp() throws Exception {
        PrireRoApplication app = PrireRoApplication.getInstance();
        // the user lets the app use what its manifest asks for
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        // The camera feature and a camera with default characteristics let the camera screens find
        // one.
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.camera", true);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE))
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        backEnd = BackEndStandIn.start();
        DirectoryService.setCustomDsUrl(backEnd.getDirectoryServiceUrl());
        controller = Robolectric.buildActivity(PrireRoActivity.class).setup();
        activity = controller.get();
        waitUntil(() -> activity.getNavController().getCurrentDestination() != null);
        DataTestSupport.activate(backEnd, "SAMPLE1");
        // the screen that the scan, scanner and camera events open
        PrireRoApplication.getInstance().getActiveEvent().getEventDatabase().create(ObjectMapperFactory.getObjectMapper().readValue(
                "{\"_id\":\"nav_target\",\"type\":\"webview_nav\",\"title\":\"Target\",\"url\":\"" + backEnd.getNodeUrl() + "/web/target.html\"}", Map.class));
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        backEnd.stop();
    }

    @Test
    public void mediaNavChecksTheVideoThenPlaysItsLocalCopy() throws Exception {
        // A server of its own serves the media screen: the first response, an empty 200, answers
        // the HEAD check, and the second carries eight bytes that begin like an MP4 file.
        MockWebServer media = new MockWebServer();
        media.enqueue(new MockResponse().setResponseCode(200));
        media.enqueue(new MockResponse().setBody(new Buffer().write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'})));
        media.start();
        try {
            MediaNavFragment fragment = open("{\"_id\":\"nav_media\",\"type\":\"media_nav\",\"title\":\"Keynote\","
                    + "\"media_url\":\"" + media.url("/keynote.mp4") + "\"}");
            assertEquals("Keynote", ((TextView) fragment.getView().findViewById(R.id.media_title)).getText().toString());

            // Play starts the check and the download; the VideoView is polled until it has a URI.
            fragment.getView().findViewById(R.id.icon_play).performClick();

            waitUntil(() -> find(fragment.getView(), VideoView.class) != null
                    && shadowOf(find(fragment.getView(), VideoView.class)).getVideoURIString() != null);
            // takeRequest returns the first recorded request, which must be the HEAD check.
            assertEquals("HEAD", media.takeRequest().getMethod());
            // A file: URI means the player plays the local copy rather than the server's URL.
            assertTrue(shadowOf(find(fragment.getView(), VideoView.class)).getVideoURIString().startsWith("file:"));
        } finally {
            media.shutdown();
        }
    }

    @Test
    public void autoplayedMediaKeepsItsPlayerWhenTheUserComesBack() throws Exception {
        // The video is written to the cache directory and the nav doc points at its file URI, so
        // no server is involved.
        File video = new File(activity.getCacheDir(), "talk.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        MediaNavFragment fragment = open("{\"_id\":\"nav_talk\",\"type\":\"media_nav\",\"title\":\"Talk\","
                + "\"autoplay\":true,\"media_url\":\"" + video.toURI() + "\"}");
        // With autoplay the player fragment is added to its container without a tap.
        waitUntil(() -> fragment.getChildFragmentManager().findFragmentById(R.id.media_player_container_view) != null);
        Fragment player = fragment.getChildFragmentManager().findFragmentById(R.id.media_player_container_view);

        // Runs the activity through a full leave and return cycle.
        controller.pause().stop().restart().start().resume();
        long worked = System.currentTimeMillis() + 2000; // the app works 2 s
        waitUntil(() -> System.currentTimeMillis() > worked);

        // assertSame requires the very same fragment instance, so a player rebuilt on return fails
        // the test.
        assertSame(player, fragment.getChildFragmentManager().findFragmentById(R.id.media_player_container_view));
    }

    @Test
    public void webViewNavHandsNoticesToThePageAndOpensOtherSitesOutside() throws Exception {
        // on_notification_js is a template filled with a notice's data, and the reload trigger
        // ties the webview:notify notice to this screen.
        WebViewNavFragment fragment = open("{\"_id\":\"nav_web\",\"type\":\"webview_nav\",\"title\":\"Web\","
                + "\"url\":\"" + backEnd.getNodeUrl() + "/web/page.html\","
                + "\"on_notification_js\":\"onNotice({{{data}}})\","
                + "\"ds\":{\"reload_triggers\":{\"notices\":[\"webview:notify\"]}}}");
        PrireRoWebView webView = (PrireRoWebView) fragment.getWebView();
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("/web/page.html"));

        HashMap<String, Object> data = new HashMap<>();
        data.put("slide", 3);
        // The notice goes out on the local broadcast manager with a HashMap extra; idling the main
        // looper delivers it.
        Intent notice = new InAppNotificationIntent("webview:notify").putExtra("data", data);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(notice);
        shadowOf(Looper.getMainLooper()).idle();
        // The data map is written as JSON in place of {{{data}}}: slide 3 becomes
        // onNotice({"slide":3}).
        assertEquals("onNotice({\"slide\":3})", shadowOf(webView).getLastEvaluatedJavascript());

        // true means the web view does not load the URL itself; for another site the app starts an
        // outside activity with it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://elsewhere.example/"));
        assertEquals("https://elsewhere.example/", shadowOf(activity).getNextStartedActivity().getDataString());
        // a callback or a longer host name takes no other site into the web view
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://elsewhere.example/?callback=done"));
        // host is the device server's host name; a name that only begins with it, such as
        // host.elsewhere.example, still counts as another site.
        String host = PrireRoApplication.getInstance().getDeviceServer().getHost();
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://" + host + ".elsewhere.example/"));
        // URLs on the device server, and the node's page even with a callback, stay inside the web
        // view.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://" + host + "/db/doc"));
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, backEnd.getNodeUrl() + "/web/login.html?callback=done"));
    }

    @Test
    public void vrNavShowsThePageOverTheCameraInLandscapeAndReleasesThemOnLeaving() throws Exception {
        // did_disappear_js names the script expected to run when the screen is left.
        VrNavFragment fragment = open("{\"_id\":\"nav_vr\",\"type\":\"vr_nav\",\"title\":\"VR\","
                + "\"url\":\"" + backEnd.getNodeUrl() + "/web/vr.html\",\"did_disappear_js\":\"left()\"}");
        PrireRoWebView webView = (PrireRoWebView) fragment.getWebView();
        // The VR screen sets landscape, opens the camera behind the page and marks the web view
        // active.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertNotNull(find(fragment.getView(), CameraPreview.class).getCamera());
        assertTrue(webView.isActive());
        // In VR too, another site's URL with a callback is handled outside the web view.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://elsewhere.example/?callback=done"));

        // The screen is left through the back stack; idling lets its teardown run.
        activity.getNavController().popBackStack();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(webView.isActive());
        assertEquals("left()", shadowOf(webView).getLastEvaluatedJavascript());
        // Leaving has deactivated the web view, run the disappear script and reset the orientation
        // to unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void scanNavRunsItsScanEventsWithTheScannedCode() throws Exception {
        ScanNavFragment fragment = open("{\"_id\":\"nav_scan\",\"type\":\"scan_nav\",\"title\":\"Scan\","
                + "\"on\":[{\"type\":\"Scan\",\"target\":\"prirero://openNav?_id={{result}}\"}]}");
        Camera camera = find(fragment.getView(), CameraPreview.class).getCamera();
        byte[] frame = previewFrameShowing("nav_target", camera);

        // The frame is fed on every poll, so decoding is retried until the web screen is shown.
        waitUntil(() -> {
            shadowOf(camera).invokePreviewCallback(frame);
            return currentFragment() instanceof WebViewNavFragment;
        });
    }

    @Test
    public void qrScannerOpensTheResultOfTheScannedCodeAndShowsTheUsersCode() throws Exception {
        PrireRoDatabase database = PrireRoApplication.getInstance().getActiveEvent().getEventDatabase();
        // A scan_result document maps the code SESSION-1 to a header card and to nav_target; the
        // scanner's ds selector picks documents of that fp_type.
        database.create(ObjectMapperFactory.getObjectMapper().readValue("{\"_id\":\"scan_session_1\",\"fp_type\":\"scan_result\","
                + "\"code\":\"SESSION-1\",\"header_card\":{\"type\":\"card\",\"content\":{\"title\":\"Opening session\"}},"
                + "\"nav\":{\"_id\":\"nav_target\"}}", Map.class));
        // qr holds the text of the user's own code that the screen shows.
        ScannerNavFragment fragment = open("{\"_id\":\"nav_scanner\",\"type\":\"scanner_nav\",\"title\":\"Scanner\","
                + "\"qr\":\"person_ada\",\"ds\":{\"type\":\"couch\",\"selector\":{\"fp_type\":\"scan_result\"}}}");
        // The scanner sets up its preview after open returns, so the camera is polled for.
        waitUntil(() -> find(fragment.getView(), CameraPreview.class) != null
                && find(fragment.getView(), CameraPreview.class).getCamera() != null);
        Camera camera = find(fragment.getView(), CameraPreview.class).getCamera();
        byte[] frame = previewFrameShowing("SESSION-1", camera);

        waitUntil(() -> {
            shadowOf(camera).invokePreviewCallback(frame);
            // The bottom sheet becomes visible once a scanned code has matched a result.
            return fragment.getView().findViewById(R.id.bottomSheetNestedScrollView).getVisibility() == View.VISIBLE;
        });
        waitUntil(() -> fragment.getChildFragmentManager().findFragmentById(R.id.nav) instanceof WebViewNavFragment);
        assertEquals("Opening session", ((TextView) fragment.getView().findViewById(R.id.card_title)).getText().toString());
        // The tab bar is expected to hold two tabs once a result is shown.
        assertEquals(2, ((com.google.android.material.tabs.TabLayout) fragment.getView().findViewById(R.id.tabs)).getTabCount());

        // A second code's result takes the place of the first one's card and nav.
        database.create(ObjectMapperFactory.getObjectMapper().readValue("{\"_id\":\"scan_session_2\",\"fp_type\":\"scan_result\","
                + "\"code\":\"SESSION-2\",\"header_card\":{\"type\":\"card\",\"content\":{\"title\":\"Closing session\"}},"
                + "\"nav\":{\"_id\":\"nav_target\"}}", Map.class));
        // The first result's nav fragment is kept so its replacement can be detected.
        Fragment firstNav = fragment.getChildFragmentManager().findFragmentById(R.id.nav);
        ViewGroup header = fragment.getView().findViewById(R.id.header);
        byte[] second = previewFrameShowing("SESSION-2", camera);
        waitUntil(() -> {
            shadowOf(camera).invokePreviewCallback(second);
            // The newest header child is read; the count check afterwards proves the old card was
            // removed rather than kept beside it.
            TextView title = header.getChildAt(header.getChildCount() - 1).findViewById(R.id.card_title);
            return "Closing session".equals(title.getText().toString())
                    && fragment.getChildFragmentManager().findFragmentById(R.id.nav) != firstNav;
        });
        assertEquals(1, header.getChildCount());
        // Exactly one fragment sits in the nav container after the swap.
        assertEquals(1, fragment.getChildFragmentManager().getFragments().stream().filter(f -> f.getId() == R.id.nav).count());
    }

    @Test
    public void cameraNavRunsItsSuccessEventsWithThePhoto() throws Exception {
        // The Success event opens nav_target once a photo is taken.
        CameraNavUi fragment = open("{\"_id\":\"nav_camera\",\"type\":\"camera_nav\",\"title\":\"Camera\","
                + "\"on\":[{\"type\":\"Success\",\"target\":\"prirero://openNav?_id=nav_target\"}]}");
        // The capture button is polled until it exists and is enabled before it is tapped.
        waitUntil(() -> fragment.getView().findViewById(R.id.camera_capture) != null
                && fragment.getView().findViewById(R.id.camera_capture).isEnabled());

        fragment.getView().findViewById(R.id.camera_capture).performClick();

        waitUntil(() -> currentFragment() instanceof WebViewNavFragment);
    }

    @Test
    public void noteNavSavesTextAndImagesAndDeletesTheNote() throws Exception {
        // note_id names the document the note is saved as, note_test, which savedNote reads.
        NoteNavUi fragment = open("{\"_id\":\"nav_note\",\"type\":\"note_nav\",\"title\":\"My note\","
                + "\"features\":{\"note_id\":\"note_test\"}}");
        PrireRoDatabase database = PrireRoApplication.getInstance().getActiveEvent().getEventDatabase();
        waitUntil(() -> fragment.getView().findViewById(R.id.notes_edit_text_bottom) != null);

        ((EditText) fragment.getView().findViewById(R.id.notes_edit_text_bottom)).setText("Ask about the keynote");
        // An 8 by 8 PNG written to the cache directory is the picture the picker returns.
        File picture = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // the device's picker answers the gallery button's pick with the picture
        ComponentName picker = new ComponentName("com.android.documentsui", "com.android.documentsui.PickActivity");
        // The picker activity is registered with a default, openable ACTION_OPEN_DOCUMENT filter
        // for any type, so the gallery button's intent resolves to it.
        IntentFilter pick = new IntentFilter(Intent.ACTION_OPEN_DOCUMENT, "*/*");
        pick.addCategory(Intent.CATEGORY_DEFAULT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(picker);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(picker, pick);
        fragment.getView().findViewById(R.id.ivGallery).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The intent the gallery button started is answered with RESULT_OK and the picture's file
        // URI.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        // Waits until the saved note holds an image element; the text typed earlier must then be
        // saved with it.
        waitUntil(() -> savedNote(database) != null && savedNote(database).get("elements").toString().contains("image"));
        assertTrue(savedNote(database).get("elements").toString().contains("Ask about the keynote"));

        // The removal handler is called directly, without the confirmation dialog.
        fragment.onNoteRemoveConfirmed();
        // Both the deleted note document and the closed note screen are awaited.
        waitUntil(() -> savedNote(database) == null && !(currentFragment() instanceof NoteNavUi));
    }

    @Test
    public void aTapOnANoteImageThatFailedToLoadStaysOnTheNote() throws Exception {
        // The note's only image points at a cache file that was never written, so loading it
        // fails.
        PrireRoApplication.getInstance().getActiveEvent().getEventDatabase().create(ObjectMapperFactory.getObjectMapper().readValue(
                "{\"_id\":\"note_gone\",\"fp_type\":\"note\",\"elements\":[{\"type\":\"image\",\"timestamp\":1,"
                        + "\"url\":\"" + Uri.fromFile(new File(activity.getCacheDir(), "gone.png")) + "\"}]}", Map.class));
        NoteNavUi fragment = open("{\"_id\":\"nav_note\",\"type\":\"note_nav\",\"title\":\"My note\","
                + "\"features\":{\"note_id\":\"note_gone\"}}");
        // The progress bar going away marks that the load attempt has ended.
        waitUntil(() -> find(fragment.getView(), NoteImageView.class) != null
                && find(fragment.getView(), NoteImageView.class).getProgressBar().getVisibility() == View.GONE);

        find(fragment.getView(), NoteImageView.class).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The tap on the failed image leaves the note screen shown.
        assertTrue(currentFragment() instanceof NoteNavUi);
    }

    @Test
    public void fullscreenImageShowsTheBitmapAndGoesBackWithTheToolbar() {
        // A 4 by 4 bitmap filled red; any pixel, here (1, 1), must read back red from the shown
        // drawable.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // fullscreenArgs carries the bitmap in the navigation arguments.
        activity.getNavController().navigate(R.id.to_fragment_fullscreen_image, FullscreenImageFragment.fullscreenArgs(bitmap));
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = currentFragment();
        assertTrue(fragment instanceof FullscreenImageFragment);
        PhotoView photo = fragment.getView().findViewById(R.id.imagePreview);
        assertEquals(Color.RED, ((android.graphics.drawable.BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(1, 1));

        // The first ImageButton found depth first in the toolbar is tapped to go back.
        find(fragment.getView().findViewById(R.id.toolbar), android.widget.ImageButton.class).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(currentFragment() instanceof FullscreenImageFragment);
    }

    @Test
    public void feedVideoCacheFetchesTheLocalDatabaseUrlFromTheNode() throws Exception {
        // takeRequest with a zero timeout drains what the activation already sent, so the loop
        // below sees only the cache's requests.
        while (backEnd.getServer().takeRequest(0, TimeUnit.SECONDS) != null) {
            // drops the activation's requests
        }

        // The URL uses a local database address with a dbdev path; the node is asked for the same
        // file under /node/dbnode, so .../dbdev/video_1/clip.mp4 becomes
        // /node/dbnode/video_1/clip.mp4 with the event's auth key.
        File file = new VideoFeedStorageManager().enqueueVideoRequest("http://0.0.0.0:54236/dbdev/video_1/clip.mp4",
                PrireRoApplication.getInstance());

        // enqueueVideoRequest returns the target file; only its .mp4 name is checked here.
        assertTrue(file.getName().endsWith(".mp4"));
        RecordedRequest request;
        // Requests are taken with a ten-second limit until one names video_1; a null from a
        // timeout fails the test.
        do {
            request = backEnd.getServer().takeRequest(10, TimeUnit.SECONDS);
            assertNotNull(request);
        } while (!request.getPath().contains("video_1"));
        assertEquals("/node/dbnode/video_1/clip.mp4?auth_key="
                + PrireRoApplication.getInstance().getActiveEvent().getServerAuthKey(), request.getPath());
    }

    @Test
    public void feedVideoCacheKeepsNoFileOfADownloadCutMidway() throws Exception {
        MockWebServer media = new MockWebServer();
        // 64 KiB of zero bytes, with the connection dropped during the body, so the download ends
        // early.
        media.enqueue(new MockResponse().setBody(new Buffer().write(new byte[64 * 1024]))
                .setSocketPolicy(okhttp3.mockwebserver.SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        media.start();
        try {
            File file = new File(activity.getCacheDir(), "cut.mp4");
            // downloadVideo is called directly against the cut connection.
            new VideoFeedStorageManager().downloadVideo(activity, file,
                    new com.prirero.android.api.UrlLoader(media.url("/clip.mp4").toString()));
            // No partial file may remain at the target after the failure.
            assertFalse(file.exists());
        } finally {
            media.shutdown();
        }
    }

    /** A camera preview frame (NV21) of a QR code of the text; sets the camera's preview size. */
    private static byte[] previewFrameShowing(String text, Camera camera) throws Exception {
        // encodeAsBitmap is asked for 240 pixels, and the real width and height are read back from
        // the bitmap to size the preview.
        Bitmap qr = new QREncoder().encodeAsBitmap(text, BarcodeFormat.QR_CODE, 240);
        int width = qr.getWidth();
        int height = qr.getHeight();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(width, height);
        camera.setParameters(parameters);
        // An NV21 frame holds width*height luma bytes followed by width*height/2 interleaved
        // chroma bytes; for 240 by 240 that is 57600 + 28800 = 86400 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // 128 is neutral chroma, so the chroma half carries no colour; the luma bytes are
        // overwritten below.
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Black QR pixels become luma 16 and all others 235, the dark and light ends of
                // the video luma range.
                frame[y * width + x] = (byte) (qr.getPixel(x, y) == Color.BLACK ? 16 : 235);
            }
        }
        return frame;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> savedNote(PrireRoDatabase database) {
        try {
            return database.get(Map.class, "note_test");
        } catch (DatabaseOperationException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private <F extends Fragment> F open(String navDocJson) throws Exception {
        NavDoc navDoc = ObjectMapperFactory.getObjectMapper().readValue(navDocJson, NavDoc.class);
        activity.getNavController().navigate(NavigationUtils.navDocDirections(navDoc));
        shadowOf(Looper.getMainLooper()).idle();
        return (F) currentFragment();
    }

    /**
     * The nav host is the activity's primary navigation fragment, and the shown screen is the
     * host's own primary navigation fragment.
     */
    private Fragment currentFragment() {
        Fragment host = activity.getSupportFragmentManager().getPrimaryNavigationFragment();
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /**
     * Returns the view itself if it matches, else the first match found depth first among its
     * descendants, or null when none matches.
     */
    private static <V> V find(View view, Class<V> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
