/*
 * Passes each message on the muxer thread to the dispatcher, and hands the base Handler only the
 * codes the dispatcher does not handle.
 */
package la.aikan.gameliveservice;

import android.os.Handler;
import android.os.Message;

class MuxerThreadHandler extends Handler
{
    final MuxerThread owner;
    final MuxerMessageDispatcher dispatcher;
    
    MuxerThreadHandler(MuxerThread muxerThread,MuxerMessageDispatcher dispatcher)
    {
        owner = muxerThread;
        this.dispatcher = dispatcher;
    }

    @Override
    public void handleMessage(Message msg)
    {
        if(!dispatcher.dispatchMessage(msg))
        {
            super.handleMessage(msg);
        }
    }
};
