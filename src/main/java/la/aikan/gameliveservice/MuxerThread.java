/*
 * Runs a looper thread that owns recording. The constructor starts the thread and blocks until
 * that thread has built its handler. After that, each public method posts a coded message, which
 * MuxerMessageDispatcher handles on the thread. The handler field is written by the new thread and
 * read by the caller after a synchronized wait on this object.
 */
package la.aikan.gameliveservice;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 混合线程
 *
 */
public class MuxerThread implements Runnable
{
    private Thread thread = null;//线程
    /**
     * Created on the muxer thread in initHandler; null until then.
     */
    private Handler handler = null;

    private String outputPath = null;
    private VideoConfig config = null;
    private SinkConfig sinkConfig = null;
    private boolean audioEnabled = false;

    /**
     * A weak reference, so this object does not keep the context alive. The dispatcher gets
     * whatever the reference holds when the thread starts, which may be null.
     */
    private WeakReference<Context> contextRef = null;

    public MuxerThread(String outputPath, VideoConfig config, SinkConfig sinkConfig, boolean audioEnabled,Context context)
    {
        this.outputPath = outputPath;
        this.config = config;
        this.sinkConfig = sinkConfig;
        this.audioEnabled = audioEnabled;
        contextRef = new WeakReference<Context>(context);

        DebugLog.log(DebugLog.getTag(),"CustomMediaMuxerThread m_thread.start");
        thread = new Thread(this);
        thread.start();

        // Blocks the constructing thread so the public senders find a handler. They must not be
        // called before construction returns.
        waitForThreadCreate();
    }

    // 等待线程创建好Handler，最多5秒
    private void waitForThreadCreate()
    {
        try
        {
            synchronized (this)
            {
                // Waits until the handler exists, for at most 5 s in all, so that a signal that came
                // first or a spurious wakeup neither stalls the caller nor returns it too early.
                long deadline = System.currentTimeMillis() + 5 * 1000;
                while (handler == null && System.currentTimeMillis() < deadline)
                {
                    // At least 1 ms, so a remaining time that rounds down to 0 never becomes
                    // wait(0), which would wait with no limit.
                    wait(Math.max(1, deadline - System.currentTimeMillis()));
                }
            }

        }catch (InterruptedException ex)
        {
            ex.printStackTrace();
        }

        DebugLog.log(DebugLog.getTag(),"CustomMediaMuxerThread.waitForThreadCreate");
    }

    private void onThreadCreate()
    {
        synchronized (this)
        {
            // Uses the same lock as the waiter. run sets the handler before this call, so the
            // waiter's loop sees it as non-null.
            notify();
        }

        DebugLog.log(DebugLog.getTag(),"CustomMediaMuxerThread.OnThreadCreate");
    }

    public void stop()
    {
        // Each sender queues a new Message. Messages run in order on the muxer thread, so a stop
        // queued after a pause is handled after that pause.
        Message message = new Message();
        message.what = 3;
        handler.sendMessage(message);
    }

    public void release()
    {
        Message message = new Message();
        message.what = 6;
        handler.sendMessage(message);
    }

    public void pause()
    {
        Message message = new Message();
        message.what = 4;
        handler.sendMessage(message);
    }

    public void resume()
    {
        Message message = new Message();
        message.what = 5;
        handler.sendMessage(message);
    }

    public void setDisplay(DisplayManager display)
    {
        Message message = new Message();
        message.what = 2;
        message.obj = display;
        handler.sendMessage(message);
    }

    public void setMediaProjection(MediaProjection mediaProjection)
    {
        Message message = new Message();
        message.what = 1;
        message.obj = mediaProjection;
        handler.sendMessage(message);
    }

    protected void initHandler()
    {
        // Runs on the muxer thread, so both objects are created there, and the handler binds to
        // the looper prepared just before.
        MuxerMessageDispatcher dispatcher = new MuxerMessageDispatcher(this,outputPath,config,sinkConfig,audioEnabled,contextRef.get());
        handler = new MuxerThreadHandler(this,dispatcher);
    }

    @Override
    public void run()
    {
       DebugLog.log(DebugLog.getTag(),"CustomMediaMuxerThread.run begin");

        // Must come before initHandler, because a Handler built without a Looper argument takes
        // the current thread's looper.
        Looper.prepare();

        initHandler();

        onThreadCreate();

        // Blocks here processing messages until the looper is quit; only then does the end log
        // run.
        Looper.loop();

        DebugLog.log(DebugLog.getTag(),"CustomMediaMuxerThread.run end");
    }
};
