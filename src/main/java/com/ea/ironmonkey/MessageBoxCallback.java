package com.ea.ironmonkey;

/**
 * Receives the id of the button pressed in a MessageBox. The native engine creates the callback
 * and hands it to MessageBox, so handleMessage is the engine's.
 */
public class MessageBoxCallback
{
    public native void handleMessage(int messageId);
}
