/*
 * Passes process-wide engine settings straight to native code: each public setter forwards its
 * arguments unchanged to one native method. The native library must therefore be loaded before any
 * call, or the JVM cannot link the method.
 */
package cn.uc.librendr.lib.jni;

/**
 * Process-wide settings of the native engine.
 */
public final class LibrendrEnvironment {

	public static void setResourceRootPath(String path) {

		nativeSetResourceRootPath(path);
	}

	public static void setWatermark(int position, String path) {

		nativeSetWatermark(position, path);
	}

	/**
	 * Hands the whole overlay set over in one native call: a scale, four image paths and the
	 * nickname text.
	 */
	public static void setMobileLegendsOverlays(float scale, String avatarPath, String avatarFramePath, String nationalFlagPath, String badgePath, String userNickname) {

		nativeSetMobileLegendsOverlays(scale, avatarPath, avatarFramePath, nationalFlagPath, badgePath, userNickname);
	}

	private static native void nativeSetResourceRootPath(String path);
	private static native void nativeSetWatermark(int position, String path);
	private static native void nativeSetMobileLegendsOverlays(float scale, String avatarPath, String avatarFramePath, String nationalFlagPath, String badgePath, String userNickname);
}
