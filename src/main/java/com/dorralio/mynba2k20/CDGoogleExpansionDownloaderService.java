package com.dorralio.mynba2k20;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The expansion file download service. Its licence check uses the Play public key that the game
 * hands to CDGoogleExpansionGlue.onCreate, and its retry alarms go to
 * CDGoogleExpansionDownloaderAlarmReceiver.
 */
public class CDGoogleExpansionDownloaderService extends DownloaderService
{
    private static final byte[] SALT = new byte[] { 7, 42, -12, -1, 54, 98, -100, -12, 43, 2, -8, -4, 9, 5, -106, -107, -33, 45, -1, 84 };

    @Override
    public String getPublicKey()
    {
        return CDGoogleExpansionGlue.mGooglePlayPublicKey;
    }

    @Override
    public byte[] getSALT()
    {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName()
    {
        return CDGoogleExpansionDownloaderAlarmReceiver.class.getName();
    }
}
