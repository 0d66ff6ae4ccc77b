/*
 * Holds one permission name string, C2D_MESSAGE, as a compile-time constant for the app package.
 */
package net.telmero.lovetyping;

public final class Manifest
{
	public static final class permission
	{
		public static final java.lang.String C2D_MESSAGE="net.telmero.lovetyping.permission.C2D_MESSAGE";
	}
}
