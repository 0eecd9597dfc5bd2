/*
 * Immutable holder of the five video settings a recording is built from; values are stored as
 * given, with no checking.
 */
package la.aikan.gameliveservice;

/**
 * The video settings of a recording.
 */
public class VideoConfig
{
    final int width;
    final int height;
    final int densityDpi;
    final int frameRate;
    final int bitrate;

    public VideoConfig(int width, int height, int densityDpi, int frameRate, int bitrate)
    {
        this.width = width;
        this.height = height;
        this.densityDpi = densityDpi;
        this.frameRate = frameRate;
        this.bitrate = bitrate;
    }
}
