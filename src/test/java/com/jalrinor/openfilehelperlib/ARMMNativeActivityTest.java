/*
 * Tests of the activity's Unity-facing methods. Each test starts the app through AppHarness and
 * plays the other side of each intent, either by registering apps that answer it or by feeding a
 * result back. It then checks what reached the Unity object GO, which intents were sent and which
 * files were written. Native graphics mode lets real bitmaps be drawn, encoded and decoded, so the
 * image tests can check sizes and pixel colours.
 */
package com.jalrinor.openfilehelperlib;

import static org.junit.Assert.*;
import static com.google.android.youtube.player.YouTubeStandalonePlayer.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognizerIntent;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ARMMNativeActivityTest {
    /**
     * The Unity object the activity reports to; told reads the last message it received for a
     * given method.
     */
    private static final String GO = "NativeAndroidCallbacks";

    private Application app;
    private ARMMNativeActivity activity;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        activity = AppHarness.start();
    }

    private static String told(String method) {
        return AppHarness.last(GO, method);
    }

    /** Another app that answers this intent. */
    private void install(Intent intent, String packageName) {
        // Registering this resolve info makes the package manager report an app for intents equal
        // to the given one.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** The last activity started, answered with this result, as Android hands it back. */
    private Intent answer(int resultCode, Intent data) {
        // Takes the next activity started for a result, delivers the result back to the activity,
        // and returns the intent that was started.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(started, resultCode, data);
        return started;
    }

    private File file(String name, byte[] bytes) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** A JPEG whose left half is red and right half blue, with this EXIF orientation. */
    private File photo(File file, int width, int height, int orientation) throws Exception {
        // A blue fill, then the left half clipped and painted red, so a red pixel shows where the
        // original left side ended up after rotation or mirroring.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLUE);
        canvas.clipRect(0, 0, width / 2, height);
        canvas.drawColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        // The orientation is written into EXIF after encoding, so the pixels stay unrotated and
        // only the tag asks for rotation.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
        exif.saveAttributes();
        return file;
    }

    private static boolean isRed(int color) {
        // Loose thresholds tolerate JPEG colour shifts while still telling red from blue.
        return Color.red(color) > 200 && Color.blue(color) < 60;
    }

    @Test
    public void contentHandedToTheAppIsCopiedOnce() throws Exception {
        File shared = file("shared.mm", "mind map".getBytes());
        Uri uri = Uri.fromFile(shared);
        // Launching with a VIEW intent marks content as opening, named by its URI.
        activity = AppHarness.launch(new Intent(Intent.ACTION_VIEW, uri)).get();
        assertTrue(activity.IsOpenningContent());
        assertEquals(uri.toString(), activity.GetOpeningContentName());

        File landing = new File(activity.getFilesDir(), "landing.mm");
        // The first open copies the content and the second returns false, so each piece of content
        // handed in is copied once.
        assertTrue(activity.OpenFileFromActivity(landing.getPath()));
        assertEquals("mind map", new String(Files.readAllBytes(landing.toPath())));
        assertFalse(activity.OpenFileFromActivity(landing.getPath()));

        Uri next = Uri.fromFile(file("next.mm", "next".getBytes()));
        // A new intent replaces the pending content.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, next));
        assertEquals(next.toString(), activity.GetOpeningContentName());
    }

    @Test
    public void promoLinkIsAPromoCodeNotContent() {
        // A link carrying a promocode query is taken as a promo code, not as content to open.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/app?promocode=SPRING")));

        assertTrue(activity.IsPromoCodeRequested());
        assertEquals("SPRING", activity.GetRequestedPromoCode());
        assertFalse(activity.IsOpenningContent());
        activity.ClearRequestedPromoCode();
        assertFalse(activity.IsPromoCodeRequested());
    }

    @Test
    public void pushMessageIsForwardedToFirebase() {
        // An intent with only google.message_id starts no service. One with from, message_id and
        // body is forwarded to the messaging service as a RECEIVE, extras included.
        activity.onNewIntent(new Intent(Intent.ACTION_MAIN).putExtra("google.message_id", "m1"));
        assertNull(shadowOf(app).getNextStartedService());

        activity.onNewIntent(new Intent(Intent.ACTION_MAIN).putExtra("from", "s").putExtra("message_id", "m1").putExtra("body", "hi"));
        Intent forwarded = shadowOf(app).getNextStartedService();
        assertEquals(FirebaseMessagingService.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
        assertEquals("hi", forwarded.getStringExtra("body"));
    }

    @Test
    public void sharedAndViewedFilesGoOutAsFileProviderUris() throws Exception {
        File map = file("my map.mm", new byte[] {1});
        // The space in the file name is percent-encoded in the provider URI.
        String expected = "content://com.norvilio.mindmapping3d.fileprovider/files/my%20map.mm";

        activity.ShareFile(map.getPath(), "Subject", "Body", "<b>Body</b>");
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(expected, send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // Sharing uses a generic application type, while the view intent keeps the type it was
        // given.
        assertEquals("application/*", send.getType());
        assertEquals("<b>Body</b>", send.getStringExtra(Intent.EXTRA_HTML_TEXT));

        activity.ShareFileActionView(map.getPath(), "text/plain", "Subject", "Body", "html");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(expected, view.getData().toString());
        assertEquals("text/plain", view.getType());
        // Reading through the content resolver shows the URI resolves to the file's single byte.
        assertEquals(1, app.getContentResolver().openInputStream(view.getData()).read());
    }

    @Test
    public void voiceInputReachesUnity() throws Exception {
        AppHarness.call(activity, "PromptSpeechInput", "Say it", "No recognizer");
        assertTrue(activity.IsSpeachRecognitionIsInProgress());
        // Of several results, the first is told to Unity and kept for GetSpeachResult.
        answer(Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("hello", "yellow"))));
        assertEquals("hello", told("OnVoiceInputResult"));
        assertEquals("hello", activity.GetSpeachResult());
        assertFalse(activity.IsSpeachRecognitionIsInProgress());

        // The extra argument becomes the silence-length extra on the recognizer intent.
        AppHarness.call(activity, "PromptSpeechInput", "Say it", "No recognizer", 1500);
        Intent asked = answer(Activity.RESULT_CANCELED, null);
        assertEquals(1500, asked.getIntExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 0));
        // A cancel is reported as an empty string.
        assertEquals("", told("OnVoiceInputResult"));
    }

    @Test
    public void voiceInputWithoutARecognizerSaysSo() throws Exception {
        // With activity checking on, starting an intent no app answers fails, so the given message
        // appears as a toast.
        shadowOf(app).checkActivities(true);
        AppHarness.call(activity, "PromptSpeechInput", "Say it", "No recognizer");
        assertEquals("No recognizer", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void capturedPhotoIsRewrittenUprightAsPng() throws Exception {
        // A camera app must be present for the capture intent to be sent.
        install(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "camera.app");
        File dir = activity.getExternalFilesDir("photos");
        // Capture creates one file in the folder at once and gives the camera a provider URI for
        // that file.
        AppHarness.call(activity, "RequestImageCapture", dir.getPath(), "shot");
        Intent capture = shadowOf(activity).peekNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File[] made = dir.listFiles();
        assertEquals(1, made.length);
        assertEquals("content://com.norvilio.mindmapping3d.fileprovider/external_files/photos/" + made[0].getName(), output.toString());

        // The camera's part: a 40 by 20 photo tagged as rotated 90 degrees is written into that
        // file before the result comes back.
        photo(made[0], 40, 20, ExifInterface.ORIENTATION_ROTATE_90);
        answer(Activity.RESULT_OK, null);

        assertEquals(made[0].getAbsolutePath(), told("OnImageCaptureResult"));
        Bitmap upright = BitmapFactory.decodeFile(made[0].getPath());
        // After the rewrite, width and height are swapped, so 40 by 20 becomes 20 by 40.
        assertEquals(20, upright.getWidth());
        assertEquals(40, upright.getHeight());
        // A first byte of 0x89 is the start of the PNG signature, showing the JPEG was rewritten
        // as PNG.
        assertEquals(0x89, Files.readAllBytes(made[0].toPath())[0] & 0xff);
        // Turned 90 degrees clockwise, the red left half ends up on top: the pixel at (10, 5) is
        // red and the one at (10, 35) is not.
        assertTrue(isRed(upright.getPixel(10, 5)));
        assertFalse(isRed(upright.getPixel(10, 35)));

        // A cancelled capture reports an empty string.
        AppHarness.call(activity, "RequestImageCapture", dir.getPath(), "shot");
        answer(Activity.RESULT_CANCELED, null);
        assertEquals("", told("OnImageCaptureResult"));
    }

    /** Robolectric fakes MediaStore's getBitmap; this runs the framework's own. */
    @Implements(MediaStore.Images.Media.class)
    public static class RealMediaBitmaps {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) {
            // directlyOn runs the class's own code, bypassing any shadow.
            return Shadow.directlyOn(MediaStore.Images.Media.class, "getBitmap",
                    ClassParameter.from(ContentResolver.class, resolver), ClassParameter.from(Uri.class, uri));
        }
    }

    @Test
    @Config(shadows = RealMediaBitmaps.class)
    public void galleryImageIsSavedAsPng() throws Exception {
        // The picked image is 30 by 10 with normal orientation, so it should be saved at the same
        // size.
        File picked = photo(new File(activity.getFilesDir(), "picked.jpg"), 30, 10, ExifInterface.ORIENTATION_NORMAL);
        String landing = new File(activity.getFilesDir(), "landing.png").getPath();

        activity.SelectImageFromGallery(landing, "Pick");
        // The gallery's answer is the picked file's URI.
        answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(landing, told("OnImageFromGalleryResult"));
        Bitmap saved = BitmapFactory.decodeFile(landing);
        assertEquals(30, saved.getWidth());
        assertEquals(10, saved.getHeight());

        activity.SelectImageFromGallery(landing, "Pick");
        answer(Activity.RESULT_CANCELED, null);
        assertEquals("", told("OnImageFromGalleryResult"));
    }

    @Test
    public void importedMindMapIsCopied() throws Exception {
        File picked = file("picked.txt", "root\n child".getBytes());
        String landing = new File(activity.getFilesDir(), "imported.txt").getPath();

        activity.ImportMindMap(landing, "Import");
        // The activity starts a chooser, and the intent it wraps asks for text files.
        Intent chooser = answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals("text/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        assertEquals(landing, told("OnImportMindMapResult"));
        assertEquals("root\n child", new String(Files.readAllBytes(new File(landing).toPath())));

        activity.ImportMindMap(landing, "Import");
        answer(Activity.RESULT_CANCELED, null);
        assertEquals("", told("OnImportMindMapResult"));
    }

    @Test
    public void youTubeVideoPlaysInThePlayerApp() {
        activity.SetYouTubeApiKey("key");
        // Without the player app installed, the activity shows a dialog and starts nothing.
        activity.PlayYouTubeVideo("vid", 1200);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Registering an app for the player's play action in its package makes the player
        // launchable.
        install(new Intent(ACTION_PLAY).setPackage(PLAYER_PACKAGE), PLAYER_PACKAGE);
        activity.PlayYouTubeVideo("vid", 1200);
        // The player's failure comes back as the initialization result and is told to Unity.
        Intent player = answer(Activity.RESULT_CANCELED,
                new Intent().putExtra(EXTRA_INITIALIZATION_RESULT, "NETWORK_ERROR"));
        assertEquals("key", player.getStringExtra(EXTRA_DEVELOPER_KEY));
        assertEquals("vid", player.getStringExtra(EXTRA_VIDEO_ID));
        assertEquals(1200, player.getIntExtra(EXTRA_START_TIME_MILLIS, 0));
        assertEquals("NETWORK_ERROR", told("OnPlayYouTubeVideoErrorResult"));

        // Dialog records are reset so the next check sees only a newly shown dialog.
        ShadowDialog.reset();
        activity.PlayYouTubeVideo("vid", 0);
        answer(Activity.RESULT_CANCELED,
                new Intent().putExtra(EXTRA_INITIALIZATION_RESULT, "SERVICE_DISABLED"));
        // This result shows a dialog and tells Unity nothing more, so the error count stays at
        // one.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(1, AppHarness.told(GO, "OnPlayYouTubeVideoErrorResult").size());
    }

    @Test
    public void rateAppFallsBackToTheWebWithoutAStore() {
        activity.RateApp();
        // With activity checks off, the market URI is started as it is.
        assertEquals("market://details?id=com.norvilio.mindmapping3d", shadowOf(activity).getNextStartedActivity().getDataString());

        // With checks on and only a browser answering web links, the market link cannot be
        // resolved, so the web store page is opened instead.
        shadowOf(app).checkActivities(true);
        install(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com")), "browser.app");
        activity.RateApp();
        assertEquals("http://play.google.com/store/apps/details?id=com.norvilio.mindmapping3d",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void feedbackUrlCastAndLanguage() {
        // The email goes out through a chooser titled with the last argument.
        activity.SendFeedback("me@example.org", "Hi", "Text", "Send with");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Send with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("me@example.org", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hi", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", email.getStringExtra(Intent.EXTRA_TEXT));

        activity.OpenUrl("https://example.org/help");
        assertEquals("https://example.org/help", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.StartNativeCast();
        // Cast settings are opened for a result, and even a cancelled result reports "true".
        assertEquals(Settings.ACTION_CAST_SETTINGS, answer(Activity.RESULT_CANCELED, null).getAction());
        assertEquals("true", told("StartNativeCastResult"));

        // The language tag follows the locale qualifiers.
        RuntimeEnvironment.setQualifiers("de-rDE");
        assertEquals("de-DE", activity.GetSettingsLanguageTags());
    }

    @Test
    public void imageHelpersOrientAndShrink() throws Exception {
        // A horizontal flip keeps the size and moves the red from the left side to the right.
        File flipped = photo(new File(activity.getFilesDir(), "f.jpg"), 40, 20, ExifInterface.ORIENTATION_FLIP_HORIZONTAL);
        Bitmap mirrored = ARMMNativeActivity.ModifyOrientation(BitmapFactory.decodeFile(flipped.getPath()), flipped.getPath());
        assertEquals(40, mirrored.getWidth());
        assertFalse(isRed(mirrored.getPixel(5, 10)));
        assertTrue(isRed(mirrored.getPixel(35, 10)));

        // Off the media store, the orientation is unknown and the image is not rotated.
        File large = photo(new File(activity.getFilesDir(), "l.jpg"), 400, 200, ExifInterface.ORIENTATION_NORMAL);
        // With 100 as the limit, 400 by 200 comes back as 100 by 50, keeping the 2 to 1 ratio.
        Bitmap shrunk = ARMMNativeActivity.GetCorrectlyOrientedImage(activity, Uri.fromFile(large), 100);
        assertEquals(100, shrunk.getWidth());
        assertEquals(50, shrunk.getHeight());
    }

    @Test
    public void pauseHidesAndResumeShowsAnOpenKeyboard() throws Exception {
        // Keyboard state is reset so the dialog checked belongs to this test.
        KeyboardTest.reset();
        ActivityController<ARMMNativeActivity> controller = AppHarness.launch(AppHarness.launchIntent());
        NativeKeyboard.GetInstance().OpenKeyboard("text", 0, false, false, false, false, "", 0, false, 0, 0);
        assertTrue(KeyboardTest.dialog().isShowing());

        // Pausing hides the open keyboard, and resuming shows it again.
        controller.pause();
        assertFalse(KeyboardTest.dialog().isShowing());
        controller.resume();
        assertTrue(KeyboardTest.dialog().isShowing());
    }
}
