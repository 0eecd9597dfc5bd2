package la.aikan.gameliveservice;

import android.util.Log;

/**
 * The helper class for log printing.
 */
public class DebugLog {
    /**
     * Get thread tag string for current thread.
     *
     * @return Thread tag.
     */
    public static String getTag() {
        // For a thread with id 12 the tag is "[Thread id=12]".
        Thread thread = Thread.currentThread();
        long threadId = thread.getId();
        return "[Thread id=" + Long.toString(threadId) + "]";
    }

    /**
     * Print debug information.
     *
     * @param tag Tag
     * @param msg Message to display
     */
    public static void log(String tag, String msg) {
        // Every level logs under the fixed tag "MyLog"; the caller's tag goes into the message, so
        // filter logcat by "MyLog".
        Log.d("MyLog", formatMessage(tag, msg));
    }

    /**
     * Print error.
     *
     * @param tag Tag
     * @param msg Message to display
     */
    public static void error(String tag, String msg) {
        Log.e("MyLog", formatMessage(tag, msg));
    }

    /**
     * Print info.
     *
     * @param tag Tag
     * @param msg Message to display
     */
    public static void logInfo(String tag, String msg) {
        Log.i("MyLog", formatMessage(tag, msg));
    }

    /**
     * Print general message.
     *
     * @param tag Tag
     * @param msg Message to display
     */
    public static void logMessage(String tag, String msg) {
        // Logs at debug level, the same as log.
        Log.d("MyLog", formatMessage(tag, msg));
    }

    /**
     * Format log message.
     *
     * @param tag Tag
     * @param msg Message to format
     * @return Formatted message
     */
    private static String formatMessage(String tag, String msg) {
        // For example, tag "Cap" and msg "start" give "Cap-->start".
        return tag + "-->" + msg;
    }
}
