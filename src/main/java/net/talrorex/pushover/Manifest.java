/*
 * Holds the name of this app's C2D_MESSAGE permission as a constant.
 */
package net.talrorex.pushover;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "net.talrorex.pushover.permission.C2D_MESSAGE";
	}
}
