/*
 * Shows a non-cancelable alert dialog on the main thread and reports the positive button through a
 * MessageBoxCallback. The title, the message and each button appear only when their string is
 * non-null and non-empty. The positive button passes positiveId to the callback, while the second
 * button, and the back key when that button exists, dismiss the dialog and finish the activity.
 * The dialog is built in the constructor but shown 20 ms later through a main-looper Handler, so
 * the constructor may run off the main thread and alertDialog stays null until the dialog appears.
 */
package com.ea.ironmonkey;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

public class MessageBox
{
    private static String TAG = "osiris-android";

    private MessageBoxCallback messageCallback = null;
    private int positiveMessageId;
    private AlertDialog alertDialog = null;
    private AlertDialog.Builder alertDialogBuilder = null;

    public MessageBox(final Activity activity, String title, String message, String Btn_OK, String Btn_Retry, int positiveId, MessageBoxCallback messageCallback )
    {
        this.messageCallback = messageCallback;
        Log.d(TAG, "Message("+title+", "+message+", "+Btn_OK+", "+Btn_Retry+", "+positiveId+")");
        this.positiveMessageId = positiveId;
        alertDialogBuilder = new AlertDialog.Builder(activity);

        if( title !=null && title.isEmpty()==false)
        {
            alertDialogBuilder.setTitle(title);
        }

        if( message !=null && message.isEmpty()==false)
        {
            alertDialogBuilder.setMessage(message);
        }

        // Because the dialog is non-cancelable, without the second button neither the back key nor
        // an outside touch closes it.
        alertDialogBuilder.setCancelable(false);

        if( Btn_OK != null && Btn_OK.isEmpty()==false )
        {
            alertDialogBuilder.setPositiveButton( Btn_OK, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    if (MessageBox.this.messageCallback != null)
                    {
                        // The dialog is not dismissed here; AlertDialog buttons dismiss it on
                        // click by default.
                        MessageBox.this.messageCallback.handleMessage(positiveMessageId);
                    }
                }
            });
        }

        if(Btn_Retry != null && Btn_Retry.isEmpty()==false )
        {
            alertDialogBuilder.setNegativeButton( Btn_Retry,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        alertDialog.dismiss();
                        activity.finish();
                    }
                }
            );

            // The key listener is registered only together with the second button, so back exits
            // the activity only when that choice is offered.
            alertDialogBuilder.setOnKeyListener( new DialogInterface.OnKeyListener()
            {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                {
                    boolean result = false;
                    if (keyCode == KeyEvent.KEYCODE_BACK )
                    {
                        alertDialog.dismiss();
                        activity.finish();
                        result = true;
                    }

                    return result;
                }

            });
        }

        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                // The dismiss calls in the listeners depend on this assignment; they can only run
                // after show, when the field is already set.
                alertDialog = alertDialogBuilder.show();
            }
        };

        new Handler(Looper.getMainLooper()).postDelayed(runnable,  20);
    }
}
