package com.mitalin.sourat_youssef;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client of this process the service itself, held weakly.
 *
 * @param	<T>	The service class.
 */
public class LocalBinder<T> extends Binder
{
	final WeakReference<T> serviceReference;

	public LocalBinder(T service)
	{
		serviceReference = new WeakReference<T>(service);
	}
}
