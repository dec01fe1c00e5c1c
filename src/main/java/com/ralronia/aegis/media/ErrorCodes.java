/*
 * Maps negative error type numbers to codes in the 1300 range, with 1301 as the fallback.
 */
package com.ralronia.aegis.media;

public final class ErrorCodes {
    /**
     * Six fixed codes, kept separate from the toErrorCode mapping.
     */
    public static final Integer[] knownCodes = new Integer[]{
            5151,
            5133,
            6130,
            6177,
            6120,
            6122
    };

    public static int toErrorCode(int errorType) {
        // From -1 to -15 each listed type maps to 1301 minus the type, so -2 gives 1303, while -16
        // to -19 and -100 break that pattern; unlisted types such as -4, -10 or any positive value
        // fall through to 1301.
        switch (errorType) {
            case -2:
                return 1303;
            case -1:
                return 1302;
            case -3:
                return 1304;
            case -5:
                return 1306;
            case -6:
                return 1307;
            case -7:
                return 1308;
            case -8:
                return 1309;
            case -9:
                return 1310;
            case -12:
                return 1313;
            case -14:
                return 1315;
            case -15:
                return 1316;
            case -16:
                return 1319;
            case -17:
                return 1312;
            case -18:
                return 1318;
            case -19:
                return 1320;
            case -100:
                return 1317;
        }
        return 1301;
    }
}
