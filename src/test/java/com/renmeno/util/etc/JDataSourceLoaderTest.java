/*
 * Checks that JDataSourceLoader builds a data source from a resource bundle with an encrypted user
 * and password, and that a bundle without a driver is refused with the driver key named in the
 * error.
 */
package com.renmeno.util.etc;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.sql.Connection;
import java.util.PropertyResourceBundle;

import org.junit.Test;

import com.renmeno.eam.sso.server.ServerCommon;

public class JDataSourceLoaderTest {

	/**
	 * The same encrypted value serves as both user and password, since both are eam.
	 */
	static final String USER = ServerCommon.encrypt("eam".getBytes()), URL = "jdbc:h2:mem:loader;MODE=PostgreSQL";

	static PropertyResourceBundle bundle(String driverLine) throws Exception {
		// poolsize is left empty, and the loader then uses 3.
		return new PropertyResourceBundle(new StringReader("service.name=eim\n" + driverLine + "\ncom.renmeno.jdbc.url=" + URL
				+ "\ncom.renmeno.jdbc.userid=" + USER + "\ncom.renmeno.jdbc.passwd=" + USER + "\ncom.renmeno.jdbc.poolsize=\n"));
	}

	@Test
	public void aBundleWithStoredUserAndPasswordGivesADataSourceThatConnects() throws Exception {
		JDataSourceLoader loader = new JDataSourceLoader();
		loader.init(bundle("com.renmeno.jdbc.driver=org.h2.Driver"));
		assertEquals("eim", loader.getServiceName());
		assertEquals(3, loader.poolSize());
		try (Connection c = loader.getJDataSource().getConnection()) {
			// H2 upper-cases unquoted user names, so eam comes back as EAM.
			assertEquals("EAM", c.getMetaData().getUserName());
		}
	}

	@Test
	public void aMissingOrEmptyDriverIsRefusedByName() throws Exception {
		// The empty string leaves out the driver line, and the second line gives the driver key an
		// empty value.
		for (String line : new String[] { "", "com.renmeno.jdbc.driver=" })
			try {
				new JDataSourceLoader().init(bundle(line));
				fail(line);
			} catch (Exception e) {
				assertTrue(e.getMessage(), e.getMessage().contains("com.renmeno.jdbc.driver"));
			}
	}
}
