/*
 * Writes encoded samples into the recorder's MediaMuxer. Format messages add tracks and start the
 * muxer once recorder.trackCount tracks exist, and sample messages are either written or cached
 * until then. A track's cached samples are flushed in arrival order just before that track's next
 * write. No sample is written until a video sample has passed through writeToMuxer, and while
 * video flows the elapsed recording time is broadcast about once a second.
 */
package la.aikan.gameliveservice;

import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 *
 *
 * @note        写AVMediaCodec编码后的音视频帧到文件
 *
 */
class TrackMuxer
{
	/**
	 * Made lazily by getHandler, so it binds to the looper of whichever thread first asks for it.
	 */
	private Handler handler = null;

	/**
	 * Keyed by the codec-side UUID. Values are TrackInfo holding the muxer track index and format.
	 */
	Map<UUID,TrackInfo> tracks = new HashMap<UUID,TrackInfo>();
	/**
	 * Samples that arrived before the muxer started or before their track was added, kept in
	 * arrival order.
	 */
	List<TrackInfo>         cacheBuffers = new ArrayList<TrackInfo>();
	/**
	 * Stays false until the first video sample. Earlier non-video samples are logged and dropped,
	 * not cached.
	 */
	Boolean        videoArrived = false;
	final MuxerRecorder        recorder;
	/**
	 * -1 means no video frame seen yet; the first one is written at time 0. It is the baseline for
	 * the broadcast record time.
	 */
	private long   firstVideoTimeUs = -1;
	/**
	 * Starts at 0, so the first broadcast waits until a video sample's time passes 1,000,000 us.
	 */
	private long   lastBroadcastTimeUs = 0;

	TrackMuxer(MuxerRecorder recorder)
	{
		this.recorder = recorder;
	}

	protected void addTrack(UUID trackId, MediaFormat format)
	{
		int nTrackIndex = getTrackIndex(trackId);
		// A repeated id keeps its first index; only an unknown id calls addTrack on the muxer.
		if(nTrackIndex == -1)
		{
			nTrackIndex = recorder.mediaMuxer.addTrack(format);
			String message = String.format("m_mediaMuxer.addTrack->trackId:%s TrackIndex:%d",trackId,nTrackIndex);
			DebugLog.log(DebugLog.getTag(), message);

			TrackInfo trackInfo = new TrackInfo(recorder, nTrackIndex, trackId, format);
			tracks.put(trackId,trackInfo);
		}

		// 最后一个轨道加入后启动混合器
		nTrackIndex ++;
		// MediaMuxer numbers tracks 0, 1, ..., so index + 1 is the count added so far. For
		// example, with trackCount 2 the muxer starts when index 1 is added.
		if(nTrackIndex == recorder.trackCount)
		{
			recorder.mediaMuxer.start();
			recorder.muxerStarted = true;
			DebugLog.log(DebugLog.getTag(), "m_mediaMuxer.start");
		}
	}

	/**
	 * 查找trackId对应的trackIndex，没有则返回-1
	 * @param trackId
	 * @return
	 */
	protected int getTrackIndex(UUID trackId)
	{
		TrackInfo res = tracks.get(trackId);
		if (res != null)
		{
			return res.trackIndex;
		}

		return -1;
	}

	protected void writeSampleData(UUID trackId, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo)
	{
		int nTrackIndex = getTrackIndex(trackId);
		// A sample is written directly only when the muxer has started and its track is known.
		// Otherwise it is cached with its own copy of BufferInfo.
		if(recorder.muxerStarted && nTrackIndex!=-1)
		{
			String message = String.format("CustomMediaMuxerMessage.writeSampleData->nTrackIndex:%d trackId:%s",nTrackIndex,trackId);
			DebugLog.log(DebugLog.getTag(), message);

			// The track's cached samples are written before the new one, so its times stay in
			// order.
			flushCacheBuffer(trackId, nTrackIndex);

			writeToMuxer(nTrackIndex, buffer, bufferInfo);
		}
		else
		{
			putCacheBuffer(trackId, buffer, bufferInfo);
		}
	}

