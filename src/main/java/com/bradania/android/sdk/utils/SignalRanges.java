/*
 * Static range checks for raw radio readings, grouped by radio technology, plus conversions to dBm
 * from the levels accepted by validateAsu for LTE, NR, WCDMA and GSM. Every bound is inclusive,
 * and each method takes a primitive int and returns a boxed Integer, so callers test for null to
 * drop a reading outside its range. The toDbm methods validate first and return null for an
 * invalid level instead of converting it.
 */
package com.bradania.android.sdk.utils;

// Range checks for raw signal values; each returns the value, or null when it is out of range.
public class SignalRanges {

    /**
     * Bounds for LTE readings; every value within them, including both ends, is returned
     * unchanged.
     */
    public static class LteSignal {
        public static Integer validateAsu(int v) {
            return (v >= 0 && v <= 97) ? v : null;
        }

        // Maps a reported level to the midpoint of its dBm interval.
        public static Integer toDbm(int v) {
            Integer lvl = validateAsu(v);
            // The sum is always odd and Java integer division truncates toward zero: level 0 gives
            // -283 / 2 = -141, and level 97 gives -89 / 2 = -44.
            return lvl == null ? null : (-143 + lvl + (-140 + lvl)) / 2;
        }

        public static Integer validateRsrp(int v) {
            return (v >= -140 && v <= -44) ? v : null;
        }

        public static Integer validateRsrq(int v) {
            return (v >= -20 && v <= -3) ? v : null;
        }

        public static Integer validateRssi(int v) {
            return (v >= -113 && v <= -51) ? v : null;
        }

        public static Integer validateSnr(int v) {
            return (v >= -10 && v <= 40) ? v : null;
        }

        public static Integer validateCqi(int v) {
            return (v >= 0 && v <= 15) ? v : null;
        }

        public static Integer validateLevel(int v) {
            return (v >= 0 && v <= 4) ? v : null;
        }

        public static Integer validateTimingAdvance(int v) {
            // 0x502 is 1282 in decimal, so values 0 through 1282 pass.
            return (v >= 0 && v <= 0x502) ? v : null;
        }
    }

    /**
     * NR bounds; validateRssi and validateRsrp accept the same interval, as do validateRsrq and
     * validateSsRsrq.
     */
    public static class NrSignal {
        public static Integer validateAsu(int v) {
            return (v >= 0 && v <= 97) ? v : null;
        }

        // Maps a reported level to the midpoint of its dBm interval.
        public static Integer toDbm(int v) {
            Integer lvl = validateAsu(v);
            // This gives the same result as LteSignal.toDbm: lvl - 141, from -141 to -44.
            return lvl == null ? null : (-143 + lvl + (-140 + lvl)) / 2;
        }

        public static Integer validateRssi(int v) {
            return (v >= -140 && v <= -44) ? v : null;
        }

        public static Integer validateRsrq(int v) {
            return (v >= -20 && v <= -3) ? v : null;
        }

        public static Integer validateCsiSinr(int v) {
            return (v >= -23 && v <= 23) ? v : null;
        }

        public static Integer validateRsrp(int v) {
            return (v >= -140 && v <= -44) ? v : null;
        }

        public static Integer validateSsRsrq(int v) {
            return (v >= -20 && v <= -3) ? v : null;
        }

        public static Integer validateSsSinr(int v) {
            // Allows up to 40, while validateCsiSinr stops at 23; both start at -23.
            return (v >= -23 && v <= 40) ? v : null;
        }

        public static Integer validateLevel(int v) {
            return (v >= 0 && v <= 4) ? v : null;
        }
    }

    /**
     * validateRscp here uses the same -120 to -24 interval as WcdmaSignal.validateRscp.
     */
    public static class TdscdmaSignal {
        public static Integer validateRscp(int v) {
            return (v >= -120 && v <= -24) ? v : null;
        }
        public static Integer validateLevel(int v) {
            return (v >= 0 && v <= 4) ? v : null;
        }
    }

    public static class CdmaSignal {
        public static Integer validateDbm(int v) {
            return (v >= -120 && v <= -24) ? v : null;
        }

        public static Integer validateLevel(int v) {
            return (v >= 0 && v <= 4) ? v : null;
        }

        /**
         * validateEcio shares the -20 to -3 interval of the LTE and NR RSRQ checks.
         */
        public static Integer validateEcio(int v) {
            return (v >= -20 && v <= -3) ? v : null;
        }

        public static Integer validateSnr(int v) {
            return (v >= 0 && v <= 8) ? v : null;
        }
    }

    public static class WcdmaSignal {

        public static Integer validateAsu(int v) {
            return (v >= 0 && v <= 96) ? v : null;
        }

        /**
         * Shifts the level down by 115: level 0 gives -115 and the top level 96 gives -19; levels
         * outside 0 to 96 give null.
         */
        public static Integer toDbm(int v) {
            Integer lvl = validateAsu(v);
            return lvl == null ? null : -115 + lvl;
        }

        public static Integer validateRscp(int v) {
            return (v >= -120 && v <= -24) ? v : null;
        }

        public static Integer validateEcNo(int v) {
            // Accepts 0 through 4, the same interval as the validateLevel checks in the other
            // groups.
            return (v >= 0 && v <= 4) ? v : null;
        }
    }

    public static class GsmSignal {

        public static Integer validateAsu(int v) {
            return (v >= 0 && v <= 31) ? v : null;
        }

        public static Integer toDbm(int v) {
            Integer idx = validateAsu(v);
            // Each index step adds 2. Index 0 gives -113 and 31 gives -51, matching the bounds of
            // validateRssi below.
            return idx == null ? null : -113 + 2 * idx;
        }

        public static Integer validateBer(int v) {
            return (v >= 0 && v <= 7) ? v : null;
        }
        public static Integer validateRssi(int v) {
            return (v >= -113 && v <= -51) ? v : null;
        }
        public static Integer validateLevel(int v) {
            return (v >= 0 && v <= 4) ? v : null;
        }
        public static Integer validateTimingAdvance(int v) {
            // Allows 0 through 219, far narrower than LteSignal.validateTimingAdvance's 0 through
            // 1282.
            return (v >= 0 && v <= 219) ? v : null;
        }
    }
}
