/*
 * Returns false, turning off slice-based access-unit detection, only for model "AFTMM" on SDK 25;
 * every other device gets true.
 */
package com.lanmelix.mgtv;

/** Device-specific Media3 TS access-unit policy. */
final class TsAccessUnitPolicy {
    private TsAccessUnitPolicy() {}

    static boolean detectSliceAccessUnits(String model, int sdk) {
        return !("AFTMM".equals(model) && sdk == 25);
    }
}
