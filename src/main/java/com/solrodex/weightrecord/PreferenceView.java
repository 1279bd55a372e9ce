package com.solrodex.weightrecord;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

public class PreferenceView extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.preference);
	}

	@Override
	protected void onDestroy()
	{
		// Always reports RESULT_OK so the caller reloads settings however the screen was left.
		super.onDestroy();

		Intent i = new Intent();
		setResult(RESULT_OK, i);
		finish();
	}

	@Override
	public void onBackPressed()
	{
		Intent i = new Intent();
		setResult(RESULT_OK, i);
		finish();
	}

}
