/*
 * Checks that the launcher's buttons start the audio and HTML screens, and that Up on a screen
 * starts its parent or does nothing. Every activity is built fresh, and the intents it tried to
 * start are read back from its Robolectric shadow. For a screen with no usable parent, Up must
 * leave the home-as-up option off and start nothing.
 */
package com.mitalin.sourat_youssef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
	@Test
	public void launcherOpensEachScreen()
	{
		MainActivity main = Robolectric.setupActivity(MainActivity.class);

		main.findViewById(R.id.open_audio).performClick();
		// getNextStartedActivity takes the oldest recorded start, so each click is checked before
		// the next click is made.
		assertEquals(Audio55354.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.open_html).performClick();
		assertEquals(Html136294.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void upReturnsToTheLauncher()
	{
		Html136294 html = Robolectric.setupActivity(Html136294.class);
		// The HTML screen has a launcher parent, so its action bar must show the Up arrow.
		assertTrue((html.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);

		assertTrue(html.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		Intent up = shadowOf(html).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		// With FLAG_ACTIVITY_CLEAR_TOP, the launcher already on the stack is reused rather than a
		// new one being stacked, and the screen must also finish itself.
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(html.isFinishing());
	}

	/** A screen whose parents are set by the test. */
	public static class Screen extends Html136294
	{
		/**
		 * Static, because it must be set before setupActivity creates the instance; each case in
		 * the loop assigns it again.
		 */
		static String[] parents;

		@Override
		public String[] getParentClassNamesArray()
		{
			return parents;
		}
	}

	@Test
	public void upOnlyLeadsToAnotherActivityOfTheApp()
	{
		// There are three parents that must not count: the screen itself, a service class, and a
		// name that matches no class.
		for (String[] parents : new String[][]{{Screen.class.getName()}, {AudioService.class.getName()}, {"com.mitalin.sourat_youssef.Missing"}})
		{
			Screen.parents = parents;
			Screen screen = Robolectric.setupActivity(Screen.class);
			assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP);
			assertFalse(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
			assertEquals(null, shadowOf(screen).getNextStartedActivity());
		}

		// When the first entry is rejected, the next one, the launcher, is used.
		Screen.parents = new String[]{Screen.class.getName(), MainActivity.class.getName()};
		Screen screen = Robolectric.setupActivity(Screen.class);
		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
