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
		// Reports RESULT_OK from the start, so the caller reloads settings however the screen is
		// left.
		setResult(RESULT_OK, new Intent());
	}

	@Override
	protected void onDestroy()
	{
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
