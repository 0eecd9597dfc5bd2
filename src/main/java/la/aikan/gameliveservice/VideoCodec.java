package la.aikan.gameliveservice;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.view.Surface;

import java.io.IOException;

/**
 * @note 视频AVMediaCodec编码器
 *
 * 视屏输出格式：
 *       String mime = "video/avc"，也就是 h.264
 *       int colorFormat = Surface，由关联 Surface 来使用图形贴图到帧缓冲
 *
 */
public class VideoCodec
{
    /**
     * Null after stop(); a VideoCodec is not restarted after that.
     */
    MediaCodec encoder = null;

    VideoConfig config = null;

    private Thread thread = null;
    Surface inputSurface = null;
    VirtualDisplay virtualDisplay = null;//a virtual display which will render screen content into a surface

    public VideoCodec(VideoConfig config)
    {
        this.config = config;
        encoder = createEncoder(this.config.width, this.config.height, null);
    }

    final MediaCodec getEncoder()
    {
        return encoder;
    }

    /**
     * create mediacodec
     * @return
     */
    protected MediaCodec createEncoder(int nWidth, int nHeight, MediaCodec.Callback callback)
    {
        MediaCodec videoMediaCodec = null;
        try
        {
            videoMediaCodec = MediaCodec.createEncoderByType("video/avc");
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }

        if(videoMediaCodec != null)
        {
            //配置编码格式
            MediaFormat encoderFormat = MediaFormat.createVideoFormat("video/avc", nWidth, nHeight);
            encoderFormat.setInteger("channel-count", 1);
            encoderFormat.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            encoderFormat.setInteger("bitrate",config.bitrate);
            encoderFormat.setInteger("frame-rate",config.frameRate);
            // One key frame per second. This also limits how long a resumed video track waits for
            // a key frame before writing again.
            encoderFormat.setInteger("i-frame-interval",1);
            // A callback takes effect only when it is set before configure.
            if(callback != null)
            {
                videoMediaCodec.setCallback(callback);
            }
            //配置编码器
            videoMediaCodec.configure(encoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        }

        return videoMediaCodec;
    }

    /**
     * Capture the content of the screen
     * Capabilities commonly referred to as screen recording.
     * @note 使用 VirtualDisplay 捕获屏幕数据
     * @param displayManager displayManager
     */
    public void startWithDisplay(String name,DisplayManager displayManager,Runnable runnable)
    {
        DebugLog.log(DebugLog.getTag(),"CustomVideoCodec.start");
        if (thread == null)
        {
            thread = new VideoCodecThread(this,displayManager,name,runnable);
            thread.start();
        }
    }

    /**
     * Capture the content of the screen
     * Capabilities commonly referred to as screen recording.
     * @note 使用 MediaProjection 捕获屏幕数据
     * @param mediaProjection invoke former step to get form
     * @param callback result backcall
     */
    public boolean start(String name,MediaProjection mediaProjection,MediaCodec.Callback callback)
    {
        DebugLog.log(DebugLog.getTag(),"CustomVideoCodec.start");

        if(callback != null)
        {
            // The encoder is made again, so that the callback is set before it is configured.
            encoder.release();
            encoder = createEncoder(config.width, config.height, callback);
            DebugLog.log(DebugLog.getTag(),"CustomVideoCodec m_videoMediaCodec.setCallback");
        }

        try
        {
            inputSurface = encoder.createInputSurface();
            DebugLog.log(DebugLog.getTag(),"CustomVideoCodec m_videoMediaCodec.createInputSurface");

            encoder.start();
            DebugLog.log(DebugLog.getTag(),"CustomVideoCodec m_videoMediaCodec.start");

            virtualDisplay = mediaProjection.createVirtualDisplay(
                    name, config.width, config.height, config.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    inputSurface, null, null);

            DebugLog.log(DebugLog.getTag(),"CustomVideoCodec.createVirtualDisplay");

            return  true;
        }

        catch (Exception ex)
        {
            DebugLog.error(CodecLogTag.class.getName(),"surface create failed or videoMediaCodec start failed "+ex.toString());
        }

        return false;
    }

    /**
     * Joins the capture thread first so surface and display creation have finished before anything
     * is released.
     */
    public void stop()
    {
        if(thread != null)
        {
            try
            {
                DebugLog.log(DebugLog.getTag(), "CustomVideoCodec.join begin");
                thread.join();
                DebugLog.log(DebugLog.getTag(),"CustomVideoCodec.join end");
            }
            catch (InterruptedException ex)
            {
                ex.printStackTrace();
            }
            finally
            {
                thread = null;
            }
        }

        try
        {
            // The encoder is stopped before the display and surface are released.
            encoder.stop();
        }
        catch (Exception ex)
        {
            DebugLog.error(CodecLogTag.class.getName(),"videoMediaCodec stop"+ex.toString());
        }
        finally
        {
            // Each release runs even when stop threw or the display was never made.
            encoder.release();
            encoder = null;

            if (virtualDisplay != null)
            {
                virtualDisplay.release();
                virtualDisplay = null;
            }

            if (inputSurface != null)
            {
                inputSurface.release();
                inputSurface = null;
            }
        }
    }

    public void onStarted()
    {

    }

    public void onStopped()
    {

    }
}
