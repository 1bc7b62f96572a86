/*
 * Bridges a Unity player activity to Android services: Unity calls public methods to start native
 * flows (speech recognition, camera, gallery, text import, Google Drive sign-in and file picking,
 * YouTube playback, sharing, casting), and each result comes back through onActivityResult or a
 * task listener. Results are written to a caller-chosen path and reported with
 * UnityPlayer.UnitySendMessage to a named game object and method. Landing paths and request state
 * are stored in fields before an activity launches so the later callback can read them, so a
 * second request of the same kind made before the first returns overwrites them. VIEW intents from
 * onCreate and onNewIntent are sorted into a promo code URI or a content URI that Unity then polls
 * and copies; other intents may be forwarded as Firebase messages. Speech results and Drive
 * download progress are also kept in fields that Unity polls.
 */
package com.jalrinor.openfilehelperlib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.OpenFileActivityOptions;
import com.google.android.gms.drive.events.ListenerToken;
import com.google.android.gms.drive.events.OpenFileCallback;
import com.google.android.gms.drive.query.Filter;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This class is supposed to be used inside Unity application
 */
public class ARMMNativeActivity extends UnityPlayerActivity {

    //region Constants
    private static final String TAG = "Unity";

    /**
     * Unity method told whether the cast settings screen was opened: it receives "true" when that
     * request returns, whatever its result code, and "false" when launching throws.
     */
    public static final String StartNativeCastResultMethod = "StartNativeCastResult";

    /**
     * Unity method on the GoogleDrive object that receives "true" or "false" after each silent or
     * interactive sign-in attempt.
     */
    public static final String ANDROID_CALL_USER_SIGNED_IN = "android_call_user_signed_in";
    /**
     * Unity method that receives the saved file path after a Drive download, or an empty string on
     * cancel or any failure.
     */
    public static final String UNITY_CALLBACK_GOOGLE_DRIVE_OPEN_FILE = "android_call_open_file";
    public static final String GOOGLE_DRIVE_GAME_OBJECT = "GoogleDrive";
    /**
     * Unity method that receives the import landing path on success, or an empty string on cancel
     * or error.
     */
    public static final String SendImportMimdMapResultMethod = "OnImportMindMapResult";
    public static final String SendYouTubeErrorResultMethod = "OnPlayYouTubeVideoErrorResult";

    public static final String YOUTUBE_ERROR_FORMAT = "There was an error initializing the YouTubePlayer (%1$s)";

    /**
     * A VIEW URI carrying a non-empty value for this query parameter is treated as a promo code
     * link instead of content to open.
     */
    public static final String PROMOCODE_QUERY_PARAMETER = "promocode";

    /**
     * Extras read by TryReceiveFirebaseCloudMessagingIntent; the plain message_id key is consulted
     * only when this one is absent.
     */
    public static final String EXTRA_GOOGLE_MESSAGE_ID = "google.message_id";
    public static final String EXTRA_FROM = "from";

    public static final String EXTRA_MESSAGE_ID = "message_id";

    /**
     * Request codes matched in onActivityResult's switch, so every value must stay distinct across
     * the whole activity, including the 300 range below.
     */
    public static final int REQUEST_CODE_YOUTUBE_SERVICE_MISSING = 106;
    public static final int REQUEST_CODE_PLAY_YOUTUBE_VIDEO = 105;
    public static final int REQUEST_CODE_NATIVE_CAST = 104;
    public static final int REQ_IMPORT_MIND_MAP = 103;
    /**
     * These private final ints have constant initializers, so they still count as constant
     * expressions and can serve as switch case labels.
     */
    private final int REQ_CODE_SPEECH_INPUT = 100;
    private final int REQ_IMAGE_CAPTURE = 101;
    private final int PICK_IMAGE_REQUEST = 102;
    public static final int REQUEST_CODE_GOOGLE_DRIVE_SIGN_IN = 300;
    //endregion

    // region Variables

    //region Google Drive Variables

    private DriveClient googleDriveClient;
    /**
     * Set together with googleDriveClient when a sign-in succeeds and null until then, so
     * OpenGoogleDriveFile and CancelOpenGoogleDriveFileRequest must only be called once
     * IsSignedIntoGoogleDrive returns true.
     */
    private DriveResourceClient googleDriveResourceClient;

    /**
     * Destination of the next Drive download; written by OpenGoogleDriveFile and read later in
     * onContents.
     */
    private String googleDriveFileSavePath;

    /**
     * Download fraction from 0 to 1, reset to 0 when a download starts and set to 1 when contents
     * arrive; public so Unity can poll it. For example 256 of 1024 bytes gives 0.25.
     */
    public float downloadGoogleDriveFileProgress;
    private GoogleSignInClient googleSignInClient;
    public static final int REQUEST_CODE_GOOGLE_DRIVE_OPEN_FILE = 301;

