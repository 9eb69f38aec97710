/*
 * Test hook that logs the given string and always returns true.
 */
package com.ea.gp.easportsufc2beta;

import android.util.Log;

public class UpsightAndroid
{

	public static boolean UpsightTest(String test)
	{
    	Log.d("UpsightAndroid", "UpsightTest");
    	Log.d("UpsightAndroid", test);
    	return true;
	}
	
}
