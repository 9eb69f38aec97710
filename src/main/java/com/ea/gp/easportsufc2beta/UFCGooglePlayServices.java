package com.ea.gp.easportsufc2beta;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.example.games.basegameutils.BaseGameUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;

/**
 * Process-wide singleton around the Play Games client. Init must run before Start, because Start
 * calls connect without a null check when not signed in.
 */
public class UFCGooglePlayServices implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "UFCGooglePlayServices";

    // Request codes for the UIs that we show with startActivityForResult:
    private static final int RC_SIGN_IN = 9000;
    /**
     * Results for these codes arrive only if the activity forwards its onActivityResult here.
     */
    private static final int RC_ACHIEVEMENTS = 9001;

    // Client used to interact with Google APIs.
    private GoogleApiClient mGoogleApiClient;

    // Are we currently resolving a connection failure?
    private boolean mResolvingConnectionFailure = false;

    // Has the user clicked the sign-in button?
    private boolean mSignInClicked = false;

    // Set to true to automatically start the sign in flow when the Activity starts.
    // Set to false to require the user to click the button in order to sign in.
    private boolean mAutoStartSignInFlow = true;

    // Are achievements requested to be shown once the login completed?
    private boolean bShowAchievementsAfterConnect = false;

    private Activity mActivity = null;

    private static UFCGooglePlayServices ourInstance = new UFCGooglePlayServices();

    public static UFCGooglePlayServices getInstance() {
        return ourInstance;
    }
    private UFCGooglePlayServices()
    {
    }

    /**
     * Implemented natively; called when the user signs out from the achievements screen.
     */
    public native void NotifyGooglePlayLogout();

    private boolean IsSignedIn()
    {
        boolean returnedStatus = true;
        returnedStatus = ((mGoogleApiClient != null) && mGoogleApiClient.isConnected());
        Log.d(TAG, "IsSignedIn():" + returnedStatus);
        if (returnedStatus == false)
        {
            Log.d(TAG, "mGoogleApiClient:" + mGoogleApiClient);
        }
        return returnedStatus;
    }

    public void ShowAchievementsRequested()
    {
        Log.d(TAG, "ShowAchievementsRequested()");
        if (IsSignedIn())
        {
            mActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient),RC_ACHIEVEMENTS);
            // Cleared so that a later onConnected does not open the screen a second time.
            bShowAchievementsAfterConnect = false;
        }
        else if (mGoogleApiClient != null)
        {
            Log.d(TAG, "ShowAchievementsRequested() - not logged in - trying to connect");

            // connect first; achievements are shown in onConnected

            bShowAchievementsAfterConnect = true;
            // Marked as user-initiated, so a failed connect can still start sign-in resolution
            // after the one automatic attempt is used up.
            mSignInClicked = true;
            mGoogleApiClient.connect();
        }
    }

    public void Init(Activity activity)
    {
        Log.d(TAG, "Init()");


        // Create the Google Api Client with access to the Play Game services
        mActivity = activity;
        // The client is only built here. Connecting happens in Start, in ShowAchievementsRequested
        // or on reconnect.
        mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                .build();
    }

    public void Start(boolean startedFromButton)
    {
        Log.d(TAG, "Start(): connecting");
        // Decides whether a failure in this attempt may start the sign-in resolution UI.
        mSignInClicked = startedFromButton;
        if (!IsSignedIn())
        {
            mGoogleApiClient.connect();
        }
    }

    public void Stop()
    {
        Log.d(TAG, "Stop(): disconnecting");
        if (IsSignedIn())
        {
            mGoogleApiClient.disconnect();
        }
    }


    public void UnlockAchievement(String strAchiID)
    {
        Log.d(TAG, "UnlockAchievement(): " + strAchiID);
        if (IsSignedIn())
        {
            Games.Achievements.unlock(mGoogleApiClient, strAchiID);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        Log.d(TAG, "onActivityResult(): requestCode=" + requestCode + " resultCode=" + resultCode);
        // Sign-in resolution finished, so both flags are cleared for the next failure. On success
        // a pending achievements request is shown from onConnected.
        if (requestCode == RC_SIGN_IN) {
            mSignInClicked = false;
            mResolvingConnectionFailure = false;
            if (resultCode == Activity.RESULT_OK) {
                mGoogleApiClient.connect();
            } else {
                // A failed sign-in drops any pending achievements request.
                bShowAchievementsAfterConnect = false;
                // Bring up an error dialog to alert the user that sign-in failed.
                BaseGameUtils.showActivityResultError(mActivity,requestCode,resultCode,R.string.signin_other_error);
            }
        }
        else if (requestCode == RC_ACHIEVEMENTS)
        {
            if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED)
            {
                /* The user signed out of Google Play from the achievements screen. */
                Log.d(TAG, "onActivityResult(): NotifyGooglePlayLogout");
                NotifyGooglePlayLogout();
                Log.d(TAG, "onActivityResult(): mGoogleApiClient.disconnect");
                // After the native side is told, disconnecting makes IsSignedIn false, so later
                // unlocks are skipped until Start reconnects.
                mGoogleApiClient.disconnect();
                Log.d(TAG, "onActivityResult(): DONE");
            }
        }
    }


    @Override
    public void onConnected(Bundle bundle) {
        // The player is signed in.
        Log.d(TAG, "onConnected(): connected to Google APIs");

        if (bShowAchievementsAfterConnect)
        {
            bShowAchievementsAfterConnect = false;
            mActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient),RC_ACHIEVEMENTS);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d(TAG, "onConnectionSuspended(): attempting to reconnect");
        // Reconnects at once on every suspension.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {

        Log.d(TAG, "onConnectionFailed(): attempting to resolve:");

        Log.d(TAG, "onConnectionFailed(): mResolvingConnectionFailure=" + mResolvingConnectionFailure);
        Log.d(TAG, "onConnectionFailed(): mSignInClicked=" + mSignInClicked + " mAutoStartSignInFlow=" + mAutoStartSignInFlow);
        // While a resolution is in flight, further failures are ignored until RC_SIGN_IN comes
        // back. A failure with neither flag set is dropped with no UI.
        if (mResolvingConnectionFailure) {
            // already resolving
            Log.d(TAG, "onConnectionFailed(): already resolving, ignoring");
        }
        else if (mSignInClicked || mAutoStartSignInFlow) {
            // Automatic sign-in is tried only once; later attempts need mSignInClicked. Both flags
            // are cleared so one request gives at most one resolution attempt.
            mAutoStartSignInFlow = false;
            mSignInClicked = false;
            mResolvingConnectionFailure = true;
            // Attempt to resolve the connection failure using BaseGameUtils.
            // The R.string.signin_other_error value should reference a generic
            // error string in your strings.xml file, such as "There was
            // an issue with sign-in, please try again later."
            if (!BaseGameUtils.resolveConnectionFailure(mActivity,mGoogleApiClient, result,RC_SIGN_IN, mActivity.getString(R.string.signin_other_error))) {
                // When resolution could not start, the state is reset here, so a later failure can
                // retry and no achievements screen follows a later connect.
                mResolvingConnectionFailure = false;
                bShowAchievementsAfterConnect = false;
            }
        }
    }

}
