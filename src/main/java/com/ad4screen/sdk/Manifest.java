package com.ad4screen.sdk;

/**
 * Contains the permission strings used by the SDK.
 * You may need to change the packagename if it's not "YOUR.PACKAGE"
 */
public final class Manifest {
	public static final class permission {
		/**
		 * Compile-time constants: callers inline them, so changing one means recompiling them.
		 */
		public static final String C2D_MESSAGE = "YOUR.PACKAGE.permission.C2D_MESSAGE";
		public static final String A4S_SEND = "YOUR.PACKAGE.permission.A4S_SEND";
	}
}
