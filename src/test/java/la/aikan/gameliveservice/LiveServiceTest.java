/*
 * Drives LiveService through Robolectric the way other apps would, by start intents. A started
 * recording is followed through the permission activity, the "projection" command it sends back,
 * one written frame and a stop that ends the muxer thread. Other cases check that a refused
 * permission starts nothing, that unknown or missing commands leave the recorder unset, and that
 * service creation changes the package file's mode.
 */
package la.aikan.gameliveservice;

import static android.media.MediaCodec.BUFFER_FLAG_KEY_FRAME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

@RunWith(RobolectricTestRunner.class)
public class LiveServiceTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application application = RuntimeEnvironment.getApplication();

    private ServiceController<LiveService> service = Robolectric.buildService(LiveService.class);

    private void command(Intent intent)
    {
        // startCommand only posts the command; idling the main looper then runs the handler so its
        // effects can be checked.
        service.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent start(File file)
    {
        // recordAudio is false so the recording has only the video track and needs no microphone
        // source.
        return new Intent().putExtra("command", "start").putExtra("fileName", file.getPath())
                .putExtra("width", 320).putExtra("height", 240).putExtra("density", 160)
                .putExtra("fps", 30).putExtra("bitrate", 1000000).putExtra("recordAudio", false);
    }

    /**
     * Opens MediaCaptureStartActivity as "start" does and answers its permission request.
     */
    private Activity permission(int resultCode, Intent data)
    {
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(MediaCaptureStartActivity.class.getName(), started.getComponent().getClassName());
        // setup runs onCreate, which asks for the capture permission with startActivityForResult.
        ActivityController<MediaCaptureStartActivity> activity = Robolectric.buildActivity(MediaCaptureStartActivity.class, started).setup();
        ShadowActivity shadow = shadowOf(activity.get());
        // Delivering the result runs onActivityResult, which may start LiveService with the
        // "projection" command and then finishes.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, resultCode, data);
        return activity.get();
    }

    @Test
    public void startRecordsAfterPermissionUntilStop() throws Exception
    {
        File file = folder.newFile();
        service.create();
        command(start(file));
        assertTrue(permission(Activity.RESULT_OK, Recording.permissionResult()).isFinishing());

        // Robolectric records startService instead of running it, so the recorded intent is
        // replayed here as a command.
        command(shadowOf(application).getNextStartedService());
        ScreenCapture capture = ReflectionHelpers.getField(service.get(), "screenCapture");
        ScreenRecorder recorder = ReflectionHelpers.getField(capture, "recorder");
        // true selects the callback path a projection recording uses.
        Recording.frame(recorder, true, "K1", BUFFER_FLAG_KEY_FRAME);
        // Waiting for the write keeps the stop from racing the muxer thread.
        Recording.await(file, "K1");
        Thread muxer = ReflectionHelpers.getField(Recording.muxerThread(recorder), "thread");
        command(new Intent().putExtra("command", "stop"));
        // The 5 s limit keeps a stuck thread from hanging the test; the state check below then
        // fails.
        muxer.join(5000);

        assertEquals(Thread.State.TERMINATED, muxer.getState());
        assertEquals("K1", Recording.content(file));
    }

    @Test
    public void refusedPermissionStartsNothing() throws Exception
    {
        service.create();
        command(start(folder.newFile()));

        assertTrue(permission(Activity.RESULT_CANCELED, null).isFinishing());
        // RESULT_CANCELED must not lead to a "projection" command.
        assertNull(shadowOf(application).getNextStartedService());
    }

    @Test
    public void commandsNamingNothingAreIgnored()
    {
        service.create();
        // The first intent has no extras at all and the second names an unknown command.
        command(new Intent());
        command(new Intent().putExtra("command", "record"));

        assertNull(shadowOf(application).getNextStartedActivity());
        // The recorder field stays null, so neither intent started a recording.
        assertNull(ReflectionHelpers.getField(ReflectionHelpers.getField(service.get(), "screenCapture"), "recorder"));
    }

    @Test
    public void createMakesThePackageFileReadableButNotWritableByOthers() throws Exception
    {
        File apk = new File(application.getPackageCodePath());
        // A known mode without execute bits first, so the change is visible.
        Files.setPosixFilePermissions(apk.toPath(), PosixFilePermissions.fromString("rw-r--r--"));
        // Running async tasks inline lets ChmodTask finish inside create.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        service.create();

        assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(apk.toPath())));
    }
}
