package com.google.android.material;

/**
 * Holds the pause that StatusPoller takes between polls.
 */
public final class R$style {
	
	public static void e0(final long ms) {
		try {
			Thread.sleep(ms);
		}
		catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
