/*
 * Records the screen, and optionally the microphone, into one MPEG-4 file. The constructor opens
 * the MediaMuxer and a TrackMuxer whose handler receives every encoder's output. A start method
 * then sets up the video encoder, either with a codec callback (projection) or with a polling
 * thread once the virtual display is ready, and startAudio adds an AAC encoder fed by a microphone
 * thread. stopped and paused are shared with those threads; stop joins them, releases the codecs
 * and the muxer, then quits the calling thread's looper.
 */
package la.aikan.gameliveservice;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The recording engine. It is built and driven on the muxer thread: the encoders' output reaches
 * the TrackMuxer there, which writes it into the MPEG-4 file.
 */
class MuxerRecorder
{
    /**
     * Set once by stop and never cleared; the audio feed loop polls it to end.
     */
    final AtomicBoolean stopped = new AtomicBoolean(false);
    final AtomicBoolean paused = new AtomicBoolean(false);

    MediaMuxer mediaMuxer = null;
    /**
     * How many tracks the file gets: 2 with audio, 1 without.
     */
    int trackCount = 1;
    boolean muxerStarted = false;
    WeakReference<Context> contextRef = null;

    private final VideoConfig config;
    private final boolean audioEnabled;
    private final Handler trackHandler;

    VideoCodec videoCodec = null;
    private MediaCodec audioEncoder = null;
    private AudioRecord audioRecord = null;

    /**
     * The polling and feeding threads, joined by stop().
     */
    private final List<Thread> threads = new CopyOnWriteArrayList<Thread>();

    public MuxerRecorder(String output, VideoConfig config, SinkConfig sinkConfig, boolean audioEnabled, Context context)
    {
        try
        {
            // The muxer writes straight to the output path; a failure to open it surfaces as an
            // unchecked exception from the constructor.
            mediaMuxer = new MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        this.config = config;
        this.audioEnabled = audioEnabled;
        contextRef = new WeakReference<Context>(context);
        trackCount = audioEnabled ? 2 : 1;

        // Both encoders' output is posted to this one handler, so all writes to the muxer happen
        // on its thread.
        trackHandler = new TrackMuxer(this).getHandler();
    }

    /**
     * The encoders' clock.
     */
    static long currentTimeUs()
    {
        // nanoTime is monotonic, unlike wall time; for example 2,500,000,000 ns gives 2,500,000
        // µs, the unit MediaCodec timestamps use.
        return System.nanoTime() / 1000;
    }

    static boolean isVideo(MediaFormat format)
    {
        // For example "video/avc" gives true and "audio/mp4a-latm" false.
        return format.getString(MediaFormat.KEY_MIME).startsWith("video/");
    }

    public void startWithProjection(MediaProjection projection, String name)
    {
        projection.registerCallback(new MediaProjection.Callback()
        {
            @Override
            public void onStop()
            {
                // When the projection ends, the recording is ended the same way as an explicit
                // stop.
                stop();
            }
        }, null);

        videoCodec = new VideoCodec(config);
        videoCodec.start(name, projection, new MediaCodecCallbackAdapter(this, trackHandler));
        startAudio();
    }

    public void startWithDisplay(DisplayManager display, String name)
    {
        videoCodec = new VideoCodec(config);
        // The encoder is captured here so the runnable below polls exactly this instance.
        final MediaCodec encoder = videoCodec.getEncoder();
        videoCodec.startWithDisplay(name, display, new Runnable()
        {
            @Override
            public void run()
            {
                // The output thread starts only when the display is ready; if stop already ran, it
                // sees stopped and ends.
                startThread(new CodecOutputThread(MuxerRecorder.this, encoder, trackHandler));
            }
        });
        startAudio();
    }

    /**
     * Records the microphone into an AAC encoder, the second track.
     */
    private void startAudio()
    {
        if (!audioEnabled)
        {
            return;
        }

        // Sized to the platform minimum for 44.1 kHz mono 16-bit PCM.
        int bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
        try
        {
            audioEncoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        // The encoder must be configured and started before input is queued, and recording starts
        // last so no samples are read before the encoder can take them.
        audioEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        audioEncoder.start();
        audioRecord.startRecording();

        startThread(new Runnable()
        {
            @Override
            public void run()
            {
                while (!stopped.get())
                {
                    // A 10 ms timeout lets the loop recheck stopped at least that often when no
                    // input buffer is free.
                    int index = audioEncoder.dequeueInputBuffer(10000);
                    if (index >= 0)
                    {
                        ByteBuffer buffer = audioEncoder.getInputBuffers()[index];
                        int size = audioRecord.read(buffer, buffer.remaining());
                        // read returns a negative code on error; max with 0 queues an empty buffer
                        // instead of a negative size. The timestamp is taken when the data is
                        // queued.
                        audioEncoder.queueInputBuffer(index, 0, Math.max(size, 0), currentTimeUs(), 0);
                    }
                }
            }
        });
        startThread(new CodecOutputThread(this, audioEncoder, trackHandler));
    }

    private void startThread(Runnable runnable)
    {
        Thread thread = new Thread(runnable);
        // The thread is listed before it starts, so a stop that follows always joins it.
        threads.add(thread);
        thread.start();
    }

    public void pause()
    {
        paused.set(true);
    }

    public void resume()
    {
        paused.set(false);
    }

    /**
     * Ends the recording and completes the file, then quits the muxer thread. A thread that
     * onReady starts after this sees stopped and ends at once.
     */
    public void stop()
    {
        // getAndSet lets only the first call tear down; any later call returns at once.
        if (stopped.getAndSet(true))
        {
            return;
        }

        try
        {
            for (Thread thread : threads)
            {
                // Joining first ensures no feeding or polling thread still touches a codec when it
                // is stopped and released below.
                thread.join();
            }
        }
        catch (InterruptedException ex)
        {
            ex.printStackTrace();
        }

        if (videoCodec != null)
        {
            videoCodec.stop();
        }
        if (audioEncoder != null)
        {
            // The AudioRecord is stopped before the encoder it feeds, and both are released only
            // after the feed thread has ended.
            audioRecord.stop();
            audioRecord.release();
            audioEncoder.stop();
            audioEncoder.release();
        }

        // Stops the muxer first when it started.
        mediaMuxer.release();
        // This quits the looper of whichever thread calls stop; on the muxer thread that ends the
        // thread, which the tests wait for.
        Looper.myLooper().quit();
    }

    public void release()
    {
        stop();
    }
}
