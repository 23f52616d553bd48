/*
 * Ordered quality levels, each holding a qmin and qmax pair read through getters. From HIGHEST to
 * LOWEST, qmin never decreases (13 to 35) and qmax never decreases (28 to 51).
 */
package cn.uc.librendr.lib.screencap;

/**
 * 录屏质量
 */
public enum VideoQuality {

    /** 最高质量 */
    HIGHEST     (13, 28),

    /** {@link #HIGHEST}反方向第2级 */
    HIGH        (23, 30),

    /** {@link #HIGHEST}反方向第3级 */
    MEDIUM      (23, 51),

    /** {@link #HIGHEST}反方向第4级 */
    LOW         (28, 51),

    /** {@link #HIGHEST}反方向第5级 */
    LOWEST      (35, 51);

    VideoQuality(int qmin, int qmax) {
        this.qmin = qmin;
        this.qmax = qmax;
    }

    private int qmin;
    private int qmax;

    public int getQmin() {
        return qmin;
    }

    public int getQmax() {
        return qmax;
    }
}