	protected void writeToMuxer(int nTrackIndex, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo)
	{
		MediaFormat mediaFormat = getFormat(nTrackIndex);
		// Whether the sample is video is decided from the format of the track with this index.
		if( mediaFormat!=null && MuxerRecorder.isVideo(mediaFormat) )
		{
			videoArrived = true;

			if(firstVideoTimeUs == -1)
			{
				firstVideoTimeUs = bufferInfo.presentationTimeUs;
			}

			// Broadcasts when more than 1,000,000 us have passed since the last one. With times 0,
			// 500,000 and 1,000,001 us, the first broadcast comes at 1,000,001 us and carries that
			// time minus the first video time, 0.
			if(bufferInfo.presentationTimeUs - lastBroadcastTimeUs > 1000000)
			{
				broadcastRecordTime(bufferInfo.presentationTimeUs-firstVideoTimeUs);
				lastBroadcastTimeUs = bufferInfo.presentationTimeUs;
			}
		}

        // Samples that reach this point before any video sample are dropped.
        if(videoArrived)
        {
		    recorder.mediaMuxer.writeSampleData(nTrackIndex, buffer, bufferInfo);

		    String write = String.format("CustomMediaMuxerMessage.writeSampleData->nTrackIndex:%d TimeUs:%d offset:%d size:%d flags:%d",nTrackIndex,bufferInfo.presentationTimeUs,bufferInfo.offset,bufferInfo.size,bufferInfo.flags);
		    DebugLog.log(DebugLog.getTag(), write);
        }
        else
        {
        	DebugLog.log(DebugLog.getTag(), "CustomMediaMuxerMessage.writeSampleData->视频帧未到，丢弃此帧！");
        }
	}

	protected void broadcastRecordTime(long timeUs)
	{
		Context context = recorder.contextRef.get();
		if(context!=null)
		{
			// The elapsed time in microseconds goes out as the long extra "recordtime" to
			// receivers of this action.
			Intent broadcastIntent = new Intent("la.aikan.gameliveservice.action.SERVICE_RECORDTIME");
			broadcastIntent.putExtra("recordtime",timeUs);
			context.sendBroadcast(broadcastIntent);
		}
	}

	protected void putCacheBuffer(UUID trackId, ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo)
	{
		TrackInfo trackInfo = new TrackInfo(recorder, trackId, buffer, bufferInfo);
		cacheBuffers.add(trackInfo);

		String message = String.format("CustomMediaMuxerMessage.putCacheBuffer->trackId:%s",trackId);
		DebugLog.log(DebugLog.getTag(), message);
	}

	protected void flushCacheBuffer(UUID trackId, int nTrackIndex)
	{
		if (cacheBuffers.size() > 0)
		{
			DebugLog.log(DebugLog.getTag(),"CustomMediaMuxerMessage.flushCacheBuffer begin");

			Iterator<TrackInfo> iterator = cacheBuffers.iterator();
			while (iterator.hasNext())
			{
				TrackInfo trackInfo = iterator.next();
				// Ids are compared by reference. This matches because every message for a track
				// carries the same UUID object, taken from the callback's current track.
				if (trackInfo.trackId == trackId)
				{
					writeToMuxer(nTrackIndex, trackInfo.buffer, trackInfo.bufferInfo);
					// Removing through the iterator lets the list shrink during the loop without a
					// ConcurrentModificationException.
					iterator.remove();
				}
			}

			DebugLog.log(DebugLog.getTag(),"CustomMediaMuxerMessage.flushCacheBuffer end");
		}
	}

	protected MediaFormat getFormat(int nTrackIndex)
	{
		// A linear search over all tracks by muxer index; returns null when no track has that
		// index.
		Set<UUID> uuidSet = tracks.keySet();
		if (uuidSet != null)
		{
			Iterator<UUID> iter = uuidSet.iterator();
			while (iter.hasNext())
			{
				UUID key = iter.next();
				TrackInfo val = tracks.get(key);
				if (val.trackIndex == nTrackIndex)
				{
					return val.format;
				}
			}
		}

		return null;
	}

	public Handler getHandler()
	{
		if(handler == null)
		{
			// Created without a Looper argument, so it uses the calling thread's looper.
			handler = new TrackMuxerHandler(this);
		}

		return handler;
	}

	public void reset()
	{
		// Clears tracks, the cache and the video flag. firstVideoTimeUs and lastBroadcastTimeUs
		// keep their values.
		videoArrived = false;
		tracks.clear();
		clearCacheBuffer();
	}

	protected void clearCacheBuffer()
	{
		cacheBuffers.clear();
	}
}
