package net.dalrivik.portal.logic;

import android.content.Context;

import java.io.PrintWriter;

import net.dalrivik.portal.util.Logger;

/**
 * Records an uncaught exception in the app's private file "crash.txt" and hands it on to the
 * handler that was installed before. BaseWebActivity installs a new CrashHandler on every
 * onCreate; each one hands on to the handler before the first CrashHandler, so they never chain.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private final Context context;
	private final Thread.UncaughtExceptionHandler previous;

	public CrashHandler(Context context) {
		this.context = context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		previous = current instanceof CrashHandler ? ((CrashHandler) current).previous : current;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		Logger.error(e);
		try (PrintWriter writer = new PrintWriter(context.openFileOutput("crash.txt", Context.MODE_PRIVATE))) {
			writer.println(thread.getName());
			e.printStackTrace(writer);
		} catch (Exception ignored) {
			// the crash is still handed on
		}
		if (previous != null) {
			previous.uncaughtException(thread, e);
		}
	}
}
