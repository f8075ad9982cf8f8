/*
 * Guards an owner panel with a PIN stored only as a PBKDF2-HMAC-SHA256 hash with a 32-byte random
 * salt, saved through the Save callback. Unlocking issues a random UUID token valid for 300,000 ms
 * of the injected clock, and only one token exists at a time. All shared fields are guarded by
 * gate. The slow key derivation runs outside the lock, and each writer rechecks under the lock
 * before persisting. Five failed attempts lock unlocking for 60 seconds.
 */
package com.renvavan.cozycompanions;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;
import java.util.function.LongSupplier;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** PBKDF2 owner authentication and short-lived sessions. */
final class OwnerAuth {
	interface Save {
		void write(State state) throws Exception;
	}

	/**
	 * Persisted form. Salt and hash are Base64, and an empty hash means no PIN is set.
	 */
	static final class State {
		String salt = "";
		String hash = "";
		int iterations = 600000;
		int failures;
		long lockedUntil;

		State copy() {
			State copy = new State();
			copy.salt = salt;
			copy.hash = hash;
			copy.iterations = iterations;
			copy.failures = failures;
			copy.lockedUntil = lockedUntil;
			return copy;
		}
	}

	private final Save save;

	private final LongSupplier time;

	private final Object gate = new Object();

	private String session = "";

	private long sessionUntil;

	private State data;

	/**
	 * Checks that a saved hash and salt decode to 32 bytes and that iterations fall between
	 * 600,000 and 1,200,000. A salt without a hash is rejected.
	 */
	OwnerAuth(State initial, Save save, LongSupplier time) {
		data = initial.copy();
		this.save = save;
		this.time = time;
		if (!initial.hash.isEmpty() && (Base64.getDecoder().decode(initial.hash).length != 32
				|| Base64.getDecoder().decode(initial.salt).length != 32 || initial.iterations < 600000
				|| initial.iterations > 1200000))
			throw new IllegalStateException("The saved owner PIN data needs attention.");
		if (initial.hash.isEmpty() && !initial.salt.isEmpty())
			throw new IllegalStateException("The saved owner PIN data is incomplete.");
	}

	boolean configured() {
		synchronized (gate) {
			return !data.hash.isEmpty();
		}
	}

	static boolean validPin(String pin) {
		return pin != null && pin.matches("[0-9]{6,12}");
	}

	static byte[] derive(String pin, byte[] salt, int iterations) throws Exception {
		PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, iterations, 256);
		try {
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		} finally {
			spec.clearPassword();
		}
	}

	private static byte[] salt() {
		byte[] salt = new byte[32];
		new SecureRandom().nextBytes(salt);
		return salt;
	}

	/**
	 * Replaces any earlier token, so only the newest session is valid.
	 */
	private String issue() {
		session = UUID.randomUUID().toString();
		sessionUntil = time.getAsLong() + 300_000;
		return session;
	}

	/**
	 * Writes a copy first and swaps in memory only if the write succeeds, so a failing save leaves
	 * the previous state in force.
	 */
	private void persist(State next) throws Exception {
		save.write(next.copy());
		data = next;
	}

	String setup(String pin) throws Exception {
		synchronized (gate) {
			if (!data.hash.isEmpty())
				throw new IllegalStateException("An owner PIN is already set.");
		}
		if (!validPin(pin))
			throw new IllegalArgumentException("Use a PIN with 6\u201312 digits.");
		byte[] salt = salt();
		byte[] hash = derive(pin, salt, 600000);
		// Rechecks after the slow derivation, because another setup may have finished meanwhile.
		synchronized (gate) {
			if (!data.hash.isEmpty())
				throw new IllegalStateException("An owner PIN is already set.");
			State next = new State();
			next.salt = Base64.getEncoder().encodeToString(salt);
			next.hash = Base64.getEncoder().encodeToString(hash);
			persist(next);
			return issue();
		}
	}

	String unlock(String pin) throws Exception {
		State attempt;
		synchronized (gate) {
			if (data.hash.isEmpty())
				throw new IllegalStateException("Set your owner PIN first.");
			if (time.getAsLong() < data.lockedUntil)
				throw new IllegalStateException("Too many attempts. Try again in "
						+ (long) Math.ceil((data.lockedUntil - time.getAsLong()) / 1000.0) + " seconds.");
			// Snapshots the salt, hash and iterations so the derivation can run outside the lock.
			attempt = data.copy();
		}
		if (!validPin(pin))
			throw new IllegalArgumentException("Use a PIN with 6\u201312 digits.");
		boolean ok = MessageDigest.isEqual(derive(pin, Base64.getDecoder().decode(attempt.salt), attempt.iterations),
				Base64.getDecoder().decode(attempt.hash));
		synchronized (gate) {
			// A PIN set or changed during the derivation makes the comparison meaningless, so the
			// attempt is refused without counting a failure.
			if (!data.hash.equals(attempt.hash) || !data.salt.equals(attempt.salt))
				throw new IllegalStateException("The owner PIN changed. Try again.");
			// A lockout that began during the derivation holds for this attempt too.
			if (time.getAsLong() < data.lockedUntil)
				throw new IllegalStateException("Too many attempts. Try again in "
						+ (long) Math.ceil((data.lockedUntil - time.getAsLong()) / 1000.0) + " seconds.");
			State next = data.copy();
			if (ok) {
				next.failures = 0;
				next.lockedUntil = 0;
				persist(next);
				return issue();
			}
			// Once an earlier lockout has expired, the counter restarts, so the next failure is 1
			// rather than 6. A fourth failure becoming the fifth sets lockedUntil to now plus
			// 60,000 ms.
			if (time.getAsLong() >= next.lockedUntil && next.failures >= 5)
				next.failures = 0;
			next.failures++;
			if (next.failures >= 5)
				next.lockedUntil = time.getAsLong() + 60_000;
			persist(next);
			// Any failed attempt also ends the current session.
			session = "";
			throw new IllegalStateException(next.failures >= 5 ? "Too many attempts. Try again in 60 seconds."
					: "That PIN didn't match.");
		}
	}

	/**
	 * Rejects an empty token, so the cleared session string never matches.
	 */
	void require(String token) {
		synchronized (gate) {
			if (token == null || token.isEmpty() || !token.equals(session) || time.getAsLong() >= sessionUntil)
				throw new SecurityException("Unlock the owner panel again.");
		}
	}

	void lock() {
		synchronized (gate) {
			session = "";
			sessionUntil = 0;
		}
	}

	/**
	 * Checks the token again under the lock, since it may have expired during the derivation. The
	 * new State resets failures, lockout and iterations, and clearing the session forces an unlock
	 * with the new PIN.
	 */
	void change(String oldToken, String newPin) throws Exception {
		require(oldToken);
		if (!validPin(newPin))
			throw new IllegalArgumentException("Use a PIN with 6\u201312 digits.");
		byte[] salt = salt();
		byte[] hash = derive(newPin, salt, 600000);
		synchronized (gate) {
			require(oldToken);
			State next = new State();
			next.salt = Base64.getEncoder().encodeToString(salt);
			next.hash = Base64.getEncoder().encodeToString(hash);
			persist(next);
			session = "";
			sessionUntil = 0;
		}
	}
}
