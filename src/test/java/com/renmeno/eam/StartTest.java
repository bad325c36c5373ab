/*
 * Starts the application without behindLicence() and checks that the server address answers 406
 * while a protected page is still served at its own address, with an empty user name.
 */
package com.renmeno.eam;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

	@Test
	public void withoutALicenceTheServerAnswers406AndTheFilterLetsRequestsThrough() throws Exception {
		WebApp app = new WebApp().start();
		try {
			assertEquals(406, new WebApp.Browser().get(app.base + "__tmax_eam_server__").status);
			WebApp.Browser b = new WebApp.Browser().get(app.base + "app/index.jsp");
			assertEquals(app.base + "app/index.jsp", b.url);
			assertTrue(b.body.contains("Logged in as <b></b>"));
		} finally {
			app.stop();
		}
	}
}
