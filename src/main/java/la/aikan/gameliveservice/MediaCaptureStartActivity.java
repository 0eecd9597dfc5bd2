package la.aikan.gameliveservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Asks for the screen-capture permission and hands the result back to LiveService, whose
 * ScreenCapture then builds the recorder. It shows nothing and finishes in every case.
 */
public class MediaCaptureStartActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        startActivityForResult(new ScreenCapture(this).createCaptureIntent(), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == RESULT_OK)
        {
            Intent intent = new Intent(this, LiveService.class);
            intent.putExtra("command", "projection");
            intent.putExtra("resultCode", resultCode);
            intent.putExtra("data", data);
            startService(intent);
        }
        finish();
    }
}
