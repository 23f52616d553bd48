/*
 * Maps each capture effect to the integer index of a native filter set, which getId() returns for
 * passing to native code.
 */
package cn.uc.librendr.lib.screencap;

import cn.uc.librendr.lib.jni.FilterSetId;

public enum Effect {

    AMAZING(FilterSetId.FILTER_SET_AMAZING.getIndex()),
    PULSE(FilterSetId.FILTER_PULSE.getIndex()),
    GRAYSCALE(FilterSetId.FILTER_GRAYSCALE.getIndex());

    private final int id;

    Effect(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

}
