package com.renmeno.eam;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class TmaxSSOTokenTest {

	private final Logger logger = new Logger();

	private TmaxSSOToken token() {
		return new TmaxSSOToken("api1", "alice", "secret", "alice", "etc", logger);
	}

	private void assertSame(TmaxSSOToken a, TmaxSSOToken b) {
		assertEquals(a.getSID(), b.getSID());
		assertEquals("alice", b.getIdentity());
		assertEquals("secret", b.getSecret());
		assertEquals("api1", b.getServiceName());
		assertEquals("etc", b.getETC());
	}

	@Test
	public void encodesAndDecodesWithAKeyOfEachAlgorithm() {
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
			assertSame(t, new TmaxSSOToken(encoded, null, logger));
		}
	}

	@Test(expected = RuntimeException.class)
	public void aTokenEncodedWithAnOtherKeyNeedsThatKey() {
		String encoded = token().getEncoded(new SecretKeySpec(new byte[16], "AES"));
		new TmaxSSOToken(encoded, null, logger);
	}

	@Test
	public void hmacVerifiesItsBodyAndRefusesAChangedOne() throws Exception {
		byte[] body = "1700000000000".getBytes(StandardCharsets.UTF_8);
		String mac = Common.generateHmac(body);
		assertTrue(Common.verifyHmac(body, mac));
		assertFalse(Common.verifyHmac("1700000000001".getBytes(StandardCharsets.UTF_8), mac));
	}
}
