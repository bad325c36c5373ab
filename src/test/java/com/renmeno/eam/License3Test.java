/*
 * Runs the command-line licence tool License3 end to end and checks the clock that the server
 * derives from NTP or from a fixed skew. Each test makes a key store with the JDK's keytool in its
 * own temporary directory and writes the unsigned licence XML. Where time is needed, the test
 * starts ntp(), a local NTP responder that also points License3 at itself through a system
 * property and the static NTP_SERVERS array. run() puts the key-store options in front of the
 * test's arguments, captures everything License3.main prints and returns it as text for the
 * assertions.
 */
package com.renmeno.eam;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;
import org.junit.Test;

/** The licence tool License3 and the server's NTP time, against an NTP server of the test's own on this machine. */
public class License3Test {

	/**
	 * Licence input before signing. The -gen run is expected to add a signature and a creation
	 * time, and -verify to print each product's name, version and restriction in that order.
	 */
	static final String UNSIGNED = "<license><info>"
			+ "<product><name>tmaxeamserver</name><version>3.0</version>"
			+ "<restriction><name>expiry</name><value>2027-12-31</value></restriction></product>"
			+ "<product><name>tmaxeamagent</name><version>3.0</version>"
			+ "<restriction><name>host</name><value>agent1</value></restriction></product>"
			+ "</info></license>";

