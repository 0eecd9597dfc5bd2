package la.aikan.gameliveservice;

/**
 * Where the recording goes; handed from ScreenRecorder to MuxerRecorder and holds no settings yet.
 */
public class SinkConfig
{
}