    /**
     * Task yielding the listener token of the download in flight; cleared on contents or error and
     * used by CancelOpenGoogleDriveFileRequest.
     */
    private Task<ListenerToken> openGoogleDriveFileTask;
    /**
     * Picker IntentSender returned by Drive, kept so RunGoogleDriveOpenFileIntentSender can launch
     * it.
     */
    private IntentSender googleDriveOpenFileIntentSender;

    //endregion

    private String SendMessageGameObjectName = "NativeAndroidCallbacks";

    /**
     * Reset to empty by each prompt, then set to the first recognition result, or to empty on
     * cancel.
     */
    private String lastSpeechInput;
    /**
     * False from a prompt until its result arrives; it also starts false by default, so
     * IsSpeachRecognitionIsInProgress reports true before any request is made.
     */
    private boolean isSpeachRequestCompleted;

    /**
     * Returns every configured locale as a comma-separated list of BCP 47 tags, such as
     * "en-US,de-DE"; Configuration.getLocales needs API level 24.
     */
    public String GetSettingsLanguageTags() {
        return getResources().getConfiguration().getLocales().toLanguageTags();
    }

    //region Promo Codes

    private Uri promoCodeUri;

    /**
     * Set by HandleIntent; Unity checks this before calling GetRequestedPromoCode, which reads
     * promoCodeUri without a null check.
     */
    public boolean IsPromoCodeRequested() {
        return promoCodeUri != null;
    }

    /**
     * Precondition: IsPromoCodeRequested must be true. The value is non-empty, since HandleIntent
     * keeps only links with a non-empty code.
     */
    public String GetRequestedPromoCode() {
        return promoCodeUri.getQueryParameter(PROMOCODE_QUERY_PARAMETER);
    }

    /**
     * Called by Unity after it consumes the code, so the same link is not applied twice.
     */
    public void ClearRequestedPromoCode() {
        promoCodeUri = null;
    }

    private String SendVoiceInputResultMethod = "OnVoiceInputResult";
    private String SendSelectImageFromGalleryResultMethod = "OnImageFromGalleryResult";
    private String SendImageCaptureResultMethod = "OnImageCaptureResult";
    /**
     * Landing paths captured when a request is made and read when its result returns.
     */
    private String imageFromGallerySavePath;
    private String importMindMapSavePath;
    private String imageCapturePath;

    /**
     * Key passed to the YouTube player intent; null until SetYouTubeApiKey is called.
     */
    private String youtubeApiKey = null;

    public void SetYouTubeApiKey(String youtubeKey) {
        youtubeApiKey = youtubeKey;
    }

    /**
     * Builds a standalone player intent that starts at startTimeMillis with autoplay on and
     * lightbox mode off. If no activity can resolve it, the library's service-missing dialog is
     * shown instead; errors reported when the player returns are handled under
     * REQUEST_CODE_PLAY_YOUTUBE_VIDEO in onActivityResult.
     */
    public void PlayYouTubeVideo(String youtubeVideoId, int startTimeMillis) {
        Intent intent = YouTubeStandalonePlayer.createVideoIntent(this, youtubeApiKey, youtubeVideoId, startTimeMillis, true, false);
        if (canResolveIntent(intent)) {
            startActivityForResult(intent, REQUEST_CODE_PLAY_YOUTUBE_VIDEO);
        } else {
            // Could not resolve the intent - must need to install or update the YouTube API service.
            YouTubeInitializationResult.SERVICE_MISSING
                    .getErrorDialog(this, REQUEST_CODE_YOUTUBE_SERVICE_MISSING)
                    .show();
        }
    }

    /**
     * True when at least one activity matches the intent; the null check guards the returned list.
     */
    private boolean canResolveIntent(Intent intent) {
        List<ResolveInfo> resolveInfo = getPackageManager().queryIntentActivities(intent, 0);
        return resolveInfo != null && !resolveInfo.isEmpty();
    }

    /**
     * Pause and resume are forwarded to the NativeKeyboard singleton after the superclass handles
     * them.
     */
    protected void onPause() {
        super.onPause();
        NativeKeyboard.GetInstance().OnActivityPause();
    }

    protected void onResume() {
        super.onResume();
        NativeKeyboard.GetInstance().OnActivityResume();
    }

    //endregion

    //region Lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //region Quit any existing Unity player before it is created again
        if (mUnityPlayer != null) {
            // Any player left in the field is quit and dropped before super.onCreate, which
            // creates this activity's player.
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }
        //endregion

        super.onCreate(savedInstanceState);

        // The launching intent is sorted before sign-in starts, so a promo code or content URI is
        // recorded as early as possible.
        Intent intent = getIntent();
        if(intent!=null)
            HandleIntent(intent);

        // Initialize Google drive sign in client
        googleSignInClient = buildGoogleSignInClient();
        // Attempt to silently sign in the account.
        Task<GoogleSignInAccount> signInAccountTask = googleSignInClient.silentSignIn();
        // Silent sign-in reuses an account granted earlier without showing UI; Unity is told the
        // outcome either way.
        HandleGoogleSignInAccountTask(signInAccountTask);

