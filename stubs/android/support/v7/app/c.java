package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the renamed support dialog builder that the screens call (c.a): every call is handed
 * on to {@link AlertDialog.Builder} of the support library.
 */
public final class c
{
	private c()
	{
	}

	public static class a
	{
		private final AlertDialog.Builder builder;

		public a(Context context)
		{
			builder = new AlertDialog.Builder(context);
		}

		public a a(int titleId)
		{
			builder.setTitle(titleId);
			return this;
		}

		public a a(CharSequence title)
		{
			builder.setTitle(title);
			return this;
		}

		public a b(CharSequence message)
		{
			builder.setMessage(message);
			return this;
		}

		public a a(View view)
		{
			builder.setView(view);
			return this;
		}

		public a a(int textId, DialogInterface.OnClickListener listener)
		{
			builder.setPositiveButton(textId, listener);
			return this;
		}

		public a a(CharSequence text, DialogInterface.OnClickListener listener)
		{
			builder.setPositiveButton(text, listener);
			return this;
		}

		public a b(int textId, DialogInterface.OnClickListener listener)
		{
			builder.setNegativeButton(textId, listener);
			return this;
		}

		public a b(CharSequence text, DialogInterface.OnClickListener listener)
		{
			builder.setNegativeButton(text, listener);
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener)
		{
			builder.setOnCancelListener(listener);
			return this;
		}

		public AlertDialog c()
		{
			return builder.create();
		}
	}
}
