package com.ea.gp.easportsufc2beta;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, not a test: plays the host's part (GameHost). An arm64 phone whose user allowed the
 * permissions launches the game as the launcher would; the app's log, the views on screen and any
 * dialog are printed; then the activity is paused, stopped and destroyed.
 * Run it with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
    @Test
    public void start()
    {
        ShadowLog.stream = System.out;
        GameHost.arm64Phone(true);
        ActivityController<UFCMainActivity> controller = GameHost.launch();

        System.out.println("== views on screen");
        print(controller.get().getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("== dialog: " + (dialog == null ? "none" : dialog + ", showing " + dialog.isShowing()));

        controller.pause().stop();
        GameHost.destroy(controller);
        System.out.println("== the game ended: destroyed " + controller.get().isDestroyed());
    }

    private static void print(View view, String indent)
    {
        System.out.println(indent + view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight()
                + (view.getBackground() != null ? " background " + view.getBackground() : ""));
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
