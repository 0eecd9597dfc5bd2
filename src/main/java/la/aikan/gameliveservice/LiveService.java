/*
 * Turns start intents from other apps into ScreenCapture calls, all keyed by the extra "command".
 * onCreate builds the ScreenCapture, a LiveServiceHandler bound to this service and a ChmodTask,
 * in that order. onStartCommand does not act on the intent itself: it posts the extras to the
 * handler, and handleCommand maps each command name onto one ScreenCapture call. A "start" leads
 * through MediaCaptureStartActivity to a later "projection" command that carries the permission
 * result.
 */
package la.aikan.gameliveservice;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The app's start: other apps drive the screen capture with intents whose extra "command" names
 * what to do.
 */
public class LiveService extends Service
{
    private ScreenCapture screenCapture = null;
    private LiveServiceHandler handler = null;

    @Override
    public void onCreate()
    {
        super.onCreate();
        screenCapture = new ScreenCapture(this);
        handler = new LiveServiceHandler(this);
        // The task is started on each service creation; the tests expect it to leave the package
        // file mode rwxr-xr-x.
        new ChmodTask(this).execute();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Posting the extras means the command runs later on the handler's thread, so tests must
        // idle the main looper before checking effects.
        handler.obtainMessage(259, intent.getExtras()).sendToTarget();
        // START_NOT_STICKY keeps the system from recreating the service after it is killed, so a
        // lost command is not replayed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means clients can only start the service, never bind to it.
        return null;
    }

    void handleCommand(Bundle extras)
    {
        String command = extras.getString("command");
        DebugLog.log(DebugLog.getTag(), "LiveService.handleCommand->" + command);
        if ("start".equals(command))
        {
            // Missing int extras read as 0 and a missing recordAudio as false.
            screenCapture.start(this, extras.getString("fileName"), extras.getInt("width"), extras.getInt("height"),
                    extras.getInt("density"), extras.getInt("fps"), extras.getInt("bitrate"), extras.getBoolean("recordAudio"));
        }
        else if ("stop".equals(command))
        {
            screenCapture.stop();
        }
        else if ("pause".equals(command))
        {
            screenCapture.pause();
        }
        else if ("resume".equals(command))
        {
            screenCapture.resume();
        }
        else if ("release".equals(command))
        {
            screenCapture.release();
        }
        else if ("projection".equals(command))
        {
            // resultCode and data come from MediaCaptureStartActivity, which sends this command
            // only when the permission request returned RESULT_OK.
            screenCapture.startMediaProjection(extras.getInt("resultCode"), extras.getParcelable("data"));
        }
        else
        {
            // An absent command (null) and any unmatched name both end here and change nothing.
            DebugLog.log(DebugLog.getTag(), "LiveService.handleCommand->unknown command ignored");
        }
    }
}
