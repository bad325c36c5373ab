package com.renmeno.eam;

import static org.junit.Assert.*;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

/** A refusal by restriction.id mailed to the admin (access.failure.notify) through MailSender, limited by AccessFailure. */
public class MailNoticeTest {

	static GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
	static WebApp app;

	@BeforeClass
	public static void start() throws Exception {
		smtp.start();
		System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
		app = new WebApp();
		app.agent.setProperty("com.renmeno.eam.filter.check.permission", "yes");
		app.agent.setProperty("com.renmeno.eam.filter.restriction.id", "!bob,carol,dave/*/*;*/*/*");
		notify("yes");
		app.agent.setProperty("com.renmeno.eam.filter.mail.smtp.server", "localhost");
		app.agent.setProperty("com.renmeno.eam.filter.admin.mail", "admin@localhost");
		app.start().behindLicence();
	}

	@AfterClass
	public static void stop() throws Exception {
		app.stop();
		smtp.stop();
	}

	static void notify(String yes) {
		app.agent.setProperty("com.renmeno.eam.filter.access.failure.notify", yes);
	}

	/** the mails the admin holds about the identity, after the mail timer has run (every 3 s) */
	static int mails(String identity) throws Exception {
		Thread.sleep(4000);
		int n = 0;
		for (MimeMessage m : smtp.getReceivedMessagesForDomain("localhost"))
			if (m.getSubject().contains(" " + identity + " ")) n++;
		return n;
	}

	/** logs the identity in; the page it ends at */
	static String refused(String identity) throws Exception {
		String body = new WebApp.Browser().post(app.base + "login.jsp", "id", identity).body;
		assertTrue(body, body.contains("Access denied") && body.contains("Access by user " + identity + " is denied"));
		return body;
	}

	@Test
	public void aRefusedIdentityGetsTheDenyPageAndTheAdminOneMail() throws Exception {
		refused("bob");
		assertEquals(1, mails("bob"));
		MimeMessage m = smtp.getReceivedMessagesForDomain("localhost")[0];
		assertEquals("admin@localhost", m.getAllRecipients()[0].toString());
		assertEquals("Access of user bob from 127.0.0.1 to /app/index.jsp was refused.", m.getSubject());
		assertTrue(GreenMailUtil.getBody(m), GreenMailUtil.getBody(m).contains("Access by user bob is denied"));
	}

	@Test
	public void aRefusalRepeatedQuicklyIsMailedNoMoreThanAccessFailureAllows() throws Exception {
		AccessFailure earlier = new AccessFailure("erin", "127.0.0.1", "/app/index.jsp");
		AccessFailure.check(earlier);
		earlier.time -= AccessFailure.INTERVAL + 1000; // an earlier refusal whose interval is over
		WebApp.Browser b = new WebApp.Browser().post(app.base + "login.jsp", "id", "carol");
		for (int i = 0; i < AccessFailure.MAXCOUNT + 2; i++)
			assertTrue(b.get(app.base + "app/index.jsp").body.contains("Access by user carol is denied"));
		assertEquals(AccessFailure.MAXCOUNT + 1, mails("carol"));
	}

	@Test
	public void withNotifyOffNoMailIsSent() throws Exception {
		notify("no");
		app.store(app.agent, "tmaxeamagent.conf");
		assertTrue(EAMFilter.reload(true, false));
		try {
			refused("dave");
			assertEquals(0, mails("dave"));
		} finally {
			notify("yes");
			app.store(app.agent, "tmaxeamagent.conf");
			EAMFilter.reload(true, false);
		}
	}
}
