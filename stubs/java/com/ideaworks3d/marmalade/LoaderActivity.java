package com.ideaworks3d.marmalade;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * Stand-in for the Marmalade loader activity (an engine, not rebuilt here). It loads the engine's
 * native library, keeps the running activity in m_Activity and shows mLayout, the view group that
 * content is added to. No game runs in it.
 */
public class LoaderActivity extends Activity
{
	private static final String TAG = "LoaderActivity";

	static
	{
		System.loadLibrary("s3eEngine");
	}

	public static LoaderActivity m_Activity = null;

	protected FrameLayout mLayout;

	private final LoaderThread mLoaderThread = new LoaderThread(this);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		m_Activity = this;
		mLayout = new FrameLayout(this);
		setContentView(mLayout);
	}

	public LoaderThread LoaderThread()
	{
		return mLoaderThread;
	}
}
