/*
 * Opens MainMaterialActivity straight away and finishes itself, so this screen does not stay on
 * the back stack.
 */
package com.drasario.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SplashRealLoadingActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = new Intent(this, MainMaterialActivity.class);
		startActivity(intent);
		finish();
	}
}
