/*
 * Base class for activity event observers. Every callback is an empty hook and both handle methods
 * return false, so a subclass overrides only the events it needs and by default claims no result
 * or back press.
 */
package com.lornevo.viewer;

import android.content.Intent;
import android.os.Bundle;

public class ActivityListener {
	
	public void onActivityCreate(Bundle savedInstanceState) {}
	
	public void onActivityRestart() {}
	
	public void onActivityStart() {}
	
	public void onActivityResume() {}
	
	public void onActivityPause() {}
	
	public void onActivityWillStop() {}
	
	public void onActivityStop() {}
	
	public void onActivityWillDestroy() {}
	
	public void onActivityDestroy() {}
	
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) { return false; }
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {}
	
	public boolean handleActivityBackPressed() { return false; }
	
	public void onActivityBackPressed() {}
	
	/**
	 * Protected, yet ActivityListenerManager can call it because both classes share this package.
	 */
	protected void onNewIntent(Intent newIntent) {}
	
	public void onWindowFocusChanged(boolean hasFocus) {}
};
