/*
 * Runs ScreenRecorder and TrackMuxer under Robolectric, feeding short ASCII strings as encoded
 * frames and reading the output file back as text. The tests cover both video paths, codec-config
 * and pre-key-frame buffers being left out, audio interleaving, pausing, the record-time
 * broadcast, and TrackMuxer caching until all tracks are added. Each frame is awaited in the file
 * before the next is fed so the encoder's buffer is not reused too early.
 */
package la.aikan.gameliveservice;

import static android.media.MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
import static android.media.MediaCodec.BUFFER_FLAG_KEY_FRAME;
import static la.aikan.gameliveservice.Recording.await;
import static la.aikan.gameliveservice.Recording.content;
import static la.aikan.gameliveservice.Recording.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.util.DisplayMetrics;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecorderTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application context = RuntimeEnvironment.getApplication();

    @After
    public void clearAudio()
    {
        // The audio source is static in the shadow, so clearing it keeps one test's fake
        // microphone from feeding the next test.
        ShadowAudioRecord.clearSource();
    }

    private ScreenRecorder recorder(File file, boolean audio)
    {
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.widthPixels = 320;
        metrics.heightPixels = 240;
        metrics.densityDpi = 160;
        // 320x240 at 160 dpi, 30 fps and 1,000,000 bit/s; the last flag decides whether an audio
        // track is recorded.
        return new ScreenRecorder(metrics, file.getPath(), 30, 1000000, audio, context);
    }

    private MediaProjection projection()
    {
        MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The faked permission result lets the manager build a projection without a system dialog.
        return manager.getMediaProjection(Activity.RESULT_OK, Recording.permissionResult());
    }

    @Test
    public void projectionRecordingWritesFramesUntilStopped() throws Exception
    {
        File file = folder.newFile();
        ScreenRecorder recorder = recorder(file, false);
        recorder.startWithProjection(projection());

        // The codec-config buffer is left out, and the codec gets it back for the next frame.
        frame(recorder, true, "C0", BUFFER_FLAG_CODEC_CONFIG);
        frame(recorder, true, "K1", BUFFER_FLAG_KEY_FRAME);
        await(file, "K1");
        frame(recorder, true, "F2", 0);
        await(file, "F2");
        Recording.stop(recorder);

        // Only K1 and F2 reach the file; C0 is never written.
        assertEquals("K1F2", content(file));
    }

    @Test
    public void displayRecordingStartsAtKeyFrame() throws Exception
    {
        File file = folder.newFile();
        ScreenRecorder recorder = recorder(file, false);
        // The display path has no codec callback, so frames are dequeued (async false).
        recorder.startWithDisplay((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE));

        // As many codec-config buffers as the codec has: each must come back to it.
        for (int i = 0; i < 10; i++)
        {
            frame(recorder, false, "C" + i, BUFFER_FLAG_CODEC_CONFIG);
        }
        // F0 comes before any key frame and is left out, so the file starts at K1.
        frame(recorder, false, "F0", 0);
        frame(recorder, false, "K1", BUFFER_FLAG_KEY_FRAME);
        await(file, "K1");
        frame(recorder, false, "F2", 0);
        await(file, "F2");
        Recording.stop(recorder);

        assertEquals("K1F2", content(file));
    }

    @Test
    public void audioIsRecordedAfterTheFirstVideoFrame() throws Exception
    {
        // Each read sleeps 20 ms, then writes "au" and reports 2 bytes, so audio samples arrive at
        // a steady pace.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
        {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean isBlocking)
            {
                try
                {
                    Thread.sleep(20);
                }
                catch (InterruptedException e)
                {
                    return 0;
                }
                buffer.put("au".getBytes(StandardCharsets.US_ASCII));
                return 2;
            }
        });
        File file = folder.newFile();
        ScreenRecorder recorder = recorder(file, true);
        recorder.startWithProjection(projection());
        // Video that comes before the audio track is cached until the next video frame.
        for (int tries = 0; !Recording.engine(recorder).muxerStarted; tries++)
        {
            assertTrue(tries < 500);
            Thread.sleep(10);
        }

        frame(recorder, true, "K1", BUFFER_FLAG_KEY_FRAME);
        // K1au shows the first audio sample written right after the first video frame.
        await(file, "K1au");
        frame(recorder, true, "F2", 0);
        await(file, "F2au");
        Recording.stop(recorder);

        String written = content(file);
        assertTrue(written, written.startsWith("K1au"));
        // Removing every "au" leaves K1F2, so audio never disturbed the order of the video frames.
        assertEquals("K1F2", written.replace("au", ""));
    }

    @Test
    public void pausedFramesAreLeftOutAndVideoResumesAtKeyFrame() throws Exception
    {
        File file = folder.newFile();
        ScreenRecorder recorder = recorder(file, false);
        recorder.startWithProjection(projection());
        frame(recorder, true, "K1", BUFFER_FLAG_KEY_FRAME);
        await(file, "K1");

        recorder.pause();
        // P2 is dropped even though it is a key frame, because it comes while paused.
        frame(recorder, true, "P2", BUFFER_FLAG_KEY_FRAME);
        recorder.resume();
        // F3 follows resume but is not a key frame, so video waits for K4; the file ends up K1K4.
        frame(recorder, true, "F3", 0);
        frame(recorder, true, "K4", BUFFER_FLAG_KEY_FRAME);
        await(file, "K4");
        Recording.stop(recorder);

        assertEquals("K1K4", content(file));
    }

    @Test
    public void recordTimeIsBroadcastEachSecond() throws Exception
    {
        File file = folder.newFile();
        ScreenRecorder recorder = recorder(file, false);
        recorder.startWithProjection(projection());
        // Taken before the first frame, so elapsed below is an upper bound on any reported record
        // time.
        long started = MuxerRecorder.currentTimeUs();
        frame(recorder, true, "K1", BUFFER_FLAG_KEY_FRAME);
        await(file, "K1");
        // Sleeping 1.1 s makes F2 at least a second after K1, enough for exactly one broadcast.
        Thread.sleep(1100);
        frame(recorder, true, "F2", 0);
        await(file, "F2");
        long elapsed = MuxerRecorder.currentTimeUs() - started;
        Recording.stop(recorder);

        List<Intent> broadcasts = shadowOf(context).getBroadcastIntents();
        assertEquals(1, broadcasts.size());
        assertEquals("la.aikan.gameliveservice.action.SERVICE_RECORDTIME", broadcasts.get(0).getAction());
        long recordTime = broadcasts.get(0).getLongExtra("recordtime", -1);
        // For example a broadcast of 1,150,000 µs passes when elapsed is 1,300,000; anything under
        // 1,100,000 or above elapsed fails.
        assertTrue(recordTime + " of " + elapsed, recordTime >= 1100000 && recordTime <= elapsed);
    }

    private static MediaCodec.BufferInfo info(long timeUs, int size)
    {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Offset 0, the given size and time, and no flags.
        info.set(0, size, timeUs, 0);
        return info;
    }

    private static void write(TrackMuxer muxer, UUID track, String data, long timeUs)
    {
        muxer.writeSampleData(track, ByteBuffer.wrap(data.getBytes(StandardCharsets.US_ASCII)), info(timeUs, data.length()));
    }

    /**
     * Uses a TrackMuxer directly, with no recorder threads, so each write happens on the test
     * thread.
     */
    @Test
    public void trackMuxerCachesUntilStartAndDropsWhatPrecedesVideo() throws Exception
    {
        File file = folder.newFile();
        // Audio enabled means the muxer waits for two tracks before it starts.
        MuxerRecorder engine = new MuxerRecorder(file.getPath(), new VideoConfig(320, 240, 160, 30, 1000000), new SinkConfig(), true, context);
        TrackMuxer muxer = new TrackMuxer(engine);
        UUID video = UUID.randomUUID();
        UUID audio = UUID.randomUUID();

        muxer.addTrack(video, MediaFormat.createVideoFormat("video/avc", 320, 240));
        write(muxer, video, "v1", 10);
        write(muxer, video, "v2", 20);
        // With only one of two tracks added, nothing is written yet and v1 and v2 are held back.
        assertEquals("", content(file));

        muxer.addTrack(audio, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1));
        // Adding the second track starts the muxer.
        assertTrue(engine.muxerStarted);
        write(muxer, audio, "a1", 5);
        write(muxer, video, "v3", 30);
        write(muxer, audio, "a2", 35);

        // a1 at 5 µs precedes the first video sample at 10 µs and is left out; the held v1 and v2
        // are written ahead of v3, then a2 at 35 µs.
        assertEquals("v1v2v3a2", content(file));
    }
}
