/*
 * Starts capture on its own thread for VideoCodec.startWithDisplay. It creates the encoder's input
 * surface, starts the encoder, renders a public virtual display into that surface, and then runs
 * the onReady callback. It writes inputSurface and virtualDisplay straight into the VideoCodec,
 * whose stop later joins this thread and releases them.
 */
package la.aikan.gameliveservice;

import android.hardware.display.DisplayManager;

class VideoCodecThread extends Thread
{
    final VideoCodec videoCodec;
    final DisplayManager displayManager;
    final String displayName;
    final Runnable onReady;

    VideoCodecThread(VideoCodec videoCodec,DisplayManager displayManager,String displayName,Runnable onReady)
    {
        this.videoCodec = videoCodec;
        this.displayManager = displayManager;
        this.displayName = displayName;
        this.onReady = onReady;
    }

    @Override
    public void run()
    {
        super.run();

        DebugLog.log(DebugLog.getTag(),"CustomVideoCodec thread run begin");

        // The encoder was configured when the VideoCodec was made, as createInputSurface requires.
        // This call and start sit outside the try, so a failure in either ends the thread uncaught
        // and onReady never runs.
        videoCodec.inputSurface = videoCodec.encoder.createInputSurface();
        DebugLog.log(DebugLog.getTag(),"CustomVideoCodec m_videoMediaCodec.createInputSurface");

        videoCodec.encoder.start();
        DebugLog.log(DebugLog.getTag(),"CustomVideoCodec m_videoMediaCodec.start");

        try
        {
            videoCodec.virtualDisplay = displayManager.createVirtualDisplay(
                    displayName, videoCodec.config.width, videoCodec.config.height, videoCodec.config.densityDpi,
                    videoCodec.inputSurface, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC);

            DebugLog.log(DebugLog.getTag(),"CustomVideoCodec.createVirtualDisplay");

            Thread.sleep(50);

            // onReady runs on this capture thread, not on the caller's thread.
            onReady.run();

            DebugLog.log(DebugLog.getTag(),"CustomVideoCodec thread run end");
        }
        catch (Exception ex)
        {
            // Errors from the display or the callback are only logged, so the caller of
            // startWithDisplay is not told of them.
            DebugLog.error(CodecLogTag.class.getName(),ex.toString());
        }
    }
};