	/** An NTP server on a free UDP port of localhost whose clock is offset ms off; License3 is pointed at it. */
	static DatagramSocket ntp(final long offset) throws IOException {
		// Port 0 lets the system choose a free port, which getLocalPort later hands to License3.
		final DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("localhost"));
		Thread t = new Thread(() -> {
			try {
				// Answers one request per loop. Closing the socket makes receive throw a
				// SocketException, an IOException, and the empty catch then ends the thread.
				while (true) {
					NtpV3Impl req = new NtpV3Impl(), res = new NtpV3Impl();
					socket.receive(req.getDatagramPacket());
					// The reply's time is the local clock plus offset, so a client sees an offset
					// of about offset ms; ntp(90000) should give roughly 90000.
					TimeStamp now = TimeStamp.getNtpTime(System.currentTimeMillis() + offset);
					res.setMode(NtpV3Packet.MODE_SERVER);
					res.setVersion(3);
					res.setStratum(1);
					// Echoing the request's transmit time as the originate time lets the client
					// pair the reply with its request.
					res.setOriginateTimeStamp(req.getTransmitTimeStamp());
					res.setReceiveTimeStamp(now);
					res.setTransmitTime(now);
					DatagramPacket p = res.getDatagramPacket();
					// The reply goes back to the address and port the request came from.
					p.setSocketAddress(req.getDatagramPacket().getSocketAddress());
					socket.send(p);
				}
			} catch (IOException closed) {
			}
		});
		// A daemon thread still blocked in receive cannot keep the JVM running.
		t.setDaemon(true);
		t.start();
		// A system property and a static field, so both remain set for later tests in the same
		// JVM.
		System.setProperty("com.renmeno.ntp.port", String.valueOf(socket.getLocalPort()));
		License3.NTP_SERVERS = new String[] {"localhost"};
		return socket;
	}

	/**
	 * JUnit creates a new instance for each test, so each test gets a fresh directory; the
	 * constructor only declares the IOException this initializer can throw.
	 */
	final File dir = Files.createTempDirectory("licence").toFile();

	public License3Test() throws IOException {
	}

	/** a key store made by keytool, as the README shows */
	File keystore(String alg, int size) throws Exception {
		File ks = new File(dir, alg + ".jks");
		// Uses keytool from the running JDK, with alias 'licence' and password 'secret', the same
		// values run() passes to License3.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
				"-keystore", ks.getPath(), "-storetype", "JKS", "-storepass", "secret", "-keypass", "secret", "-alias",
				"licence", "-keyalg", alg, "-keysize", String.valueOf(size), "-dname", "CN=Licence", "-validity", "30")
				.inheritIO().start();
		// A nonzero exit fails the test here, not later on a missing store.
		assertEquals(0, p.waitFor());
		return ks;
	}

	/** what License3.main prints to stdout and stderr */
	String run(File ks, String... args) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Both streams share one buffer, so lines keep the order they were printed in; finally
		// restores the streams even if main throws.
		PrintStream o = System.out, e = System.err, ps = new PrintStream(out, true);
		System.setOut(ps);
		System.setErr(ps);
		try {
			String[] common = {"-keystore", ks.getPath(), "-storepass", "secret", "-alias", "licence"};
			// For example, the 6 common items plus {-verify, -in, f} give a 9-item array.
			String[] all = Arrays.copyOf(common, common.length + args.length);
			System.arraycopy(args, 0, all, common.length, args.length);
			License3.main(all);
		} finally {
			System.setOut(o);
			System.setErr(e);
		}
		o.print(out);
		return out.toString();
	}

	@Test
	public void signsWithADsaKeyAndVerifiesBothProducts() throws Exception {
		File in = new File(dir, "unsigned.xml"), out = new File(dir, "signed.xml"), ks = keystore("DSA", 1024);
		Files.write(in.toPath(), UNSIGNED.getBytes("utf-8"));
		try (DatagramSocket s = ntp(0)) {
			// Signing runs while the NTP server is up; the file must then hold a non-empty
			// signature and a creation time that starts with a date.
			assertTrue(run(ks, "-gen", "-in", in.getPath(), "-out", out.getPath()).contains("license generated successfully"));
		}
		String signed = new String(Files.readAllBytes(out.toPath()), "utf-8");
		assertTrue(signed, signed.matches("(?s).*<signature>[^<]+</signature>.*<creation>\\d{4}-\\d\\d-\\d\\d .*"));
		// Runs after the NTP socket is closed and still expects success.
		String verified = run(ks, "-verify", "-in", out.getPath());
		assertTrue(verified, verified.contains("license verified successfully"));
		assertTrue(verified, verified.contains("Product name=tmaxeamserver\n\tversion=3.0\n\trestriction(expiry)=2027-12-31"));
		assertTrue(verified, verified.contains("Product name=tmaxeamagent\n\tversion=3.0\n\trestriction(host)=agent1"));
	}

	@Test
	public void signsAndVerifiesAtOnceWithAnRsaKeyAndRefusesAChangedFile() throws Exception {
		File in = new File(dir, "unsigned.xml"), out = new File(dir, "signed.xml"), ks = keystore("RSA", 2048);
		Files.write(in.toPath(), UNSIGNED.getBytes("utf-8"));
		try (DatagramSocket s = ntp(0)) {
			String both = run(ks, "-gen", "-verify", "-in", in.getPath(), "-out", out.getPath());
			assertTrue(both, both.contains("license verified successfully") && both.contains("restriction(host)=agent1"));
		}
		// Changing the signed text without signing it again must fail with the signature message.
		Files.write(out.toPath(), new String(Files.readAllBytes(out.toPath()), "utf-8").replace("agent1", "agent2").getBytes("utf-8"));
		String changed = run(ks, "-verify", "-in", out.getPath());
		assertTrue(changed, changed.contains("invalid license:invalid signature"));
		assertFalse(changed, changed.contains("verified successfully"));
		// the NTP server gone: no time, no licence
		out.delete();
		// With no NTP server, generation must fail and write nothing. The file was deleted first,
		// so the exists check applies to this run.
		String noTime = run(ks, "-gen", "-in", in.getPath(), "-out", out.getPath());
		assertTrue(noTime, noTime.contains("can't get accurate time") && noTime.contains("generating license failure"));
		assertFalse(out.exists());
		String usage = run(ks, "-gen", "-in", in.getPath());
		assertTrue(usage, usage.contains("license output path not specified") && usage.contains("-gen -keystore mystore.jks"));
	}

	@Test
	public void theServerTakesItsClockOffsetFromNtpAndLogsIt() throws Exception {
		WebApp app = new WebApp();
		app.server.setProperty("com.renmeno.sso.server.check.ntp.interval", "1");
		app.server.setProperty("com.renmeno.sso.server.log.level", "debug");
		try (DatagramSocket s = ntp(90000)) {
			app.start().behindLicence();
			// With the NTP server 90000 ms ahead, getTime must run about that far ahead of the
			// local clock, within 1000 ms.
			long offset = Common.getTime() - System.currentTimeMillis();
			assertTrue(String.valueOf(offset), Math.abs(offset - 90000) < 1000);
			StringBuilder log = new StringBuilder();
			// All log files are read together; the pattern needs the sync line, with an offset of
			// 89xxx or 90xxx ms, before the line that starts the sync.
			for (File f : new File(app.conf, "logs").listFiles())
				log.append(new String(Files.readAllBytes(f.toPath()), "utf-8"));
			assertTrue(log.toString(), log.toString().matches("(?s).*The time was synchronized to .*; the offset is (89|90)\\d{3} ms.*"
					+ "NTP time sync was started \\(every 1 hours\\).*"));
		} finally {
			app.stop();
		}
	}

	@Test
	public void aFixedSkewSetsTheOffset() throws Exception {
		// A configured skew of -5000 ms must put getTime 5000 ms behind the local clock, within 50
		// ms.
		com.renmeno.eam.sso.server.SSOServerConf.init(new java.io.ByteArrayInputStream(
				"com.renmeno.sso.server.thishost=tmaxeamserver\ncom.renmeno.sso.server.time.skew=-5000\n".getBytes()));
		assertEquals(-5000, Common.getTime() - System.currentTimeMillis(), 50);
	}
}
