/*
 * Restarts the expansion download service when an alarm broadcast arrives, passing the received
 * intent to DownloaderClientMarshaller.
 */
package com.dorralio.mynba2k20;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class CDGoogleExpansionDownloaderAlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            // If the package info lookup fails, the stack trace is printed and the broadcast is
            // otherwise ignored.
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, CDGoogleExpansionDownloaderService.class);
        }
        catch ( PackageManager.NameNotFoundException e )
        {
            e.printStackTrace();
        }

    }

}
