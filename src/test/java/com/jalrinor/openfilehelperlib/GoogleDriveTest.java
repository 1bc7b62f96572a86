/*
 * Drives the Google Drive sign-in and file-open flows of ARMMNativeActivity and checks what each
 * flow sends to the GoogleDrive game object. Sign-in state comes from
 * GoogleSignIn.setSignedInAccount and is cleared after every test. File picks are answered by
 * calling onActivityResult directly, with a DriveId built from a local file path. Downloads run as
 * main-looper tasks, which the tests drain with idle or step with runOneTask.
 */
package com.jalrinor.openfilehelperlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.drive.DriveId;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GoogleDriveTest {
    private static final String GO = "GoogleDrive";

    /**
     * The signed-in account is held by GoogleSignIn rather than by the activity, so clearing it
     * keeps a later test from starting signed in.
     */
    @After
    public void signOut() {
        GoogleSignIn.setSignedInAccount(null);
    }

    private static ARMMNativeActivity signedIn() {
        GoogleSignIn.setSignedInAccount(new GoogleSignInAccount("user@example.org"));
        return AppHarness.start();
    }

    /** Opens a Drive file; the picker answers with the file at this path, or cancels with null. */
    private static String open(ARMMNativeActivity activity, String drivePath) {
        // The download target lives in the app's files dir. The same path is returned so callers
        // can compare it with the path the activity reports.
        String savePath = new File(activity.getFilesDir(), "opened.mm").getPath();
        activity.OpenGoogleDriveFile(savePath, "Open", "map");
        ShadowActivity.IntentSenderRequest picker = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(ARMMNativeActivity.REQUEST_CODE_GOOGLE_DRIVE_OPEN_FILE, picker.requestCode);
        // A null path answers RESULT_CANCELED; any other path answers RESULT_OK with that file's
        // DriveId under the response_drive_id extra.
        activity.onActivityResult(picker.requestCode, drivePath == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                new Intent().putExtra("response_drive_id", DriveId.decodeFromString(drivePath)));
        return savePath;
    }

    @Test
    public void startSignsInSilentlyWhenAnAccountIsSignedIn() {
        assertTrue(signedIn().IsSignedIntoGoogleDrive());
        assertEquals("true", AppHarness.last(GO, "android_call_user_signed_in"));
    }

    @Test
    public void signInScreenAnswersTheRequest() {
        ARMMNativeActivity activity = AppHarness.start();
        activity.SignInToGoogleDrive();
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, screen.getAction());
        shadowOf(activity).receiveResult(screen, Activity.RESULT_CANCELED, null);
        assertEquals("false", AppHarness.last(GO, "android_call_user_signed_in"));

        activity.SignInToGoogleDrive();
        // The account is set before the second result arrives, so the result handler finds a
        // signed-in account and reports true.
        GoogleSignIn.setSignedInAccount(new GoogleSignInAccount("user@example.org"));
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, new Intent());
        assertEquals("true", AppHarness.last(GO, "android_call_user_signed_in"));
        assertTrue(activity.IsSignedIntoGoogleDrive());
    }

    @Test
    public void pickedFileIsDownloadedToTheSavePath() throws Exception {
        ARMMNativeActivity activity = signedIn();
        byte[] bytes = new byte[10000];
        Arrays.fill(bytes, (byte) 7);
        File drive = new File(activity.getCacheDir(), "drive.mm");
        Files.write(drive.toPath(), bytes);

        String savePath = open(activity, drive.getPath());
        AppHarness.idle();
        // Once idle has drained the download tasks, progress is exactly 1 and the saved file
        // matches the 10000 bytes of 7 written above.
        assertEquals(1f, activity.downloadGoogleDriveFileProgress, 0);
        assertEquals(savePath, AppHarness.last(GO, "android_call_open_file"));
        assertTrue(Arrays.equals(bytes, Files.readAllBytes(new File(savePath).toPath())));

        open(activity, null);
        assertEquals("", AppHarness.last(GO, "android_call_open_file"));
        open(activity, new File(activity.getCacheDir(), "missing.mm").getPath());
        AppHarness.idle();
        // Three reports in all: the finished download, then "" for the cancelled pick, and ""
        // again for the pick of a file that does not exist.
        assertEquals(3, AppHarness.told(GO, "android_call_open_file").size());
        assertEquals("", AppHarness.last(GO, "android_call_open_file"));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        ARMMNativeActivity activity = signedIn();
        File drive = new File(activity.getCacheDir(), "drive.mm");
        Files.write(drive.toPath(), new byte[10000]);

        String savePath = open(activity, drive.getPath());
        // Runs a single looper task so the download stops partway, with progress still under 1,
        // before the cancel.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(activity.downloadGoogleDriveFileProgress < 1f);
        activity.CancelOpenGoogleDriveFileRequest();
        AppHarness.idle();

        assertFalse(new File(savePath).exists());
        // A null here means no android_call_open_file was sent at all, not even the empty string
        // that a cancelled pick sends.
        assertNull(AppHarness.last(GO, "android_call_open_file"));
    }
}
