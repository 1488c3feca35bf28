/*
 * Bridges Steam sign-in between the host activity and native code. signin launches
 * SteamWebViewActivity for a result, and the host must forward its onActivityResult here so that
 * the returned bundle reaches CDAndroidNativeCalls.deliverBundle. onCreate must run first, because
 * it stores the activity that signin starts from; the other lifecycle hooks do nothing.
 */
package com.dorralio.mynba2k20.steam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorralio.mynba2k20.CDAndroidNativeCalls;

public class SteamGlue
{
    public static final boolean DEBUG              = false;
    
    public static final int  REQUEST_CODE                       = 0x6200;
    
    public static final String TAG     = "SteamGlue";
    
    public static final   String ACTION_SIGN_IN   = "com.dorralio.mynba2k20.steam.SIGN_IN";
    
    public static final    int  ACTION_ON_AUTHENTICATION_COMPLETE = 1;
    
    public Activity         mActivity;
    public void onCreate(Activity activity, Bundle savedInstanceState)
    {
        mActivity = activity;
        
    }
    
    public void onStart()
    {
    }
    
    public void onStop()
    {   
    }
    
    public void onDestroy()
    {
    }
    
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_CODE:
            {
                // A login that ends without a result can come back with no Intent, so null data is
                // passed on as a null bundle rather than skipped.
                Bundle bundle = (data != null) ? data.getBundleExtra("steamBundle") : null;
                CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_STEAM, bundle);
            }
            break;
            default:
                break;
        }
    }
    
    public void signin(boolean isImmediate)
    {   
        Intent intent = new Intent(mActivity, SteamWebViewActivity.class);
        intent.setAction(ACTION_SIGN_IN);
        // true selects the OpenID immediate mode in the web activity, and false shows the
        // interactive login page.
        intent.putExtra("silent", isImmediate);
        
        mActivity.startActivityForResult(intent, SteamGlue.REQUEST_CODE);
    }
    
}
