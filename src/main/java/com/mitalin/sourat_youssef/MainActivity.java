/*
 * Shows the main layout and wires its two buttons, each starting one screen from this activity.
 */
package com.mitalin.sourat_youssef;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * The launcher: one button per screen, each starting its screen.
 */
public class MainActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before findViewById, or the button lookups return null and
		// setting the listeners throws.
		setContentView(R.layout.main);

		findViewById(R.id.open_audio).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				startActivity(new Intent(MainActivity.this, Audio55354.class));
			}
		});
		findViewById(R.id.open_html).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				startActivity(new Intent(MainActivity.this, Html136294.class));
			}
		});
	}
}
