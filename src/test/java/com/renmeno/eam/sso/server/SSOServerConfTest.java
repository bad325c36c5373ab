/*
 * Feeds SSOServerConf.init settings text from memory and checks the static fields it fills.
 */
package com.renmeno.eam.sso.server;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class SSOServerConfTest {

	private static ByteArrayInputStream conf(String text) {
		return new ByteArrayInputStream(text.getBytes());
	}

	@Test
	public void readsTheSettings() throws Exception {
		// In the partner string, the leading 1 sets odd and the fourth field gives the partner
		// port 9002; __tmax_eam_server__ is added to the base URL.
		SSOServerConf.init(conf("com.renmeno.sso.server.thishost=tmaxeamserver1\n"
				+ "com.renmeno.sso.server.log.level=debug\ncom.renmeno.sso.server.share=yes\n"
				+ "com.renmeno.sso.server.share.partner=1,9001,localhost,9002,http://localhost:8081/sso\n"));
		assertEquals("tmaxeamserver1", SSOServerConf.thisHost);
		// Log level debug is read as 7.
		assertEquals(7, SSOServerConf.level);
		assertTrue(SSOServerConf.clustering);
		assertTrue(SSOServerConf.odd);
		assertEquals(9002, SSOServerConf.clusterPartnerPort);
		assertEquals("http://localhost:8081/sso/__tmax_eam_server__", SSOServerConf.clusterPartnerBase.toString());
		assertNull(SSOServerConf.localTarget);
	}

	@Test
	public void refusesAHostNameThatIsNotTheServers() throws Exception {
		try {
			// A thishost not named like tmaxeamserver must make init throw, and the message must
			// name the expected form.
			SSOServerConf.init(conf("com.renmeno.sso.server.thishost=myhost\n"));
			fail();
		} catch (Exception ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("tmaxeamserver"));
		}
	}
}
