package la.aikan.gameliveservice;

import android.content.Intent;
import android.media.MediaCodec;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Test helpers: the system's permission result, the screen played into the video encoder, and
 * waits on the muxer thread's work.
 */
class Recording
{
    /**
     * What the system's screen-capture dialog returns on OK: an IMediaProjection token.
     */
    static Intent permissionResult()
    {
        Binder binder = new Binder();
        Object projection = Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> method.getName().equals("asBinder") ? binder
                        : method.getReturnType() == boolean.class ? Boolean.TRUE
                        : method.getReturnType() == int.class ? 0 : null);
        binder.attachInterface((IInterface) projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
        return new Intent().putExtras(extras);
    }

    static MuxerThread muxerThread(ScreenRecorder recorder)
    {
        return ReflectionHelpers.getField(recorder, "muxerThread");
    }

    static MuxerRecorder engine(ScreenRecorder recorder)
    {
        MuxerThreadHandler handler = ReflectionHelpers.getField(muxerThread(recorder), "handler");
        return handler.dispatcher;
    }

    /**
     * Queues one frame into the video encoder, as the screen's surface would, once the encoder
     * takes it: with a callback set (projection) the codec hands out input 0 again after each
     * frame, else (virtual display) it is dequeued.
     */
    static void frame(ScreenRecorder recorder, boolean async, String data, int flags) throws Exception
    {
        byte[] bytes = data.getBytes(StandardCharsets.US_ASCII);
        for (int tries = 0; ; tries++)
        {
            try
            {
                MediaCodec codec = engine(recorder).videoCodec.encoder;
                int index = async ? 0 : codec.dequeueInputBuffer(10000);
                if (index >= 0)
                {
                    ByteBuffer buffer = codec.getInputBuffer(index);
                    buffer.clear();
                    buffer.put(bytes);
                    codec.queueInputBuffer(index, 0, bytes.length, MuxerRecorder.currentTimeUs(), flags);
                    return;
                }
            }
            catch (IllegalStateException | NullPointerException e)
            {
                if (tries > 500) throw e;
            }
            if (tries > 500) throw new AssertionError("the encoder took no frame");
            Thread.sleep(10);
        }
    }

    static String content(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
    }

    /**
     * Waits until the file holds the text, so that the encoder's buffer is not reused before
     * the muxer thread wrote it.
     */
    static void await(File file, String text) throws Exception
    {
        for (int tries = 0; !content(file).contains(text); tries++)
        {
            if (tries > 500) throw new AssertionError("not written: " + text + " in " + content(file));
            Thread.sleep(10);
        }
    }

    /**
     * Stops the recording and waits until the muxer thread has completed the file and ended.
     */
    static void stop(ScreenRecorder recorder) throws Exception
    {
        Thread thread = ReflectionHelpers.getField(muxerThread(recorder), "thread");
        recorder.stop();
        thread.join(5000);
        if (thread.isAlive()) throw new AssertionError("the muxer thread still runs");
    }
}
