/*
 * Extends MuxerRecorder so the muxer thread's handler can drive recording by message code. Code 1
 * starts from a MediaProjection, 2 starts from a DisplayManager, 3 stops, 4 pauses, 5 resumes and
 * 6 releases. Each call runs on the thread that owns the handler, and the codes match the ones
 * MuxerThread sends.
 */
package la.aikan.gameliveservice;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.projection.MediaProjection;
import android.os.Message;

/**
 *
 * @note 消息调度
 */
class MuxerMessageDispatcher extends MuxerRecorder
{
    final MuxerThread owner;
    public MuxerMessageDispatcher(MuxerThread muxerThread,String output, VideoConfig config, SinkConfig sinkConfig, boolean audioEnabled,Context context)
    {
        super(output,config,sinkConfig,audioEnabled,context);
        owner = muxerThread;
    }

    public boolean dispatchMessage(Message msg)
    {
        // Set to true only when the code is handled, so the handler passes unknown codes to the
        // base Handler.
        boolean res = false;
        String message = String.format("CustomMediaMuxerThread.DispatchMessage->%d",msg.what);
        DebugLog.log(DebugLog.getTag(), message);
        switch (msg.what)
        {
            case 3:
            {
                stop();
                res = true;
            }
            break;

            case 4:
            {
                pause();
                res = true;
            }
            break;

            case 5:
            {
                resume();
                res = true;
            }
            break;

            case 2:
            {
                // obj must be the DisplayManager that MuxerThread.setDisplay put there; any other
                // type throws ClassCastException.
                DisplayManager display = (DisplayManager)msg.obj;
                startWithDisplay(display,"MediaCapture4");

                res = true;
            }
            break;

            case 1:
            {
                // obj must be the MediaProjection that MuxerThread.setMediaProjection put there.
                MediaProjection projection = (MediaProjection)msg.obj;
                startWithProjection(projection,"MediaCapture5");

                res = true;
            }
            break;

            case 6:
            {
                release();
                res = true;
            }
            break;

            default:
                break;
        }

        return res;
    }
}
