/*
 * Round-trips SSO tokens through encoding with supplied keys of each algorithm and with the
 * built-in keys, and checks that tokens which are foreign, too short or altered all fail with one
 * message. Also checks Common's hash, MAC and HMAC helpers, including from several threads at
 * once.
 */
package com.renmeno.eam;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import com.renmeno.util.Hex;

public class TmaxSSOTokenTest {

	private final Logger logger = new Logger();

	/**
	 * Arguments in order: service name, identity, secret, common field and etc, as assertSame and
	 * the long-field test read them back.
	 */
	private TmaxSSOToken token() {
		return new TmaxSSOToken("api1", "alice", "secret", "alice", "etc", logger);
	}

	/**
	 * Checks b against a's SID and the fixed values token() passes; the time is compared
	 * separately where a test needs it.
	 */
	private void assertSame(TmaxSSOToken a, TmaxSSOToken b) {
		assertEquals(a.getSID(), b.getSID());
		assertEquals("alice", b.getIdentity());
		assertEquals("secret", b.getSecret());
		assertEquals("api1", b.getServiceName());
		assertEquals("etc", b.getETC());
	}

	@Test
	public void encodesAndDecodesWithAKeyOfEachAlgorithm() {
		// Pairs an algorithm with a key length in bytes; the built-in-key test below gives lengths
		// in bits.
		String[][] algs = {{"SEED", "16"}, {"ARIA", "16"}, {"ARIA", "32"}, {"AES", "16"}, {"AES", "32"}};
		for (String[] alg : algs) {
			byte[] raw = new byte[Integer.parseInt(alg[1])];
			for (int i = 0; i < raw.length; i++) raw[i] = (byte) (i * 7 + 3);
			SecretKeySpec key = new SecretKeySpec(raw, alg[0]);
			TmaxSSOToken t = token();
			String encoded = t.getEncoded(key);
			assertNotNull(alg[0] + raw.length, encoded);
			assertSame(t, new TmaxSSOToken(encoded, key, logger));
		}
	}

	@Test
	public void encodesAndDecodesWithTheBuiltInKeys() {
		String[][] algs = {{"SEED", "128"}, {"ARIA", "128"}, {"ARIA", "256"}, {"AES", "128"}, {"AES", "256"}};
		for (String[] alg : algs) {
			TmaxSSOToken t = token();
			String encoded = t.getEncoded(alg[0], Integer.parseInt(alg[1]));
			assertNotNull(alg[0] + alg[1], encoded);
			// With a null key, decoding finds the built-in key the encoder used.
			assertSame(t, new TmaxSSOToken(encoded, null, logger));
		}
	}

	@Test(expected = RuntimeException.class)
	public void aTokenEncodedWithAnOtherKeyNeedsThatKey() {
		String encoded = token().getEncoded(new SecretKeySpec(new byte[16], "AES"));
		// Decoding with the built-in keys must throw for a token made with a supplied key.
		new TmaxSSOToken(encoded, null, logger);
	}

	@Test
	public void aFieldOfMoreThan127BytesComesBackWhole() {
		String common = String.join("", Collections.nCopies(50, "\uAE40")); // 150 bytes in UTF-8
		TmaxSSOToken t = new TmaxSSOToken("api1", "alice", "secret", common, "etc", logger);
		SecretKeySpec key = new SecretKeySpec(new byte[16], "AES");
		TmaxSSOToken back = new TmaxSSOToken(t.getEncoded(key), key, logger);
		assertEquals(common, back.getCommon());
		assertSame(t, back);
		// The issue time survives the round trip as well as the fields assertSame compares.
		assertEquals(t.getTime(), back.getTime());
	}

	@Test
	public void aTokenThatDoesNotDecryptOrReadIsRefusedBelowTheDebugLevel() throws Exception {
		SecretKeySpec key = new SecretKeySpec(new byte[16], "AES");
		String otherKey = token().getEncoded(new SecretKeySpec("0123456789abcdef".getBytes(), "AES"));
		// A hex string whose body is encrypted with the test key but holds too little to be a
		// token.
		String cut = "ffff" + Hex.encode(Common.compute(true, "short".getBytes(), key.getEncoded(), Common.algorithm("AES", 128)));
		String builtIn = token().getEncoded("SEED", 128);
		// Rewrites the token's second hex byte to 0a and leaves the rest as encoded.
		String eleventhKey = builtIn.substring(0, 2) + "0a" + builtIn.substring(4);
		for (String encoded : new String[] {otherKey, cut, eleventhKey})
			try {
				new TmaxSSOToken(encoded, key, logger);
				fail(encoded);
			} catch (RuntimeException ex) {
				// Each of the three failures, wrong key, short body or changed byte, ends in the
				// same formatted message 1200034.
				assertEquals(Common.format(1200034, null), ex.getMessage());
			}
	}

	@Test
	public void hashesAndMacsAreRightFromSeveralThreadsAtOnce() throws Exception {
		// The expected values come from a single call; eight threads then recompute them 2000
		// times each and return false on the first mismatch.
		String mac = Common.generateMac("passwd", "seed"), hash = Hex.encode(Common.hash("data"));
		ExecutorService threads = Executors.newFixedThreadPool(8);
		List<Future<Boolean>> right = new ArrayList<Future<Boolean>>();
		for (int t = 0; t < 8; t++)
			right.add(threads.submit(() -> {
				for (int i = 0; i < 2000; i++)
					if (!mac.equals(Common.generateMac("passwd", "seed")) || !hash.equals(Hex.encode(Common.hash("data")))) return false;
				return true;
			}));
		// shutdown lets the submitted tasks finish; each get() waits for its thread's result.
		threads.shutdown();
		for (Future<Boolean> f : right)
			assertTrue(f.get());
	}

	@Test
	public void hmacVerifiesItsBodyAndRefusesAChangedOne() throws Exception {
		byte[] body = "1700000000000".getBytes(StandardCharsets.UTF_8);
		String mac = Common.generateHmac(body);
		assertTrue(Common.verifyHmac(body, mac));
		// Changing only the last digit of the body must make the same MAC fail.
		assertFalse(Common.verifyHmac("1700000000001".getBytes(StandardCharsets.UTF_8), mac));
	}
}
