package com.renmeno.eam;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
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
		// The agent's mail sender takes its port from this system property. The account test
		// points it at its own server and sets it back afterwards.
		System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
		app = new WebApp();
		app.agent.setProperty("com.renmeno.eam.filter.check.permission", "yes");
		app.agent.setProperty("com.renmeno.eam.filter.restriction.id", "!bob,carol,dave,frank,gina/*/*;*/*/*");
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
		// Four seconds cover one full run of the 3 s timer.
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
		// MAXCOUNT + 2 refusals in a row must give exactly MAXCOUNT + 1 mails, one fewer than the
		// refusals.
		assertEquals(AccessFailure.MAXCOUNT + 1, mails("carol"));
	}

	/** an SMTP server of the test's own that takes a mail only after a login (AUTH PLAIN) with its one account */
	static class AccountSmtp extends Thread {
		final ServerSocket socket = new ServerSocket(0);
		/**
		 * Volatile because the test thread swaps the account while this thread checks logins.
		 */
		volatile String account;
		/** "user: the mail's text" */
		final List<String> mails = new CopyOnWriteArrayList<String>();

		AccountSmtp(String user, String password) throws IOException {
			account = user + "\0" + password;
			setDaemon(true);
			start();
		}

		public void run() {
			while (true)
				try (Socket s = socket.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "utf-8"));
					PrintStream out = new PrintStream(s.getOutputStream(), true, "utf-8");
					String user = null;
					out.print("220 smtp\r\n");
					for (String l; (l = in.readLine()) != null && !l.equalsIgnoreCase("QUIT");) {
						String c = l.toUpperCase();
						if (c.startsWith("EHLO")) out.print("250-smtp\r\n250 AUTH PLAIN\r\n");
						else if (c.startsWith("AUTH PLAIN")) {
							// A bare "AUTH PLAIN" is 10 characters. The client sent no initial
							// response, so the server asks with 334 and reads the credentials from
							// the next line.
							if (l.trim().length() == 10) {
								out.print("334 \r\n");
								l = "AUTH PLAIN " + in.readLine();
							}
							String login = new String(Base64.getDecoder().decode(l.substring(11).trim()), "utf-8");
							// PLAIN carries authzid, user and password separated by NUL, so
							// matching the end ignores any authzid. A wrong pair leaves user null,
							// and MAIL is then refused with 530.
							user = login.endsWith("\0" + account) ? account.split("\0")[0] : null;
							out.print(user == null ? "535 5.7.8 Bad account\r\n" : "235 2.7.0 OK\r\n");
						} else if (c.startsWith("MAIL")) out.print(user == null ? "530 5.7.0 Authentication required\r\n" : "250 OK\r\n");
						else if (c.startsWith("DATA")) {
							out.print("354 go on\r\n");
							// The sending account prefixes the text so the test can tell which
							// login delivered each mail.
							StringBuilder text = new StringBuilder(user + ": ");
							for (String d; !(d = in.readLine()).equals(".");)
								text.append(d).append('\n');
							mails.add(text.toString());
							out.print("250 OK\r\n");
						} else out.print("250 OK\r\n");
					}
					out.print("221 bye\r\n");
				} catch (IOException ex) {
					// Closing the socket from the test makes accept throw, which ends this thread.
					return;
				}
		}
	}

	/** the agent's settings with the mail account, saved over the agent's configuration page */
	static void account(String user, String password) throws Exception {
		app.agent.setProperty("com.renmeno.eam.filter.mail.userid", user);
		app.agent.setProperty("com.renmeno.eam.filter.mail.userpass", password);
		app.configureAgent();
	}

	@Test
	public void withAnAccountTheMailGoesThroughItAndAfterAChangeThroughTheNewOne() throws Exception {
		AccountSmtp server = new AccountSmtp("eam", "first");
		String port = String.valueOf(server.socket.getLocalPort());
		Properties props = new Properties();
		props.put("mail.smtp.host", "localhost");
		props.put("mail.smtp.port", port);
		MimeMessage unauthenticated = new MimeMessage(Session.getInstance(props));
		unauthenticated.setFrom(new InternetAddress("admin@localhost"));
		unauthenticated.setRecipients(MimeMessage.RecipientType.TO, "admin@localhost");
		unauthenticated.setText("no login");
		try {
			// A send without a login must fail with 530, so the mails counted later prove the
			// agent logged in.
			Transport.send(unauthenticated);
			fail();
		} catch (MessagingException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("530 5.7.0"));
		}
		System.setProperty("mail.smtp.port", port);
		try {
			account("eam", "first");
			refused("frank");
			// Called only to wait for the mail timer; its count is not used.
			mails("frank");
			// The server accepts only the new pair before the agent is told, so the second mail
			// can pass only with the changed settings.
			server.account = "eam2\0second";
			account("eam2", "second");
			refused("gina");
			mails("gina");
			assertEquals(2, server.mails.size());
			assertTrue(server.mails.get(0), server.mails.get(0).startsWith("eam: ") && server.mails.get(0).contains("user frank "));
			assertTrue(server.mails.get(1), server.mails.get(1).startsWith("eam2: ") && server.mails.get(1).contains("user gina "));
		} finally {
			// Restores the GreenMail port and an empty account for the other tests. Closing the
			// socket stops the server thread.
			System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
			account("", "");
			server.socket.close();
		}
	}

	@Test
	public void withNotifyOffNoMailIsSent() throws Exception {
		notify("no");
		// notify changes only the properties in memory, so the file is stored and the filter
		// reloaded for the change to take effect.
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
