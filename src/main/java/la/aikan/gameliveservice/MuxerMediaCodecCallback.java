/*
 * Turns encoder output into handler messages. A format change registers a new track id (code 1),
 * and each sample buffer is retimed against wall-clock time and posted (code 2). Pause is tracked
 * across calls: while the recorder's paused flag is set, the codec time of the first buffer is
 * stored, and on resume the gap is added to the total paused time once a writable frame arrives.
 * Writing starts or resumes only on a non-video buffer or a video key frame, and written
 * timestamps must strictly increase.
 */
package la.aikan.gameliveservice;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Message;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * 编码后的格式回调到TrackMuxer，再由TrackMuxer负责写入到文件
 */
class MuxerMediaCodecCallback
{
    final MuxerRecorder recorder;

    private Handler handler = null;

    /**
     * Total paused span, subtracted from every output time.
     */
    private long pausedUs;
    /**
     * Codec time of the first buffer seen while paused; 0 means no pause is pending.
     */
    private long pauseStartUs;
    private long lastOutputTimeUs;

    /**
     * Wall-clock time of the first written frame; 0 means recording has not started yet.
     */
    private long startTimeUs;
    /**
     * Set by onOutputFormatChanged. onOutputBuffer reads its format and id, so a format change
     * must come before the first buffer.
     */
    private TrackInfo currentTrack;

    public MuxerMediaCodecCallback(MuxerRecorder recorder,Handler handler)
    {
        this.recorder = recorder;
        pausedUs = 0;
        pauseStartUs = 0;
        // Below the first frame's time 0, so that frame is written.
        lastOutputTimeUs = -1;
        startTimeUs = 0;
        currentTrack = null;

        this.handler = handler;
    }

    public void onInputBufferAvailable(MediaCodec mediaCodec, int nIndex)
    {

    }

    public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e)
    {
        DebugLog.log(DebugLog.getTag(),"MuxerMediaCodecCallback.onError");
    }

    public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat)
    {
        // Each format change gets a fresh random id, so TrackMuxer treats it as a new track rather
        // than matching an earlier one.
        currentTrack = new TrackInfo(recorder,UUID.randomUUID(),mediaFormat);
        this.sendFormat(currentTrack.trackId,currentTrack.format);
    }

    public void onOutputBuffer(MediaCodec mediaCodec, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo)
    {
        if (!recorder.paused.get())
        {
            boolean write = true;

            if (pauseStartUs != 0)
            {
                // Resume happens only on a frame that may start a stream, and the gap is measured
                // in codec time. Example: the pause starts at 5,000,000 us and the stream resumes
                // on a key frame at 8,000,000 us, which adds 3,000,000 us.
                if (shouldWrite(currentTrack.format, bufferInfo.flags))
                {
                    pausedUs += (bufferInfo.presentationTimeUs - pauseStartUs);
                    pauseStartUs = 0;
                }
                else
                {
                    write = false;
                }
            }

            if (startTimeUs == 0)
            {
                // The first writable frame fixes startTimeUs. Any earlier non-key video frames are
                // dropped.
                if (shouldWrite(currentTrack.format, bufferInfo.flags))
                {
                    startTimeUs = MuxerRecorder.currentTimeUs();
                }
                else
                {
                    write = false;
                }
            }

            if (write)
            {
                // The codec timestamp is replaced by elapsed wall time minus pauses. For example,
                // 12,000,000 us since start with 3,000,000 us paused gives 9,000,000 us.
                bufferInfo.presentationTimeUs = MuxerRecorder.currentTimeUs() - startTimeUs - pausedUs;
                // Frames whose time does not exceed the last written one are logged and dropped,
                // which keeps sample times strictly increasing.
                if(bufferInfo.presentationTimeUs>lastOutputTimeUs)
                {
                    String output = String.format("onOutputBufferAvailable->trackId（%s） info.presentationTimeUs（%d）",currentTrack.trackId,bufferInfo.presentationTimeUs);
                    DebugLog.log(DebugLog.getTag(), output);

                    // Narrows the buffer to its valid bytes before it is duplicated into the
                    // message.
                    buffer.position(bufferInfo.offset);
                    buffer.limit(bufferInfo.offset + bufferInfo.size);
                    this.sendBuffer(currentTrack.trackId,buffer,bufferInfo);
                    lastOutputTimeUs = bufferInfo.presentationTimeUs;
                }
                else
                {
                    String message = String.format("onOutputBufferAvailable->当前时间戳（%d）小于最后时间戳（%d），丢弃", bufferInfo.presentationTimeUs, lastOutputTimeUs);
                    DebugLog.log(DebugLog.getTag(), message);
                }
            }
        }
        else if (pauseStartUs == 0)
        {
            // Only the first buffer while paused records the pause start. Later paused buffers are
            // discarded without effect.
            pauseStartUs = bufferInfo.presentationTimeUs;
        }
    }

    public void sendFormat(UUID trackId,MediaFormat format)
    {
        // Code 1 carries a format-only TrackInfo, which is the shape TrackMuxerHandler reads as a
        // new track.
        Message message = new Message();
        message.what = 1;
        message.obj = new TrackInfo(recorder,trackId,format);
        handler.sendMessage(message);
    }

    public void sendBuffer(UUID trackId, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo)
    {
        Message message = new Message();
        message.what = 2;
        // Code 2. The TrackInfo constructor duplicates the buffer view and copies the BufferInfo
        // fields, so later changes the codec makes to its BufferInfo do not reach the message.
        message.obj = new TrackInfo(recorder,trackId,buffer,bufferInfo);
        handler.sendMessage(message);
    }

    // 非视频轨，或视频关键帧，才能作为开始/恢复后的第一帧
    protected boolean shouldWrite(MediaFormat format, int flags)
    {
        return (!MuxerRecorder.isVideo(format)) || ((flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0);
    }
}
