// Stand-in for Google Drive of Google Play services: opens a file by streaming its bytes in
// chunks posted to the main looper, calling onProgress(downloaded, expected) for each and then
// onContents with the bytes, or onError when the file can't be read. cancelOpenFileCallback stops
// a stream that is still running.
package com.google.android.gms.drive;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.drive.events.ListenerToken;
import com.google.android.gms.drive.events.OpenFileCallback;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

public class DriveResourceClient {
    static final int CHUNK_SIZE = 4096;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    DriveResourceClient() {
    }

    private static final class Download implements ListenerToken, Runnable {
        private final Handler handler;
        private final byte[] bytes;
        private final OpenFileCallback callback;
        private int downloaded;

        Download(Handler handler, byte[] bytes, OpenFileCallback callback) {
            this.handler = handler;
            this.bytes = bytes;
            this.callback = callback;
        }

        @Override
        public void run() {
            if (downloaded < bytes.length) {
                downloaded = Math.min(bytes.length, downloaded + CHUNK_SIZE);
                callback.onProgress(downloaded, bytes.length);
                handler.post(this);
            } else {
                callback.onContents(new DriveContents(Arrays.copyOf(bytes, bytes.length)));
            }
        }
    }

    /**
     * openMode is ignored here, and the file is always read whole, unlike Play services, which
     * opens the contents in the mode given.
     */
    public Task<ListenerToken> openFile(final DriveFile file, int openMode, final OpenFileCallback callback) {
        TaskCompletionSource<ListenerToken> source = new TaskCompletionSource<>();
        try {
            Download download = new Download(mainHandler, Files.readAllBytes(file.file.toPath()), callback);
            mainHandler.post(download);
            source.setResult(download);
        } catch (final IOException e) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(e);
                }
            });
            source.setResult(new ListenerToken() {
            });
        }
        return source.getTask();
    }

    public Task<Boolean> cancelOpenFileCallback(ListenerToken token) {
        TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        boolean running = token instanceof Download && mainHandler.hasCallbacks((Download) token);
        if (running) {
            mainHandler.removeCallbacks((Download) token);
        }
        source.setResult(running);
        return source.getTask();
    }

    public Task<Void> discardContents(DriveContents contents) {
        contents.discard();
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
