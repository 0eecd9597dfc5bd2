/*
 * Makes the service's own package code file mode 755 through a root shell, on a background thread,
 * as a task that returns nothing.
 */
package la.aikan.gameliveservice;

import android.os.AsyncTask;

import root.shell.command.RootShell;

class ChmodTask extends AsyncTask<Void,Void,Void>
{
    final LiveService service;

    ChmodTask(LiveService service)
    {
        this.service = service;
    }

    @Override
    protected Void doInBackground(Void... voids)
    {
        //chmod 755 apk文件
        RootShell.execute( "chmod 755 " + service.getPackageCodePath());
        return null;
    }
};
