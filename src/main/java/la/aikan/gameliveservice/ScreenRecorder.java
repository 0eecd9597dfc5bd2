/*
 * Entry point for screen recording. The constructor builds video settings from display metrics and
 * starts a MuxerThread, and each control method posts the matching message to it. The class also
 * keeps the MediaProjection it was given, so stop and release can end the projection themselves.
 */
package la.aikan.gameliveservice;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;

/**
 * @note Screen recording
 */
public class ScreenRecorder
{
    //主混合线程
    private MuxerThread muxerThread = null;

    //投影实例
    private MediaProjection mediaProjection = null;

    //捕获实例
    private DisplayManager displayManager = null;

    /**
     * 录像器
     * @param metrics   视屏规格
     * @param output    录像输出文件路径(包含文件名)
     * @param audioEnabled 是否录制声音 真:开启 假:关闭
     */
    public ScreenRecorder(DisplayMetrics metrics, String output, int fps, int bitrate,boolean audioEnabled,Context context)
    {
        // Width, height and density come from the given metrics, so the capture size follows
        // whatever metrics the caller passes.
        VideoConfig     recordConfig    = new VideoConfig(metrics.widthPixels,metrics.heightPixels,metrics.densityDpi,fps,bitrate);
        SinkConfig     recordSinkConfig = new SinkConfig();
        muxerThread = new MuxerThread(output,recordConfig,recordSinkConfig,audioEnabled,context);
    }

    /**
     * 终止录制，整个流程结束
     */
    public void stop()
    {
        muxerThread.stop();
        // The projection is stopped on the caller's thread right after the stop message is queued.
        // That message may still be waiting to run on the muxer thread.
        if(mediaProjection != null)
        {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    public void startWithDisplay(DisplayManager display)
    {
        displayManager = display;
        muxerThread.setDisplay(display);
    }

    public void startWithProjection(MediaProjection projection)
    {
        mediaProjection = projection;
        muxerThread.setMediaProjection(projection);
    }

    /**
     * 释放资源，整个流程结束
     */
    public void release()
    {
        muxerThread.release();
        // Like stop, this queues a message (code 6) and ends the projection. If stop already ran,
        // the projection is null here and only the message is sent.
        if(mediaProjection != null)
        {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    /**
     * 暂停录制
     */
    public void pause()
    {
        muxerThread.pause();
    }

    /**
     * 恢复录制
     */
    public void resume()
    {
        muxerThread.resume();
    }
};
