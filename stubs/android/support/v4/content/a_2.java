package android.support.v4.content;

import android.content.Context;

/**
 * Stand-in for the renamed ContextCompat permission check that the HTML screen calls.
 */
public final class a_2
{
	private a_2()
	{
	}

	public static int checkSelfPermission(Context context, String permission)
	{
		return ContextCompat.checkSelfPermission(context, permission);
	}
}
