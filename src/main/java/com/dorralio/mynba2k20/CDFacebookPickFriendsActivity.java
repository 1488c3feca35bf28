/*
 * Holds static Facebook-glue and title references for a friend-picker screen, with the glue
 * installed by CDFacebookGlue.onCreate.
 */
package com.dorralio.mynba2k20;

import androidx.fragment.app.FragmentActivity;

public class CDFacebookPickFriendsActivity extends FragmentActivity 
{
	static public CDFacebookGlue mFacebookGlue;
	static public String mTitleText;
	
	static public void setFacebookGlue(CDFacebookGlue fb)
	{
		mFacebookGlue = fb;
	}

}
