/*
 * Routes messages on this handler's thread to the service. A message with code 259 whose obj is a
 * Bundle becomes a handleCommand call, and every other code falls through to the base Handler.
 */
package la.aikan.gameliveservice;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

class LiveServiceHandler extends Handler
{
    final LiveService service ;

    LiveServiceHandler(LiveService service)
    {
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 259:
            {
                try
                {
                    // A null obj is skipped. A non-Bundle obj raises ClassCastException, which the
                    // catch below prints along with any exception from handleCommand.
                    Bundle extras = (Bundle) msg.obj;
                    if(extras!=null)
                    {
                        service.handleCommand(extras);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            break;

            default:
                super.handleMessage(msg);
        }
    }
};
