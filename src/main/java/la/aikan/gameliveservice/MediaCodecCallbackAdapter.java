/*
 * Bridges the asynchronous MediaCodec callback to a MuxerMediaCodecCallback. Each event is
 * forwarded to it, and output buffers are handed over here and then released.
 */
package la.aikan.gameliveservice;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;

import java.nio.ByteBuffer;

/**
 * 适配器
 */
class MediaCodecCallbackAdapter extends MediaCodec.Callback
{
    final MuxerRecorder recorder;

    private MuxerMediaCodecCallback encoderCallback = null;

    public MediaCodecCallbackAdapter(MuxerRecorder recorder,Handler handler)
    {
        this.recorder = recorder;
        // The wrapped callback keeps the pause and start timing and posts formats and samples to
        // the given handler.
        encoderCallback = new MuxerMediaCodecCallback(recorder,handler);
    }

    @Override
    public void onError(MediaCodec codec, MediaCodec.CodecException e)
    {
        encoderCallback.onError(codec, e);
    }

    @Override
    public void onInputBufferAvailable(MediaCodec codec, int index)
    {
        encoderCallback.onInputBufferAvailable(codec, index);
    }

    @Override
    public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info)
    {
        // Config buffers are skipped, and only released; the format reaches the muxer through
        // onOutputFormatChanged instead.
        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0)
        {
            ByteBuffer outputBuffer = codec.getOutputBuffer(index);
            encoderCallback.onOutputBuffer(codec, outputBuffer, info);
        }

        // The buffer goes back to the codec for reuse whether or not it was forwarded. Config
        // buffers reach only this release.
        codec.releaseOutputBuffer(index, false);
    }

    @Override
    public void onOutputFormatChanged(MediaCodec codec, MediaFormat format)
    {
        encoderCallback.onOutputFormatChanged(codec, format);
    }
};
