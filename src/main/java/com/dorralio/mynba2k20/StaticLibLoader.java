/*
 * Decides once, in the static initializer at class initialization, whether the device supports
 * NEON, and loads the "mynba2k20" native library only if it does. The check first reads the
 * reported ABIs; arm64-v8a or x86 counts as support. If neither is found, it scans /proc/cpuinfo
 * for a "neon" feature token or CPU architecture 8. mHasNEON holds the outcome of the check, and
 * mLibrariesLoaded records whether the library load succeeded.
 */
package com.dorralio.mynba2k20;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.Scanner;

public class StaticLibLoader extends LifeCycleEvents
{
	public static final boolean DEBUG = false;
	public static final String TAG = StaticLibLoader.class.getSimpleName();

	static
	{
		// Determine if the device is ready to accept our NEON libraries.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			// Before Lollipop only two ABI fields exist; each is compared without regard to case.
			if ((Build.CPU_ABI.compareToIgnoreCase("arm64-v8a") == 0) || (Build.CPU_ABI2.compareToIgnoreCase("arm64-v8a") == 0))
			{
				mHasNEON = true;
			}
			else if ((Build.CPU_ABI.compareToIgnoreCase("x86") == 0) || (Build.CPU_ABI2.compareToIgnoreCase("x86") == 0))
			{
				mHasNEON = true;
			}
		}
		else
		{
			// From Lollipop on, any entry in the supported ABI list can set the flag.
			String[] abis = Build.SUPPORTED_ABIS;
			for (String abi: abis)
			{
				if (abi.trim().compareToIgnoreCase("arm64-v8a") == 0)
				{
					mHasNEON = true;
				}
				else if (abi.trim().compareToIgnoreCase("x86") == 0)
				{
					mHasNEON = true;
				}
			}
		}

		// The cpuinfo scan runs only as a fallback when no matching ABI was found.
		if (!mHasNEON)
		{
		    Scanner scanner = null;
		    try
		    {
		        scanner = new Scanner(new File("/proc/cpuinfo"));
		        while(scanner.hasNextLine())
		        {
		            String line = scanner.nextLine();
		            // A line such as "Features\t: half thumb neon" splits into a key part that
		            // trims to "Features" and a value part whose space-separated tokens are
		            // checked for "neon".
		            String[] parts = line.split(": ");
		            if (parts.length > 1)
		            {
			    		if (parts[0].trim().compareToIgnoreCase("Features") == 0)
			    		{
				    		parts = parts[1].split(" ");
				    		for (String part: parts)
				    		{
				    			if (part.trim().compareToIgnoreCase("neon") == 0)
				    			{
				    				mHasNEON = true;
				    			}
				    		}
			    		}
			    		else if (parts[0].trim().compareToIgnoreCase("CPU architecture") == 0)
			    		{
			    			// An exact "8" after trimming counts as support; other architecture
			    			// values leave the flag unchanged.
			    			if (parts[1].trim().compareTo("8") == 0)
			    				mHasNEON = true;
			    		}
		            }
		        }
		    }
		    catch(Exception ex) {
		        // Error opening files or something similar has happened so we haven't been able to parse out correctly
		        Log.e(TAG, Log.getStackTraceString(ex));
		    }
		    finally
		    {
		        if (scanner != null)
		        {
		            scanner.close();
		        }
		    }
		}
    
		if (!mHasNEON)
		{
			Log.e(TAG, "Device doesn't have NEON!");
		}
		else
		{
	    	// A load failure is logged and leaves mLibrariesLoaded false rather than letting the
	    	// error propagate.
	    	try
	        {
	    		// Load the libraries.

	    		System.loadLibrary("mynba2k20");

	            mLibrariesLoaded = true;
	        }
	        catch (UnsatisfiedLinkError ue)
	        {
	            Log.e(TAG, "Error: " + ue.toString());
	            Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(ue));
	    
	    		mLibrariesLoaded = false;
	        }
		}
	}
}
