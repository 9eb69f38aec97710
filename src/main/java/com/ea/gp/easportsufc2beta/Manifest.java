/*
 * Holds one custom permission name as a compile-time string constant.
 */
package com.ea.gp.easportsufc2beta;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "com.ea.gp.easportsufc2beta.permission.C2D_MESSAGE";
	}
}
