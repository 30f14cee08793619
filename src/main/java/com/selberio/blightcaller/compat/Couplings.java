package com.selberio.blightcaller.compat;

import com.selberio.blightcaller.Blightcaller;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The one place that reports which other mods Blightcaller found and what it does about them.
 *
 * <p>Every integration in this package keeps its own "did I find it?" check; the result is written here as one log
 * line, with one prefix and one shape, and repeated reports stay quiet.
 */
public final class Couplings {

	private Couplings() {}

	/** Remembers which announcements went out, so a repeated event stays quiet. */
	private static final Set<String> REPORTED = new HashSet<>();

	/** Remembers the previous wording per source, so {@link #foundAgain} only speaks when that changes. */
	private static final Map<String, String> LAST = new HashMap<>();

	/** Reports what is done with a mod that was found. Only the first call per {@code mod} writes a line. */
	public static synchronized void found(String mod, String doing) {
		// REPORTED is never cleared and forget() does not touch it, so each mod gets at most one
		// found line for as long as this class is loaded.
		if (REPORTED.add(mod)) {
			Blightcaller.LOGGER.info("[Blightcaller] {} found, {}", mod, doing);
		}
	}

	/**
	 * Like {@link #found}, but speaks whenever {@code doing} differs from what is already known (or is known for the
	 * first time). Use this for states that can change later, so every transition is readable. For what stays
	 * {@link #found} is enough and keeps the log shorter.
	 */
	public static synchronized void foundAgain(String mod, String doing) {
		// Map.put returns the previous wording, or null on the first call, so the first call
		// always logs and later calls log only when the wording changes. A null doing throws here.
		if (!doing.equals(LAST.put(mod, doing))) {
			Blightcaller.LOGGER.info("[Blightcaller] {} found, {}", mod, doing);
		}
	}

	/** Drops the remembered state of a source, so the next {@link #foundAgain} speaks again. */
	public static synchronized void forget(String mod) {
		// Only the foundAgain state is dropped. The once-only entries used by found and failed
		// stay.
		LAST.remove(mod);
	}

	/** Reports that a mod is present although its integration failed (fallback applies). */
	public static synchronized void failed(String mod, String why, String fallback) {
		// The "!failed" suffix keeps failures apart from found entries, so one mod can log one
		// found line and one failed line.
		if (REPORTED.add(mod + "!failed")) {
			Blightcaller.LOGGER.warn("[Blightcaller] {} found, but {}; {}", mod, why, fallback);
		}
	}

	/** The cause of a failure, unwrapped from reflection and initializer wrappers. */
	public static String reason(Throwable throwable) {
		// Only InvocationTargetException and ExceptionInInitializerError are unwrapped. The first
		// other type, or one that is its own cause, ends the walk.
		Throwable cause = throwable;
		while (cause.getCause() != null && cause.getCause() != cause
				&& (cause instanceof InvocationTargetException || cause instanceof ExceptionInInitializerError)) {
			cause = cause.getCause();
		}
		String message = cause.getMessage();
		// A null or blank message leaves just the simple class name, e.g. "NoSuchFieldException"
		// instead of "NoSuchFieldException: ".
		return cause.getClass().getSimpleName() + (message == null || message.isBlank() ? "" : ": " + message);
	}
}
