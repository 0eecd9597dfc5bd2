/*
 * Carries one track's data between threads in one of three shapes: a registered track with its
 * muxer index and format, a format change keyed by id, or a sample with its own BufferInfo.
 */
package la.aikan.gameliveservice;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 *
 * 重要属性:
 * 1.track index 2.track Id 3.MediaFormat
 * 重要作用:
 * 在缓存写数据的时候供putBuffer/flushBuffer操作时提供参数
 */
class TrackInfo
{
    final MuxerRecorder recorder;

    /**
     * Stays -1 until the muxer assigns an index; only the first constructor sets it.
     */
    public int trackIndex = -1;
    public UUID trackId = null;
    public MediaFormat format = null;
    public ByteBuffer buffer = null;
    public MediaCodec.BufferInfo bufferInfo = null;

    public TrackInfo(MuxerRecorder recorder,int nTrackIndex, UUID trackId, MediaFormat mediaFormat)
    {
        this.recorder = recorder;
        trackIndex = nTrackIndex;
        this.trackId = trackId;
        format = mediaFormat;
    }

    public TrackInfo(MuxerRecorder recorder,UUID trackId, MediaFormat mediaFormat)
    {
        this.recorder = recorder;
        this.trackId = trackId;
        format = mediaFormat;
    }

    public TrackInfo(MuxerRecorder recorder,UUID trackId, ByteBuffer byteBuffer, MediaCodec.BufferInfo info)
    {
        this.recorder = recorder;
        this.trackId = trackId;

        // duplicate shares the bytes but has its own position and limit, so the range the sender
        // set stays fixed in the message.
        buffer = byteBuffer.duplicate();

        // A new BufferInfo is filled field by field, so the sender may reuse its own object for
        // the next buffer.
        bufferInfo = new MediaCodec.BufferInfo();
        bufferInfo.offset = info.offset;
        bufferInfo.size = info.size;
        bufferInfo.presentationTimeUs = info.presentationTimeUs;
        bufferInfo.flags = info.flags;
    }
};
