/*
 * Names filters and filter sets by their position, which is the int that crosses to native code.
 * getIndex returns a constant's ordinal and fromIndex maps an int back to its constant. Inserting
 * or reordering constants shifts every later index, so the order must match what the native side
 * expects.
 */
package cn.uc.librendr.lib.jni;

public enum FilterSetId {

	FILTER_SET_NONE(""),
	FILTER_SET_AMAZING(""),
	FILTER_SET_FAST_MOTION(""),
	FILTER_SET_SLOW_MOTION(""),
	FILTER_SET_ZOOMIN(""),
	FILTER_SET_SHAKE(""),
	FILTER_SET_SHAKE_IN(""),

	FILTER_BLUR_HORIZONTAL(""),
	FILTER_BLUR_VERTICAL(""),
	FILTER_BRIGHTNESS(""),
	FILTER_BULGE_DISTORTION(""),
	FILTER_CGA_COLOR_SPACE(""),
	FILTER_COLOR_INVERT(""),
	FILTER_CONTRAST(""),
	FILTER_CROSS_HATCH(""),
	FILTER_FAST_MOTION(""),
	FILTER_GLASS_SHPERE(""),
	FILTER_GRAYSCALE(""),
	FILTER_HALF_TONE(""),
	FILTER_HIGHLIGHT_SHADOW(""),
	FILTER_HUE(""),
	FILTER_KUWAHARA(""),
	FILTER_LAPLACIAN(""),
	FILTER_LEVELS(""),
	FILTER_MONOCHROME(""),
	FILTER_PIXELATION(""),
	FILTER_POSTERIZE(""),
	FILTER_PULSE(""),
	FILTER_RGB(""),
	FILTER_ROTATE(""),
	FILTER_SATURATION(""),
	FILTER_SEPIA(""),
	FILTER_SLOW_MOTION(""),
	FILTER_SHARPEN(""),
	FILTER_SPHERE_REFRACTION(""),
	FILTER_STYLIZE(""),
	FILTER_TEXTURE_MAPPING(""),
	FILTER_TOON(""),
	FILTER_VIDEO_OVERLAY(""),
	FILTER_VIGNETTE(""),
	FILTER_WHITE_BALANCE(""),
	FILTER_ZOOM_PAN(""),
	FILTER_SHIFT_RGB(""),
	FILTER_SPLIT_WINDOW(""),
	FILTER_PARTICLE_SYSTEM(""),
	FILTER_PARTICLE_FIRE(""),
	FILTER_CARTOON(""),
	FILTER_VIDEO_OVERLAY_MIX(""),
	
	FILTER_FOCUS(""),
	FILTER_WAVE(""),
	FILTER_PUNCHLINE(""),
	FILTER_FRAME_SHIFT(""),
	FILTER_TRAP(""),
	FILTER_TEXT(""),

	FILTER_TEST(""),
	;

	private final String label;

	private FilterSetId(String label) {
		this.label = label;
	}

	public final int getIndex() {
		return ordinal();
	}

	public static FilterSetId fromIndex(int index) {
		// Accepts 0 through 54, one value per constant: FILTER_SET_NONE is 0 and FILTER_TEST is
		// 54. So fromIndex(55) or fromIndex(-1) throws instead of reading past the array.
		if (index < 0 || index >= FilterSetId.values().length) {
			throw new IndexOutOfBoundsException("Invalid ordinal");
		}
		return FilterSetId.values()[index];
	}
}
