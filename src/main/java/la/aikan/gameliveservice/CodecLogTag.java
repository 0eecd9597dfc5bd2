package la.aikan.gameliveservice;

/**
 * Its class name is the log tag of the codec classes.
 */
class CodecLogTag
{
}
