/*
 * Closes the app's task. exitApplication starts this activity in a fresh task that clears the old
 * one, and onCreate finishes it at once; on Lollipop and later it also removes the task from
 * recents.
 */
package com.ea.ironmonkey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

public class ExitActivity extends Activity {

	public static final String TAG = "osiris-android";
  @Override
  protected void onCreate(Bundle savedInstanceState) {
	  Log.v(TAG, "ExitActivity::onCreate");
    super.onCreate(savedInstanceState);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      finishAndRemoveTask();
    } else {
      finish();
    }
  }

  public static void exitApplication(Context context) {
	  Log.v(TAG, "ExitActivity::exitApplication");
    Intent intent = new Intent(context, ExitActivity.class);

    // CLEAR_TASK takes effect only together with NEW_TASK, and the other flags keep the exit from
    // animating or appearing in recents.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

    context.startActivity(intent);
  }
}
