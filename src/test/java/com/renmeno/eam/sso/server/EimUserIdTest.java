/*
 * Repeats the EIM setup with token.type=userid, replacing EimTest's shared app so that
 * EimTest.login and agentToken act on this server. Kim's local id kim.a on api1 (id type 2) must
 * lead through unique id u1 to agent1's account kim.b.
 */
package com.renmeno.eam.sso.server;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.renmeno.eam.TmaxSSOToken;
import com.renmeno.eam.WebApp;

/** EIM mode with the agent asking for tokens by user id (token.type=userid). */
public class EimUserIdTest {

	@BeforeClass
	public static void setUp() throws Exception {
		EimTest.app = EimTest.start("userid");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		EimTest.app.stop();
	}

	@Test
	public void localIdLoginIsMappedThroughTheUniqueIdToTheAgentsAccount() throws Exception {
		WebApp.Browser b = EimTest.login("kim.a", "2");
		assertTrue(b.body, b.body.contains("Logged in as <b>kim.b</b>"));
		TmaxSSOToken t = EimTest.agentToken(b);
		assertEquals("pb", t.getSecret());
		assertEquals("u1", t.getUID());
		assertEquals("etc-b", t.getETC());
	}
}
