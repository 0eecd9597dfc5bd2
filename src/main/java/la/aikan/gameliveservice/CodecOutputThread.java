package la.aikan.gameliveservice;

import android.media.MediaCodec;
import android.os.Handler;

import java.nio.ByteBuffer;

/**
 * Polling alternative to the async callback. It loops until recorder.stopped is set.
 */
class CodecOutputThread extends MuxerMediaCodecCallback implements Runnable
{
    protected MediaCodec codec = null;

    protected MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    public CodecOutputThread(MuxerRecorder recorder,MediaCodec codec,Handler handler)
    {
        super(recorder,handler);
        this.codec = codec;
    }

    protected void prepareRun()
    {
        DebugLog.log(DebugLog.getTag(),"thread prepareRun");
    }

    protected void endRun()
    {
        DebugLog.log(DebugLog.getTag(),"thread endRun");
    }

    /**
     * Waits up to 10 ms in dequeue, then sleeps another 10 ms when nothing is ready. An interrupt
     * is only logged and the loop goes on.
     */
    protected void pollOutput()
    {
        //处理编码缓冲区
        int index = codec.dequeueOutputBuffer(bufferInfo,10000);
        if (index == MediaCodec.INFO_TRY_AGAIN_LATER)
        {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                DebugLog.error(CodecOutputThread.class.getName(),e.toString());
            }
        }
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
        {
            onOutputFormatChanged(codec, codec.getOutputFormat());
        }

        // Status codes are negative and carry no buffer, so nothing is handed on.
        if (index < 0)
        {
            return;
        }

        handleOutputBuffer(codec,index,bufferInfo);
    }

    /**
     * The index refers to the getOutputBuffers() array. A buffer is released only after
     * onOutputBuffer has queued its message; a codec-config buffer is released unused.
     */
    protected void handleOutputBuffer(MediaCodec mediaCodec, int nIndex,MediaCodec.BufferInfo bufferInfo)
    {
        boolean bCodecConfig = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
        if (bCodecConfig)
        {
            // The codec config data was pulled out and fed to the muxer when we got
            // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
        }
        else
        {
            //处理
            ByteBuffer outputBuffer = mediaCodec.getOutputBuffers()[nIndex];
            onOutputBuffer(mediaCodec,outputBuffer,bufferInfo);
        }

        mediaCodec.releaseOutputBuffer(nIndex, false);
    }

    @Override
    public void run()
    {
        prepareRun();
        while (!recorder.stopped.get())
        {
            pollOutput();
        }
        endRun();
    }
}
