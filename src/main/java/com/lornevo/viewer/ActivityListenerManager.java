/*
 * Loads the listener classes named in a string-array resource and passes each activity event on to
 * them. The constructor fills mListeners once by reflection, and every on... method then calls the
 * same method on each listener in array order. The two handle... methods instead ask the listeners
 * in turn and stop at the first one that returns true. That tells the activity whether anyone
 * claimed the event.
 */
package com.lornevo.viewer;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

public class ActivityListenerManager {
	public static final String LOG_TAG = "ActivityListenerManager";
	
	/**
	 * Filled only by the constructor, in the resource's order; a name listed twice yields two
	 * separate instances, and each is called for every event.
	 */
	private ArrayList<ActivityListener> mListeners = new ArrayList<ActivityListener>();

  public ActivityListenerManager(Context context) {
    String[] classes = null;
    try {
      // A missing resource is only logged; classes stays null and the manager then dispatches to
      // nobody.
      classes = context.getResources().getStringArray(R.array.activity_listeners);
    } catch (Resources.NotFoundException nfex) {
      Log.d(LOG_TAG,"Resource id R.array.activity_listeners not found");
    }

    if (classes != null) {
      for (int i = 0; i < classes.length; ++i) {
        String className = classes[i];
        Log.d(LOG_TAG, "Creating instance for class " + className);
        try {
          // Needs a no-argument constructor it can reach; a named class that is not an
          // ActivityListener raises ClassCastException, which none of the catches below handle.
          ActivityListener listener = (ActivityListener)Class.forName(className).getDeclaredConstructor().newInstance();
          mListeners.add(listener);
        } catch (ClassNotFoundException e) {
          // Each failure is logged and the name skipped, so one bad entry does not stop the later
          // ones from loading.
          Log.d(LOG_TAG, "ClassNotFoundException was caught during creation instance for class " + className );
          Log.d(LOG_TAG, "Exception: " + e);
          continue;
        } catch (NoSuchMethodException e) {
          Log.d(LOG_TAG, "NoSuchMethodException was caught during creation instance for class " + className );
          continue;
        } catch (InstantiationException e) {
          Log.d(LOG_TAG, "InstantiationException was caught during creation instance for class " + className );
          continue;
        } catch (IllegalAccessException e) {
          Log.d(LOG_TAG, "IllegalAccessException was caught during creation instance for class " + className );
          continue;
        } catch (InvocationTargetException e) {
          Log.d(LOG_TAG, "InvocationTargetException was caught during creation instance for class " + className );
          continue;
        }
      }
    }
  }
	
	public void onActivityCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onActivityCreate()");

		// Called in list order; with an empty list this and every other dispatch method does
		// nothing.
		for (int i = 0; i < mListeners.size(); ++i)
			mListeners.get(i).onActivityCreate(savedInstanceState);
	}
	
	public void onActivityRestart() {
		Log.d(LOG_TAG, "onActivityRestart()");

		for (int i = 0; i < mListeners.size(); ++i)
			mListeners.get(i).onActivityRestart();
	}
	
	public void onActivityStart() {
		Log.d(LOG_TAG, "onActivityStart()");

		for (int i = 0; i < mListeners.size(); ++i)
			mListeners.get(i).onActivityStart();
	}

	public void onActivityResume() {
		Log.d(LOG_TAG, "onActivityResume()");

		for (int i = 0; i < mListeners.size(); ++i)
			mListeners.get(i).onActivityResume();
	}

	public void onActivityPause() {
		Log.d(LOG_TAG, "onActivityPause()");

		for (int i = 0; i < mListeners.size(); ++i)
			mListeners.get(i).onActivityPause();
	}
	
	public void onActivityWillStop() {
		Log.d(LOG_TAG, "onActivityWillStop()");

		for (int i = 0; i < mListeners.size(); ++i)
			mListeners.get(i).onActivityWillStop();
	}
	
	public void onActivityStop() {
		Log.d(LOG_TAG, "onActivityStop()");

		for (int i = 0; i < mListeners.size(); ++i)
			mListeners.get(i).onActivityStop();
	}

	public void onActivityWillDestroy() {
		Log.d(LOG_TAG, "onActivityWillDestroy()");

		for (int i = 0; i < mListeners.size(); ++i)
			mListeners.get(i).onActivityWillDestroy();
	}

	public void onActivityDestroy() {
		Log.d(LOG_TAG, "onActivityDestroy()");

		for (int i = 0; i < mListeners.size(); ++i)
			mListeners.get(i).onActivityDestroy();
	}
	
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		boolean res = false;

		// Stops at the first listener returning true: with A, B, C where B returns true, C is
		// never asked and true is returned; an empty list returns false.
		for (int i = 0; i < mListeners.size() && !res; ++i)
			res = mListeners.get(i).handleActivityResult(requestCode, resultCode, data);

		return res;
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every listener is called here with no short-circuit; MainActivity calls this only after
		// no listener claimed the result and the default handling ran.
		for (int i = 0; i < mListeners.size(); ++i)
			mListeners.get(i).onActivityResult(requestCode, resultCode, data);
	}

	public boolean handleActivityBackPressed() {
		boolean res = false;

		// Same first-true rule as handleActivityResult; MainActivity skips the default back action
		// when this returns true.
		for (int i = 0; i < mListeners.size() && !res; ++i)
			res = mListeners.get(i).handleActivityBackPressed();

		return res;
	}
	
	public void onActivityBackPressed() {
		for (int i = 0; i < mListeners.size(); ++i)
			mListeners.get(i).onActivityBackPressed();
	}
	
	public void onNewIntent(Intent newIntent) {		
		for (int i = 0; i < mListeners.size(); ++i)
			mListeners.get(i).onNewIntent(newIntent);
	}

	public void onWindowFocusChanged(boolean hasFocus) {		
		for (int i = 0; i < mListeners.size(); ++i)
			mListeners.get(i).onWindowFocusChanged(hasFocus);
	}
};
