// Stand-in for Play Games' Games entry point (achievements), which needs the Play services app. Unlocked ids
// are remembered and listed in the achievements screen's intent.
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;

public class Games {
    private static final String TAG = "Games";
    public static final String API = "Games.API";
    public static final String SCOPE_GAMES = "https://www.googleapis.com/auth/games";

    public static class Achievements {
        private static final ArrayList<String> sUnlocked = new ArrayList<>();

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            Log.d(TAG, "getAchievementsIntent: unlocked=" + sUnlocked);
            return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS")
                    .putStringArrayListExtra("unlocked", new ArrayList<>(sUnlocked));
        }

        public static void unlock(GoogleApiClient client, String id) {
            Log.d(TAG, "unlock: " + id);
            if (!sUnlocked.contains(id)) {
                sUnlocked.add(id);
            }
        }
    }
}
