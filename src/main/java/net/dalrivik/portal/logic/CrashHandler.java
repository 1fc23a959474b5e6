package net.dalrivik.portal.logic;

import android.content.Context;

import net.dalrivik.portal.util.Logger;

/**
 * Logs an uncaught exception and hands it on to the handler that was installed before.
 * BaseWebActivity installs a new CrashHandler on every onCreate; each one hands on to the handler
 * before the first CrashHandler, so they never chain.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private final Thread.UncaughtExceptionHandler previous;

	public CrashHandler(Context context) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		previous = current instanceof CrashHandler ? ((CrashHandler) current).previous : current;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		Logger.error(e);
		if (previous != null) {
			previous.uncaughtException(thread, e);
		}
	}
}
