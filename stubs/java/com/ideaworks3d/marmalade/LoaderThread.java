package com.ideaworks3d.marmalade;

import android.app.Activity;

/**
 * Stand-in for the Marmalade loader thread: the engine's OS thread is the activity's UI thread.
 */
public class LoaderThread
{
	private final Activity mActivity;

	LoaderThread(Activity activity)
	{
		mActivity = activity;
	}

	public void runOnOSThread(Runnable runnable)
	{
		mActivity.runOnUiThread(runnable);
	}
}
