/*
 * Unpacks messages for a TrackMuxer on this handler's thread. Code 1 carries a format-only
 * TrackInfo and becomes addTrack, and code 2 carries a sample TrackInfo and becomes
 * writeSampleData. Every other code goes to the base Handler.
 */
package la.aikan.gameliveservice;

import android.os.Handler;
import android.os.Message;

class TrackMuxerHandler extends Handler
{
    final TrackMuxer owner;
    TrackMuxerHandler(TrackMuxer muxer)
    {
        owner = muxer;
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 1:
            {
                TrackInfo trackInfo = (TrackInfo) msg.obj;
                owner.addTrack(trackInfo.trackId, trackInfo.format);
            }break;

            case 2:
            {
                TrackInfo trackInfo = (TrackInfo) msg.obj;
                owner.writeSampleData(trackInfo.trackId, trackInfo.buffer, trackInfo.bufferInfo);
            }break;

            default:
                super.handleMessage(msg);
        }
    }
};
