/*
 * Native graphics mode lets the drawn decor view give real pixels for each saved screenshot.
 */
package com.mitalin.sourat_youssef;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The start command (README): opens the launcher under Robolectric, then each screen from its
 * button, runs the services they start, prints what each screen lists, saves a screenshot of each
 * under target/screenshots and goes Up to the launcher again. Not named *Test, so `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		AppHost host = new AppHost();
		host.bindable(AudioService.class);
		host.decodeAssets();

		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		screenshot(main, "launcher");
		System.out.println("Launcher: " + ((TextView)main.findViewById(R.id.open_audio)).getText()
				+ " | " + ((TextView)main.findViewById(R.id.open_html)).getText());

		main.findViewById(R.id.open_audio).performClick();
		// Building the screen from the intent the launcher recorded starts it the way the button
		// would.
		Audio55354 audio = Robolectric.buildActivity(Audio55354.class, shadowOf(main).getNextStartedActivity()).setup().get();
		host.runServices();
		// Advancing the main looper 100 ms runs posts that were delayed by up to that time before
		// the list is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		RecyclerView list = audio.findViewById(R.id.recycler);
		System.out.println("Audio screen lists " + list.getAdapter().getItemCount() + " tracks:");
		// The count comes from the adapter, but only rows laid out as children are printed.
		for (int i = 0; i < list.getChildCount(); i++)
			System.out.println("  " + ((TextView)list.getChildAt(i).findViewById(R.id.row_title)).getText());
		screenshot(audio, "audio");
		up(audio);

		main.findViewById(R.id.open_html).performClick();
		Html136294 html = Robolectric.buildActivity(Html136294.class, shadowOf(main).getNextStartedActivity()).setup().get();
		host.runServices();
		System.out.println("HTML screen loads " + shadowOf((WebView)html.findViewById(R.id.webView1)).getLastLoadedUrl());
		screenshot(html, "html");
		up(html);
	}

	private static void up(AndromoActivity screen)
	{
		// If Up starts nothing, parent is null and the print throws, so a missing parent ends the
		// run.
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		Intent parent = shadowOf(screen).getNextStartedActivity();
		System.out.println("Up from " + screen.getTitle() + " opens " + parent.getComponent().getShortClassName());
	}

	private static void screenshot(Activity activity, String name) throws Exception
	{
		// Idles first so that pending work runs before drawing. The decor view's current size sets
		// the bitmap size, and createBitmap throws if that size is zero.
		AppHost.idle();
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and mkdirs creates the folder when it is
		// missing.
		File file = new File("target/screenshots/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file);
	}
}
