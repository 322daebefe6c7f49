/*
 * Exposes this app's C2D_MESSAGE permission name as a compile-time constant.
 */
package com.zalvovan.revolutionthm;

public final class Manifest
{
	public static final class permission {
		public static final String C2D_MESSAGE = "com.zalvovan.revolutionthm.permission.C2D_MESSAGE";
	}
}
