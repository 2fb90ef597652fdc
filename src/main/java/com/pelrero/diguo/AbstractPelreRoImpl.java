package com.pelrero.diguo;

import android.content.Context;

/**
 * Base of the sharers: keeps the context and the callback.
 */
public abstract class AbstractPelreRoImpl implements PelreRo {

	protected Context mContext;
	protected PelreRoCallback callback;

	public AbstractPelreRoImpl(Context context, PelreRoCallback callback) {
		this.mContext = context;
		this.callback = callback;
	}

	/**
	 * No cleanup by default; a sharer overrides this to act when the share screen goes away.
	 */
	@Override
	public void doSomethingLast() {
	}
}
