package com.ea.EAThread;

/**
 * Bridge to the engine's thread library. Init is called once at start-up, before any other EA
 * core service starts.
 */
public class EAThread
{
	public static native void Init();
}
