/*
 * Named output sizes given as width-by-height pixel pairs, each preset in landscape order.
 * DEVICE_RESOLUTION carries zeros, so initCapture detects it and uses the screen's real size
 * instead.
 */
package cn.uc.librendr.lib.screencap;

public enum VideoResolution {

    RES_240P(424, 240),
    RES_360P(640, 360),
    RES_432P(768, 432),
    RES_480P(854, 480),
    RES_540P(960, 540),
    RES_720P(1280, 720),
    RES_1080P(1920, 1080),
    RES_1440P(2560, 1440),
    RES_2160P(3840, 2160),
    /**
     * Its zero size is never used directly by initCapture's sizing, which tests for this constant
     * first.
     */
    DEVICE_RESOLUTION(0, 0);

    private int width;

    private int height;

    VideoResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * @return 视频宽度
     */
    public int getWidth() {
        return width;
    }

    /**
     * @return 视频高度
     */
    public int getHeight() {
        return height;
    }

}