        LogIntent("On Activity Create: ", intent);
    }

    /**
     * The Drive client is only assigned after a successful sign-in, so its presence is the sign-in
     * check.
     */
    public boolean IsSignedIntoGoogleDrive() {
        return googleDriveClient != null;
    }

    /**
     * Shows the interactive account picker; its result arrives in onActivityResult under
     * REQUEST_CODE_GOOGLE_DRIVE_SIGN_IN.
     */
    public void SignInToGoogleDrive() {
        Log.i(TAG, "Google Drive Sign In");
        startActivityForResult(googleSignInClient.getSignInIntent(), REQUEST_CODE_GOOGLE_DRIVE_SIGN_IN);
    }

    /**
     * Stores the landing path, builds a title filter, asks Drive for a picker IntentSender
     * asynchronously, then launches it. The picked file returns under
     * REQUEST_CODE_GOOGLE_DRIVE_OPEN_FILE and retrieveContents downloads it to fileSavePath.
     * Requires googleDriveClient to be non-null.
     */
    public void OpenGoogleDriveFile(
            final String fileSavePath,
            String openDialogActivityTitle,
            String fileNameSearchQuery) {
        googleDriveFileSavePath = fileSavePath;
        // Only files whose title contains the query are selectable, so "map" matches "My map.txt".
        Filter filter = Filters.contains(SearchableField.TITLE, fileNameSearchQuery);
        OpenFileActivityOptions.Builder openFileActivityOptionsBuilder = new OpenFileActivityOptions.Builder()
                        .setActivityTitle(openDialogActivityTitle)
                        .setSelectionFilter(filter);
        // This replaces the openDialogActivityTitle set above, so the picker shows this fixed
        // title.
        openFileActivityOptionsBuilder.setActivityTitle("Select Mind Map File");
            googleDriveClient
                    .newOpenFileActivityIntentSender(openFileActivityOptionsBuilder.build())
                    .addOnCompleteListener(new OnCompleteListener<IntentSender>() {
                    @Override
                    public void onComplete(@NonNull Task<IntentSender> task) {
                        // When fetching the sender fails, nothing is sent to Unity.
                        if (task.isSuccessful()) {
                            googleDriveOpenFileIntentSender = task.getResult();
                            RunGoogleDriveOpenFileIntentSender();
                        }
                    }
                });
    }
    private void RunGoogleDriveOpenFileIntentSender() {
        try {
            // The picker result comes back through onActivityResult just like
            // startActivityForResult; no fill-in intent, no flags and no options are passed.
            startIntentSenderForResult(
                    googleDriveOpenFileIntentSender, REQUEST_CODE_GOOGLE_DRIVE_OPEN_FILE, null, 0, 0, 0, null);
        } catch (IntentSender.SendIntentException e) {
            // A failed send is only logged, and Unity receives no callback.
            Log.w(TAG, e);
        }
    }

    /**
     * Used for the silent sign-in: on success it builds both Drive clients from the account and
     * reports "true"; on failure it reports "false" and leaves the clients unchanged.
     */
    private void HandleGoogleSignInAccountTask(Task<GoogleSignInAccount> signInAccountTask) {
        Log.i(TAG, "Update view with sign in account task");
        signInAccountTask.addOnSuccessListener(
                new OnSuccessListener<GoogleSignInAccount>() {
                    @Override
                    public void onSuccess(GoogleSignInAccount googleSignInAccount) {
                        Log.i(TAG, "Google Drive Sign in success");
                        googleDriveClient = Drive.getDriveClient(getApplicationContext(), googleSignInAccount);
                        googleDriveResourceClient = Drive.getDriveResourceClient(getApplicationContext(), googleSignInAccount);
                        UnityPlayer.UnitySendMessage(GOOGLE_DRIVE_GAME_OBJECT, ANDROID_CALL_USER_SIGNED_IN, "true");
                    }
                })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Log.w(TAG, "Google Drive Sign in failed: " + e.getMessage(), e);
                                UnityPlayer.UnitySendMessage(GOOGLE_DRIVE_GAME_OBJECT, ANDROID_CALL_USER_SIGNED_IN, "false");
                            }
                        });
    }

    /** Build a Google SignIn client. */
    private GoogleSignInClient buildGoogleSignInClient() {
        // Asks only for the Drive file scope on top of the default sign-in fields.
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(Drive.SCOPE_FILE)
                        .build();
        return GoogleSignIn.getClient(this, signInOptions);
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // Intents delivered to the running activity go through the same sorting as the launch
        // intent, replacing any pending promo code or content URI of the same kind.
        HandleIntent(newIntent);

        LogIntent("On Activity New Intent: ", newIntent);
    }

    //endregion

    //region Content Open

    private Uri receivedContentUri;
    /**
     * Set false whenever a new content URI arrives and true once OpenFileFromActivity copies it,
     * so Unity sees each received URI as pending until a copy succeeds.
     */
    private boolean isContentExportedToUnity;

    /**
     * Only ACTION_VIEW intents with data are sorted: a non-empty promocode value keeps the URI as
     * promoCodeUri, otherwise it becomes pending content. For example "...?promocode=ABC" is a
     * promo link, while a URI without that parameter is content. A VIEW intent with no data is
     * ignored, and every non-VIEW intent, including one with a null action, goes to the Firebase
     * check.
     */
    private void HandleIntent(Intent intent) {
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
            Uri receivedUri = intent.getData();
            if (receivedUri != null) {
                String promoCode = receivedUri.getQueryParameter(PROMOCODE_QUERY_PARAMETER);

                if (promoCode != null && !promoCode.isEmpty())
                    promoCodeUri = receivedUri;
                else {
                    receivedContentUri = receivedUri;
                    isContentExportedToUnity = false;
                }
            }
        }
        else
            TryReceiveFirebaseCloudMessagingIntent(intent);
    }

    // Forwards a Firebase Cloud Messaging intent to FirebaseMessagingService.
    private void TryReceiveFirebaseCloudMessagingIntent(Intent intent) {
        // The message is forwarded only when both a sender and a message ID are present.
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }

        String from = extras.getString(EXTRA_FROM);

        String messageId = extras.getString(EXTRA_GOOGLE_MESSAGE_ID);
        if (messageId == null) {
            // Fall back to the plain message ID extra.
            messageId = extras.getString(EXTRA_MESSAGE_ID);
        }

        // Invoke FirebaseMessagingService directly.
        if (from != null && messageId != null) {
            // An explicit intent to FirebaseMessagingService with the receive action, carrying all
            // original extras and data, lets the service process it as a delivered message.
            Intent firebaseIntent = new Intent(this, FirebaseMessagingService.class);
            firebaseIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
            firebaseIntent.putExtras(intent);
            firebaseIntent.setData(intent.getData());
            startService(firebaseIntent);
        }
    }

    // Content methods for Unity act more as getters, so they don't have to check for Null.

    public boolean IsOpenningContent() {
        // Pending only while a URI exists and has not yet been copied.
        return receivedContentUri != null && !isContentExportedToUnity;
    }

    public String GetOpeningContentName() {
        // Returns the whole URI string, not a file name, and an empty string when nothing is
        // pending.
        return IsOpenningContent() ? receivedContentUri.toString() : "";
    }

    /**
     * Copies the pending content stream to fileSavePath and returns true. It returns false when
     * nothing is pending or when any step throws; in that case the URI stays pending, so Unity can
     * try again.
     */
    public boolean OpenFileFromActivity(String fileSavePath) {
        if (!IsOpenningContent()) {
            Log.w(TAG, "Failed OpenFileFromActivity, nothing to open. Returning null.");
            return false;
        }

        try {
            InputStream inputStream = getContentResolver().openInputStream(receivedContentUri);
            File landingFile = new File(fileSavePath);
            landingFile.setWritable(true);
            OutputStream outputStream = new FileOutputStream(landingFile);
            byte[] buf = new byte[1024];
            int len;
            // The loop ends when read returns -1 at end of stream; each pass writes only the len
            // bytes actually read.
            while ((len = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, len);
            }
            outputStream.close();
            inputStream.close();

            // Marked only after both streams close, so a failure partway leaves the content
            // pending.
            isContentExportedToUnity = true;

            return true;
        } catch (Exception e) {
            Log.e(TAG, "Handled: " + e.toString());
            return false;
        }
    }

    //endregion

    //region Share to other app

    public void ShareFile(String fileName, String subject, String body, String htmlText) {
        File file = new File(fileName);
        Log.i(TAG, "Sharing file: " + file.getAbsolutePath());
        // The authority "<package>.fileprovider" must match a FileProvider the app declares, and
        // its paths must cover the file, otherwise getUriForFile throws IllegalArgumentException.
        Uri sharedFileUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        Log.i(TAG, "Share URI: " + sharedFileUri);

        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);

        sharingIntent.putExtra(Intent.EXTRA_STREAM, sharedFileUri);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, body);
        sharingIntent.putExtra(Intent.EXTRA_HTML_TEXT, htmlText);
        // The read grant lets the receiving app open the content URI without holding storage
        // permission.
        sharingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The generic application type lets any app that accepts application data offer to receive
        // the share.
        sharingIntent.setType("application/*");
        startActivity(sharingIntent);
    }

    /**
     * Opens the file in a viewer for the given MIME type, through the same FileProvider authority
     * as ShareFile, with a read grant and a new task.
     */
    public void ShareFileActionView(String fileName, String mimeType, String subject, String body, String htmlText) {
        File file = new File(fileName);
        Log.i(TAG, "Sharing file: " + file.getAbsolutePath());
        Uri sharedFileUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        Log.i(TAG, "View URI: " + sharedFileUri);

        Intent viewIntent = new Intent();
        viewIntent.setAction(Intent.ACTION_VIEW);
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        viewIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        viewIntent.putExtra(Intent.EXTRA_TEXT, body);
        viewIntent.putExtra(Intent.EXTRA_HTML_TEXT, htmlText);
        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // setDataAndType is needed because setData and setType each clear the other.
        viewIntent.setDataAndType(sharedFileUri, mimeType);

        startActivity(viewIntent);
    }

    //endregion

    private void LogIntent(String eventName, Intent receivedIntent)
    {
        // Any of type, action or data may be absent and is then logged as null.
        String mimeType = receivedIntent.getType();
        String action = receivedIntent.getAction();
        Uri uri = receivedIntent.getData();

        Log.i(TAG, eventName + " mime-type: <" + mimeType + "> action: <" + action + "> uri:<" + uri + ">");
    }

    //region Speech

    private void PromptSpeechInput(String promptMessage, String deviceNotSupportedMessage) {

        // Result fields are reset before launching, so polling sees an empty result in progress
        // until the recognizer returns.
        lastSpeechInput = "";
        isSpeachRequestCompleted = false;

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Recognition uses the device's default locale, such as "en-US".
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, promptMessage);

        try {
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException a) {
            // When no recognizer is installed, only the toast is shown and nothing is sent to
            // Unity.
            Toast.makeText(getApplicationContext(),
                    deviceNotSupportedMessage,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same as the two-argument overload, plus the silence length in milliseconds after which the
     * recognizer may treat the input as complete.
     */
    private void PromptSpeechInput(String promptMessage, String deviceNotSupportedMessage, int timeoutMillis) {

        lastSpeechInput = "";
        isSpeachRequestCompleted = false;

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL
                , RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
        );
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, promptMessage);
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, timeoutMillis);

        try {
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(getApplicationContext(),
                    deviceNotSupportedMessage,
                    Toast.LENGTH_SHORT).show();
        }
    }

    //endregion

    //region Photo

    private void RequestImageCapture(String photoDirectoryPath, String photoFileName) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A null result means no camera app is available; nothing is then launched and Unity gets
        // no callback.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                // createTempFile inserts random characters between prefix and suffix, so the final
                // name differs from photoFileName. The prefix must be at least three characters,
                // otherwise it throws IllegalArgumentException.
                photoFile = File.createTempFile(
                        photoFileName,  /* prefix */
                        ".jpg",         /* suffix */
                        new File(photoDirectoryPath)      /* directory */

                );
            } catch (IOException ex) {
                Log.i(TAG, ex.toString());
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoURI = FileProvider.getUriForFile(this,
                        getPackageName() + ".fileprovider",
                        photoFile);
                // The absolute path is stored because, when EXTRA_OUTPUT is used, the result
                // intent carries no path; onActivityResult reads this field instead.
                imageCapturePath = photoFile.getAbsolutePath();
                Log.i(TAG, "Make photo with path: " + imageCapturePath);
                // The camera writes the full-size image to this URI instead of returning a
                // thumbnail.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQ_IMAGE_CAPTURE);
            }
        }
    }

    /**
     * The result arrives under PICK_IMAGE_REQUEST, where the chosen image is decoded and written
     * as PNG to landingFilePath.
     */
    public void SelectImageFromGallery(String landingFilePath, String dialogTitle) {
        imageFromGallerySavePath = landingFilePath;
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, dialogTitle), PICK_IMAGE_REQUEST);
    }

    /**
     * Offers text documents; on success ProcessImportMindMapResult copies the chosen one byte for
     * byte to landingFilePath.
     */
    public void ImportMindMap(String landingFilePath, String dialogTitle) {
        importMindMapSavePath = landingFilePath;
        Intent intent = new Intent();
        intent.setType("text/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, dialogTitle), REQ_IMPORT_MIND_MAP);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass runs first so the Unity base activity still sees every result.
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "On Activity result requestCode: " + requestCode + " resultCode: " + resultCode + " data: " + (data == null ? "null" : data.toString()));

        switch (requestCode) {
            case REQ_CODE_SPEECH_INPUT:
            {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    ArrayList<String> result = data.getStringArrayListExtra(
                            RecognizerIntent.EXTRA_RESULTS
                    );
                    // The first entry is the recognizer's most likely transcription.
                    lastSpeechInput = result.get(0);
                } else
                    lastSpeechInput = "";

                // Set in both branches, so polling stops even after a cancel.
                isSpeachRequestCompleted = true;

                UnityPlayer.UnitySendMessage(SendMessageGameObjectName, SendVoiceInputResultMethod, lastSpeechInput);
                break;
            }
            case REQ_IMAGE_CAPTURE: {
                // On OK the camera has written to imageCapturePath; any other result sends Unity
                // an empty string.
                if (resultCode == Activity.RESULT_OK) {
                    // by this point we have the camera photo on disk
                    ProcessCapturedImageResult(imageCapturePath);
                } else {
                    UnityPlayer.UnitySendMessage(SendMessageGameObjectName, SendImageCaptureResultMethod, "");
                }
                break;
            }
            case PICK_IMAGE_REQUEST: {
                if (resultCode == Activity.RESULT_OK) {
                    ProcessImageRequestResult(data);
                } else {
                    UnityPlayer.UnitySendMessage(SendMessageGameObjectName, SendSelectImageFromGalleryResultMethod, "");
                }
                break;
            }
            case REQ_IMPORT_MIND_MAP:
            {
                if (resultCode == Activity.RESULT_OK) {
                    ProcessImportMindMapResult(data);
                } else {
                    UnityPlayer.UnitySendMessage(SendMessageGameObjectName, SendImportMimdMapResultMethod, "");
                }
                break;
            }
            case REQUEST_CODE_NATIVE_CAST: {
                // Any return from cast settings is reported as success.
                UnityPlayer.UnitySendMessage(SendMessageGameObjectName, StartNativeCastResultMethod, "true");
                break;
            }
            case REQUEST_CODE_PLAY_YOUTUBE_VIDEO:
            {
                // Only non-OK results are examined, and success sends nothing to Unity. A
                // user-recoverable error shows the library's dialog instead of a Unity message.
                if (resultCode != Activity.RESULT_OK) {
                    YouTubeInitializationResult errorReason =
                            YouTubeStandalonePlayer.getReturnedInitializationResult(data);
                    if (errorReason.isUserRecoverableError()) {
                        errorReason.getErrorDialog(this, 0).show();
                    } else {
                        UnityPlayer.UnitySendMessage(SendMessageGameObjectName, SendYouTubeErrorResultMethod, errorReason.toString());
                    }
                }
                break;
            }
            case REQUEST_CODE_GOOGLE_DRIVE_SIGN_IN:
                // On OK the clients are built from the last signed-in account, which the sign-in
                // activity has just stored.
                if (resultCode == RESULT_OK) {
                    Log.i(TAG, "Signed in successfully.");

                    googleDriveClient = Drive.getDriveClient(this, GoogleSignIn.getLastSignedInAccount(this));
                    googleDriveResourceClient = Drive.getDriveResourceClient(this, GoogleSignIn.getLastSignedInAccount(this));
                    UnityPlayer.UnitySendMessage(GOOGLE_DRIVE_GAME_OBJECT, ANDROID_CALL_USER_SIGNED_IN, "true");
                }
                else
                    UnityPlayer.UnitySendMessage(GOOGLE_DRIVE_GAME_OBJECT, ANDROID_CALL_USER_SIGNED_IN, "false");
                break;
            case REQUEST_CODE_GOOGLE_DRIVE_OPEN_FILE:
                if (resultCode == RESULT_OK && data != null) {
                    // The Drive picker returns the chosen file's DriveId under this extra key.
                    DriveId driveId = data.getParcelableExtra("response_drive_id");
                    DriveFile file = driveId.asDriveFile();
                    // The download continues asynchronously, and Unity is notified from the
                    // callback.
                    retrieveContents(file);
                }
                else
                    UnityPlayer.UnitySendMessage(GOOGLE_DRIVE_GAME_OBJECT, UNITY_CALLBACK_GOOGLE_DRIVE_OPEN_FILE, "");
                break;
        }
    }

    public void CancelOpenGoogleDriveFileRequest() {
        // A cancel is issued only once the openFile task has produced its token; while that task
        // is still pending, nothing is cancelled.
        if (openGoogleDriveFileTask != null && openGoogleDriveFileTask.isComplete() && !openGoogleDriveFileTask.isCanceled())
            googleDriveResourceClient.cancelOpenFileCallback(openGoogleDriveFileTask.getResult());
    }

    /**
     * Reads the contents of the given DriveFile.
     */
    private void retrieveContents(DriveFile file) {
        // Starts the asynchronous read-only download. Progress updates the public field,
        // onContents copies the stream to googleDriveFileSavePath and reports the path, and
        // onError reports an empty string.
        downloadGoogleDriveFileProgress = 0f;

        OpenFileCallback openFileCallback = new OpenFileCallback() {
            @Override
            public void onProgress(long bytesDownloaded, long bytesExpected) {
                // For example 300 of 1200 bytes gives 0.25.
                downloadGoogleDriveFileProgress = ((float) bytesDownloaded) / bytesExpected;
            }

            @Override
            public void onContents(@NonNull DriveContents driveContents) {
                downloadGoogleDriveFileProgress = 1f;

                try
                {
                    InputStream inputStream = driveContents.getInputStream();

                    // Landing path stored by OpenGoogleDriveFile when the picker was opened.
                    File landingFile = new File(googleDriveFileSavePath);
                    OutputStream outputStream = new FileOutputStream(landingFile);
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = inputStream.read(buf)) > 0) {
                        outputStream.write(buf, 0, len);
                    }
                    outputStream.close();
                    inputStream.close();

                    UnityPlayer.UnitySendMessage(GOOGLE_DRIVE_GAME_OBJECT, UNITY_CALLBACK_GOOGLE_DRIVE_OPEN_FILE, googleDriveFileSavePath);
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Handled: " + e.toString());

                    UnityPlayer.UnitySendMessage(GOOGLE_DRIVE_GAME_OBJECT, UNITY_CALLBACK_GOOGLE_DRIVE_OPEN_FILE, "");
                }

                // Runs after both success and failure because it follows the try/catch; it
                // releases the contents without committing changes.
                googleDriveResourceClient.discardContents(driveContents);
                // Clearing the task stops CancelOpenGoogleDriveFileRequest from acting on a
                // finished download.
                openGoogleDriveFileTask = null;
            }

            @Override
            public void onError(@NonNull Exception e) {
                openGoogleDriveFileTask = null;
                UnityPlayer.UnitySendMessage(GOOGLE_DRIVE_GAME_OBJECT, UNITY_CALLBACK_GOOGLE_DRIVE_OPEN_FILE, "");
            }
        };

        // The returned task yields the ListenerToken that CancelOpenGoogleDriveFileRequest passes
        // back to cancel.
        openGoogleDriveFileTask = googleDriveResourceClient.openFile(file, DriveFile.MODE_READ_ONLY , openFileCallback);
    }

    /**
     * Copies the chosen document to importMindMapSavePath and reports that path; any exception,
     * including null data, reports an empty string.
     */
    private void ProcessImportMindMapResult(Intent data) {
        try
        {
            Uri selectedFileUri = data.getData();
            InputStream inputStream = getContentResolver().openInputStream(selectedFileUri);
            File landingFile = new File(importMindMapSavePath);
            landingFile.setWritable(true);
            OutputStream outputStream = new FileOutputStream(landingFile);
            byte[] buf = new byte[1024];
            int len;
            while ((len = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, len);
            }
            outputStream.close();
            inputStream.close();

            UnityPlayer.UnitySendMessage(SendMessageGameObjectName, SendImportMimdMapResultMethod, importMindMapSavePath);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Handled: " + e.toString());

            UnityPlayer.UnitySendMessage(SendMessageGameObjectName, SendImportMimdMapResultMethod, "");
        }
    }

    /**
     * Decodes the picked image through MediaStore, then writes it as PNG to the stored landing
     * path; PNG is lossless, so the quality argument 100 has no effect.
     */
    private void ProcessImageRequestResult(Intent data) {
        try {
            Bitmap bitmap = null;
            if (data != null && data.getData() != null) {
                Uri imageUri = data.getData();
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);

                FileOutputStream out = new FileOutputStream(imageFromGallerySavePath);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();

                UnityPlayer.UnitySendMessage(SendMessageGameObjectName, SendSelectImageFromGalleryResultMethod, imageFromGallerySavePath);
            }
            else
            {
                UnityPlayer.UnitySendMessage(SendMessageGameObjectName, SendSelectImageFromGalleryResultMethod, "");
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            UnityPlayer.UnitySendMessage(SendMessageGameObjectName, SendSelectImageFromGalleryResultMethod, "");
        }
    }

    private void ProcessCapturedImageResult(String imageFilePath) {
        try {
            Bitmap capturedBitmap = BitmapFactory.decodeFile(imageFilePath);
            // Orientation has to be read from the original file before it is overwritten, since
            // the re-encoded bitmap carries no EXIF data.
            capturedBitmap = ModifyOrientation(capturedBitmap, imageFilePath);
            // Resave modified bitmap
            FileOutputStream out = new FileOutputStream(imageFilePath);
            capturedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();

            UnityPlayer.UnitySendMessage(SendMessageGameObjectName, SendImageCaptureResultMethod, imageFilePath);
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            UnityPlayer.UnitySendMessage(SendMessageGameObjectName, SendImageCaptureResultMethod, "");
        }
    }

    // Applies the EXIF orientation stored in the image file to the bitmap.
    public static Bitmap ModifyOrientation(Bitmap bitmap, String image_absolute_path) throws IOException {
        // A missing tag defaults to NORMAL. Normal, transpose and transverse all fall to the
        // default and return the input bitmap unchanged.
        ExifInterface ei = new ExifInterface(image_absolute_path);
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return Rotate(bitmap, 90);

            case ExifInterface.ORIENTATION_ROTATE_180:
                return Rotate(bitmap, 180);

            case ExifInterface.ORIENTATION_ROTATE_270:
                return Rotate(bitmap, 270);

            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                return Flip(bitmap, true, false);

            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return Flip(bitmap, false, true);

            default:
                return bitmap;
        }
    }

    /**
     * Returns a new bitmap with filtering; for 90 or 270 degrees the width and height swap, so
     * 4000x3000 becomes 3000x4000.
     */
    public static Bitmap Rotate(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap Flip(Bitmap bitmap, boolean horizontal, boolean vertical) {
        Matrix matrix = new Matrix();
        // A negative scale on an axis mirrors it; createBitmap shifts the result back into view,
        // so the output keeps the input size.
        matrix.preScale(horizontal ? -1 : 1, vertical ? -1 : 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    //region Image helpers
    public static int GetOrientation(Context context, Uri photoUri) {
        // Returns the MediaStore orientation in degrees, or -1 when the query returns no cursor or
        // not exactly one row.
        Cursor cursor = context.getContentResolver().query(photoUri,
                new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
        if (cursor == null || cursor.getCount() != 1) {
            // image is off media, or no orientation in media: unknown
            if (cursor != null)
                cursor.close();
            return -1;
        }
        cursor.moveToFirst();
        int orientation = cursor.getInt(0);
        cursor.close();
        return orientation;
    }

    /**
     * Decodes bounds first, swaps them for a 90 or 270 orientation, decodes with downsampling when
     * either side exceeds maxWidth, then rotates. For example 4000x3000 with orientation 90 and
     * maxWidth 1024 becomes 3000x4000; the ratios are 2.93 and 3.91, inSampleSize is 3, and the
     * decoder rounds this down to a power of two, 2.
     */
    public static Bitmap GetCorrectlyOrientedImage(Context context, Uri photoUri, int maxWidth) throws IOException {
        InputStream is = context.getContentResolver().openInputStream(photoUri);
        BitmapFactory.Options dbo = new BitmapFactory.Options();
        // A bounds-only decode returns no bitmap and only fills outWidth and outHeight, so the
        // stream has to be reopened for the real decode.
        dbo.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, dbo);
        is.close();

        int rotatedWidth, rotatedHeight;
        int orientation = GetOrientation(context, photoUri);

        if (orientation == 90 || orientation == 270) {
            Log.i(TAG, "Will be rotated");
            rotatedWidth = dbo.outHeight;
            rotatedHeight = dbo.outWidth;
        } else {
            rotatedWidth = dbo.outWidth;
            rotatedHeight = dbo.outHeight;
        }

        // A second stream is opened below because the bounds pass consumed the first.
        Bitmap srcBitmap;
        is = context.getContentResolver().openInputStream(photoUri);
        Log.i(TAG,  String.format("rotatedWidth=%s, rotatedHeight=%s, maxWidth=%s", rotatedWidth, rotatedHeight, maxWidth));
        if (rotatedWidth > maxWidth || rotatedHeight > maxWidth) {
            float widthRatio = (float) rotatedWidth / maxWidth;
            float heightRatio = (float) rotatedHeight / maxWidth;
            float maxRatio = Math.max(widthRatio, heightRatio);
            Log.i(TAG,  String.format("Shrinking. maxRatio=%s", maxRatio));
            // Create the bitmap from file
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Truncation makes the sample size too small rather than too large, so the result can
            // still exceed maxWidth; a ratio below 2 decodes at full size.
            options.inSampleSize = (int)maxRatio;
            srcBitmap = BitmapFactory.decodeStream(is, null, options);
        } else {
            Log.i(TAG,  String.format("No need for Shrinking. maxRatio=%s", 1));
            srcBitmap = BitmapFactory.decodeStream(is);
            Log.i(TAG, "Decoded bitmap successful");
        }
        is.close();

    /*
     * if the orientation is not 0 (or -1, which means we don't know), we
     * have to do a rotation.
     */
        if (orientation > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);

            // The rotation matrix yields a new bitmap whose sides swap for 90 or 270 degrees.
            srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(),
                    srcBitmap.getHeight(), matrix, true);
        }

        return srcBitmap;
    }

    //endregion

    //endregion

    public boolean IsSpeachRecognitionIsInProgress() {
        // True from a prompt until its result arrives, and also before any request has been made.
        return !isSpeachRequestCompleted;
    }

    public String GetSpeachResult() {
        return lastSpeechInput;
    }

    public void RateApp() {
        // The store app's details page is tried first; when no activity handles that scheme, the
        // same page opens in a browser.
        String appId = getPackageName();
        try {
            Intent rateIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appId));
            startActivity(rateIntent);
        } catch (ActivityNotFoundException e) {
            // if no store app can handle it, open URL in web browser
            Intent webIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + appId));
            startActivity(webIntent);
        }
    }

    public void SendFeedback(String to, String subject, String message, String sendFeedbackDialogTitle) {
        Intent email = new Intent(Intent.ACTION_SEND);
        // prompts email clients only
        email.setType("text/email");
        // EXTRA_EMAIL expects an array of addresses, so the single recipient is wrapped.
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_TEXT, message);
        // The chooser shows sendFeedbackDialogTitle and lists the apps that accept the intent's
        // type.
        startActivity(Intent.createChooser(email, sendFeedbackDialogTitle));
    }

    public void StartNativeCast() {
        try {
            // Opens the system cast settings. With FLAG_ACTIVITY_NEW_TASK set, Android delivers a
            // canceled result for this request right away, and the REQUEST_CODE_NATIVE_CAST case
            // reports "true" for it.
            Intent starterIntent = new Intent(Settings.ACTION_CAST_SETTINGS);
            starterIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityForResult(starterIntent, REQUEST_CODE_NATIVE_CAST);
        } catch (Exception e) {
            Log.i(TAG, "Failed to start native cast activity.");
            Log.d(TAG, e.toString());

            // Reached when launching throws, for instance ActivityNotFoundException on a device
            // without this settings screen.
            UnityPlayer.UnitySendMessage(SendMessageGameObjectName, StartNativeCastResultMethod, "false");
        }
    }

    public void OpenUrl(String url) {
        // Uri.parse does not validate the string; if no app handles it, startActivity throws
        // ActivityNotFoundException to the caller.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }
}
