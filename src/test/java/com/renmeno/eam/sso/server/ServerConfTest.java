/*
 * Starts a full WebApp and checks SSOServerConf while it runs. A change must be saved to
 * tmaxeamserver.conf, leave other settings as they were, and take effect at once. Every setting
 * key must have a description of its own.
 */
package com.renmeno.eam.sso.server;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;

import org.junit.Test;

import com.renmeno.eam.Common;
import com.renmeno.eam.WebApp;

public class ServerConfTest {

	@Test
	public void theServerConfigurationIsReadWrittenReloadedAndDescribed() throws Exception {
		WebApp app = new WebApp().start().behindLicence();
		try {
			Properties now = SSOServerConf.getProperties();
			assertEquals("tmaxeamserver", now.getProperty(SSOServerConf.THISHOST));
			Properties change = new Properties();
			change.setProperty(SSOServerConf.LOGLEVEL, "debug");
			change.setProperty(SSOServerConf.TIMEDIFF, "3000");
			// The file is then read back to check that the change was written and LOGDIR was kept.
			assertTrue(SSOServerConf.setProperties(change, true, true));
			Properties file = new Properties();
			try (InputStream in = new FileInputStream(new File(app.conf, "tmaxeamserver.conf"))) {
				file.load(in);
			}
			assertEquals("debug", file.getProperty(SSOServerConf.LOGLEVEL));
			assertEquals(app.server.getProperty(SSOServerConf.LOGDIR), file.getProperty(SSOServerConf.LOGDIR));
			// The new level applies at once: debug is 7.
			assertEquals(7, SSOServerConf.level);
			assertEquals("tmaxeamserver", SSOServerConf.getProperties().getProperty(SSOServerConf.THISHOST));
			// TIMEDIFF 3000 puts Common.getTime 3000 ms ahead of the clock, give or take 50 ms.
			assertEquals(3000, Common.getTime() - System.currentTimeMillis(), 50);

			// every known key has a description of its own
			java.util.Set<String> descs = new java.util.HashSet<String>();
			int keys = 0;
			// Keys are found by reflection as final String constants whose value starts with
			// com.renmeno.sso.server.
			for (Field f : SSOServerConf.class.getDeclaredFields())
				if (f.getType() == String.class && Modifier.isFinal(f.getModifiers())
						&& ((String) f.get(null)).startsWith("com.renmeno.sso.server.")) {
					keys++;
					descs.add(SSOServerConf.desc((String) f.get(null)));
				}
			// The count must change when a key is added.
			assertEquals(37, keys);
			// If the set is as large as the key count, no two keys share a description.
			assertEquals(keys, descs.size());
			// Message 1100047 is what desc gives for an unknown key, so no known key may fall back
			// to it.
			assertFalse(descs.contains(Common.format(1100047, null, false)));
			assertEquals(Common.format(1100047, null, false), SSOServerConf.desc("no.such.key"));
		} finally {
			app.stop();
		}
	}
}
