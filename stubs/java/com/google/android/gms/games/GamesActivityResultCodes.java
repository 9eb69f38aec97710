// Stand-in for Play Games' GamesActivityResultCodes: result codes of the Play Games screens.
package com.google.android.gms.games;

public class GamesActivityResultCodes {
    // The user signed out from a Play Games screen.
    public static final int RESULT_RECONNECT_REQUIRED = 10001;
}
