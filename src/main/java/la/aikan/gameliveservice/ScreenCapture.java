package la.aikan.gameliveservice;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.util.DisplayMetrics;

import java.lang.ref.WeakReference;

/**
 * A helper class captures screen and contains operations for controlling recorder.
 */
public class ScreenCapture {
    /**
     * The flag indicates whether MediaProjection is applied to capture screen.
     */
    private static final boolean useProjection = VersionCheck.isProjectionSupported();

    /**
     * The name of file used for saving screen contents.
     */
    private String fileName;

    /**
     * The metrics for screen dimension.
     */
    private DisplayMetrics metrics = new DisplayMetrics();

    /**
     * The frame rate of media the screen to be recorded.
     */
    private int frameRate = 30;

    /**
     * The bit rate of media for the screen to be recorded.
     */
    private int bitRate = 3 * 1024 * 1024;

    /**
     * The flag indicates whether record audio.
     */
    private boolean withAudio = true;

    /**
     * The active recorder.
     */
    private ScreenRecorder recorder = null;

    /**
     * The media projection manager.
     */
    private MediaProjectionManager projectionManager = null;

    /**
     * The display manager.
     */
    private DisplayManager displayManager = null;

    /**
     * The context the capture runs.
     */
    private WeakReference<Context> contextRef = null;

    /**
     * Only the manager matching useProjection is fetched; the other stays null, so
     * createCaptureIntent returns null on the virtual display path and startMediaProjection relies
     * on the projection path.
     */
    public ScreenCapture(ContextWrapper contextWrapper) {
        if (useProjection) {
            projectionManager = (MediaProjectionManager) contextWrapper.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        } else {
            displayManager = (DisplayManager) contextWrapper.getSystemService(Context.DISPLAY_SERVICE);
        }
        // Only the application context is kept, and weakly, so this helper does not keep the
        // passed wrapper, such as an activity, alive.
        contextRef = new WeakReference<Context>(contextWrapper.getApplicationContext());
    }

    /**
     * Start a recording session to capture the screen.
     *
     * @param context      Used to start the capture activity when MediaProjection is applied
     *                     to record the screen.
     * @param fileName     The file name used for saving recorded media data.
     * @param width        The width pixels of screen to record.
     * @param height       The height pixels of screen to record.
     * @param density      The density of screen to record.
     * @param fps          The frame per second of media to record.
     * @param bitrate      The bit rate of media data bit stream.
     * @param recordAudio  Whether record audio.
     */
    public void start(Context context, String fileName, int width, int height, int density,
                      int fps, int bitrate, boolean recordAudio) {
        // The settings are stored rather than used at once because on the projection path the
        // recorder is built later, in startMediaProjection, after the permission activity returns.
        this.fileName = fileName;
        metrics.widthPixels = width;
        metrics.heightPixels = height;
        metrics.densityDpi = density;
        withAudio = recordAudio;
        frameRate = fps;
        bitRate = bitrate;

        if (useProjection) {
            // The activity requests the projection permission and then starts the capture.
            Intent startIntent = new Intent();
            // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity, such as a service,
            // start the activity; without it startActivity throws.
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startIntent.setClass(context, MediaCaptureStartActivity.class);
            context.startActivity(startIntent);
        } else {
            startVirtualDisplay();
        }
    }

    /**
     * Start capture via virtual display.
     */
    public boolean startVirtualDisplay() {
        // This replaces any existing recorder without stopping it, so callers should stop the
        // previous session first.
        recorder = new ScreenRecorder(metrics, fileName, frameRate, bitRate, withAudio, contextRef.get());
        recorder.startWithDisplay(displayManager);
        return (recorder != null);
    }

    /**
     * Start capture via media projection.
     *
     * @param resultCode  The result code.
     * @param data        The intent from which the data can be retrieved.
     */
    public boolean startMediaProjection(int resultCode, Intent data) {
        // resultCode and data are expected to be the result of the activity started from
        // createCaptureIntent.
        MediaProjection projection =
                projectionManager.getMediaProjection(resultCode, data);

        recorder = new ScreenRecorder(metrics, fileName, frameRate,
                bitRate, withAudio, contextRef.get());
        recorder.startWithProjection(projection);
        return (recorder != null);
    }

    /**
     * Stop capture and release recorder.
     */
    public void stop() {
        // Clearing the field makes repeated stop or release calls no-ops, and later pause or
        // resume calls do nothing.
        if (recorder != null) {
            recorder.stop();
            recorder = null;
        }
    }

    /**
     * Release the recorder object.
     */
    public void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Pause capture.
     */
    public void pause() {
        if (recorder != null) recorder.pause();
    }

    /**
     * Resume capture.
     */
    public void resume() {
        if (recorder != null) recorder.resume();
    }

    /**
     * Returns null when MediaProjection is not used, since projectionManager was never set.
     */
    public Intent createCaptureIntent() {
        Intent intent = null;

        if (projectionManager != null) {
            intent = projectionManager.createScreenCaptureIntent();
        }
        return intent;
    }
}
