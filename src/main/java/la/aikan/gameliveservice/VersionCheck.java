package la.aikan.gameliveservice;

import android.os.Build;

class VersionCheck
{
    /**
     * MediaProjection and MediaCodec.Callback exist from Lollipop on.
     */
    static boolean isProjectionSupported()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
