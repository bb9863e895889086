/*
 * Wraps an Activity supplied at construction, alongside a method that receives activity result
 * codes and data.
 */
package com.ralrovik.cameraconnectcast;

import android.app.Activity;
import android.content.Intent;

public class ActivityResultHandler
{
	private Activity activity;

	ActivityResultHandler(Activity activity)
	{
		this.activity = activity;
	}

	void handleActivityResult(int requestCode, int resultCode, Intent data)
	{

	}
}
