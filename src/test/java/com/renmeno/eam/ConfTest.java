/*
 * Checks how the agent (EAMAgentConf) and the API (SSOAPIConf) read property text. The algorithm,
 * key size, key mode and log targets come from the keys. An invalid or missing setting throws with
 * the key in the message. setProperties writes a change into the file while keeping the keys it
 * does not name.
 */
package com.renmeno.eam;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

public class ConfTest {

	private static ByteArrayInputStream conf(String text) {
		return new ByteArrayInputStream(text.getBytes());
	}

	@Test
	public void agentReadsItsSettingsAndRefusesAnUnknownKeyMode() throws Exception {
		String good = "com.renmeno.eam.filter.thishost=agent1\n"
				+ "com.renmeno.eam.filter.server.path.master=http://localhost:8080/\n"
				+ "com.renmeno.eam.filter.security.algorithm=aes256-cbc\n"
				+ "com.renmeno.eam.filter.log=yes\ncom.renmeno.eam.filter.log.target=session, ACCESS\n";
		EAMAgentConf.init(conf(good));
		// aes256-cbc yields the AES algorithm and a 256-bit key.
		assertEquals("AES", EAMAgentConf.algorithm);
		assertEquals(256, EAMAgentConf.keysize);
		// The target list "session, ACCESS" is trimmed and matched ignoring case, so only session
		// and access are on.
		assertFalse(EAMAgentConf.localTarget.runtime);
		assertTrue(EAMAgentConf.localTarget.session && EAMAgentConf.localTarget.access);
		try {
			EAMAgentConf.init(conf(good + "com.renmeno.eam.filter.security.key.mode=static\n"));
			fail();
		} catch (Exception ex) {
			// The exception names the offending key.
			assertTrue(ex.getMessage().contains("key.mode"));
		}
	}

	@Test
	public void apiReadsItsSettingsAndRefusesAMissingServer() throws Exception {
		SSOAPIConf.init(conf("com.renmeno.sso.api.thishost=api1\n"
				+ "com.renmeno.sso.api.server.path.master=http://localhost:8080/\n"
				+ "com.renmeno.sso.api.security.key.mode=fixed\ncom.renmeno.sso.api.log=yes\n"));
		assertTrue(SSOAPIConf.fixed);
		// With no algorithm key the API uses SEED; with no log.target, LogTarget turns all four
		// kinds on.
		assertEquals("SEED", SSOAPIConf.algorithm);
		assertTrue(SSOAPIConf.localTarget.runtime && SSOAPIConf.localTarget.statics);
		try {
			SSOAPIConf.init(conf("com.renmeno.sso.api.thishost=api1\n"));
			fail();
		} catch (Exception ex) {
			assertTrue(ex.getMessage().contains("server.path.master"));
		}
	}

	@Test
	public void anUpdateOfTheApiSettingsKeepsTheOnesItDoesNotName() throws Exception {
		File file = File.createTempFile("tmaxeamapi", ".conf");
		Files.write(file.toPath(), "com.renmeno.sso.api.thishost=api1\ncom.renmeno.sso.api.server.path.master=http://localhost:8080/\n".getBytes());
		SSOAPIConf.init(file.getPath());
		Properties p = new Properties();
		p.setProperty(SSOAPIConf.LOGLEVEL, "debug");
		// The second init rereads the file, which must still hold thishost next to the new log
		// level, read back as 7.
		assertTrue(SSOAPIConf.setProperties(p, true));
		SSOAPIConf.init(file.getPath());
		assertEquals("api1", SSOAPIConf.thisHost);
		assertEquals(7, SSOAPIConf.level);
	}
}
