/*
 * Static pass-throughs for native code that forward each call and its arguments unchanged to the
 * NmssSa instance from getInstObj(), returning its value where there is one.
 */
package com.zalvovan.revolutionthm;

import nmss.app.NmssSa;

public class ZalvovanSSecurity
{
	public static String GetCertValue(String certValue)
	{
		return NmssSa.getInstObj().getCertValue(certValue);
	}

	public static void Run(String idc)
	{
		NmssSa.getInstObj().run(idc);
	}

	public static void DetectApkIntgError(boolean useNeoCryption, boolean useNmgp)
	{
		NmssSa.getInstObj().detectApkIntgError(useNeoCryption, useNmgp);
	}

	public static void SendPoint(float touchX, float touchY)
	{
		// The coordinates are forwarded to GetPoint, whose name differs from this method's.
		NmssSa.getInstObj().GetPoint(touchX, touchY);
	}

}
