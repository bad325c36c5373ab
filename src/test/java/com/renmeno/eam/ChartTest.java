/*
 * Tests the charts drawn from an AccessLog. The first test starts a WebApp whose servlet has
 * SimpleJFreeChart draw a chart into the caller's HTTP session, then checks that the chart URL
 * serves each session its own PNG of the requested size. The second test moves the clock and
 * checks the bar and line datasets of a log over today in UTC+9. The static log is set by the test
 * and read by the servlet on each request.
 */
package com.renmeno.eam;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class ChartTest {

	/** what the browser b downloads from url, with its cookies */
	static byte[] get(String url, WebApp.Browser b) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (b.cookies.containsKey("JSESSIONID")) c.setRequestProperty("Cookie", "JSESSIONID=" + b.cookies.get("JSESSIONID"));
		assertEquals(200, c.getResponseCode());
		assertEquals("image/png", c.getContentType());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	static AccessLog log;

	/** the host's page: draws the chart of the kind and size asked for into its user's session */
	public static class ChartPage extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
			String kind = req.getParameter("kind");
			int w = Integer.parseInt(req.getParameter("w")), h = Integer.parseInt(req.getParameter("h"));
			if (kind.equals("bar")) SimpleJFreeChart.createBarChart(log, w, h, req.getSession());
			else if (kind.equals("xybar")) SimpleJFreeChart.createXYBarChart(log, w, h, req.getSession());
			else SimpleJFreeChart.createLineChart(log, w, h, req.getSession());
		}
	}

	@Test
	public void theChartsOfAnAccessLogAreServedAsPngEachToItsUser() throws Exception {
		System.setProperty("java.awt.headless", "true");
		WebApp app = new WebApp();
		app.servlets.put("/chart", ChartPage.class);
		app.start();
		String url = app.base + "__tmax_eam_display_chart__", page = app.base + "chart?kind=";
		try {
			WebApp.Browser alice = new WebApp.Browser(), bob = new WebApp.Browser();
			// Before any chart is drawn, alice still gets a 200 PNG answer, with an empty body.
			assertEquals(0, get(url, alice).length);
			// from 9:00 to 10:00 of today (the log's day starts at 0:00 UTC+9)
			long today = (Common.getTime() + 32400000L) / 86400000L * 86400000L - 32400000L;
			log = new AccessLog("agent1", false, 540, 600);
			// m runs 0, 7, …, 56, nine rounds. Each round logs an index hit at minute 540+m with
			// count 1 + m % 3, and a logout hit five minutes later with count 2.
			for (int m = 0; m < 60; m += 7) {
				log.add(today + (540 + m) * 60000L, true, "/app/index.jsp", 1 + m % 3);
				log.add(today + (545 + m) * 60000L, true, "/app/logout.jsp", 2);
			}
			// Minutes 540 to 550 hold the index hits of m 0 and 7, with counts 1 and 2. Their
			// total of 3 shows that getCount sums counts; m 14, at minute 554, falls outside.
			assertEquals(3, log.getCount(540, 550, "/app/index.jsp"));
			alice.get(page + "bar&w=640&h=480");
			bob.get(page + "line&w=400&h=200"); // another user draws his chart meanwhile
			assertPng(get(url, alice), 640, 480);
			alice.get(page + "xybar&w=500&h=300");
			assertPng(get(url, alice), 500, 300);
			// bob still gets his 400x200 line chart after alice drew twice, so charts are kept per
			// session, not in one shared slot.
			assertPng(get(url, bob), 400, 200);
		} finally {
			app.stop();
		}
	}

	@Test
	public void bucketsAndPointsCoverTheRangeOfTodayInUtc9Once() throws Exception {
		long now = System.currentTimeMillis();
		long today = (now + 32400000L) / 86400000L * 86400000L - 32400000L;
		// The argument is the distance from the system clock; the finally block sets it back to 0.
		Common.initTime(today + 90 * 60000L - now); // the clock at 1:30 in UTC+9
		try {
			// The log starts over minutes 0 to 60, while the hits below run up to minute 119.
			AccessLog log = new AccessLog("agent1", false, 0, 60);
			for (int m : new int[] { 0, 1, 2, 30, 60, 119 })
				log.add(today + m * 60000L, true, "/app/index.jsp", 1);
			// Minutes 0, 1 and 2 each add 1, so the range 0 to 3 gives 3.
			assertEquals(3, log.getCount(0, 3, "/app/index.jsp"));
			java.lang.reflect.Method bar = SimpleJFreeChart.class.getDeclaredMethod("createDatasetBar", AccessLog.class);
			bar.setAccessible(true);
			org.jfree.data.category.CategoryDataset d = (org.jfree.data.category.CategoryDataset) bar.invoke(null, log);
			// Twenty columns over 60 minutes fits three-minute buckets, the first holding minutes
			// 0 to 2 with the value 3.
			assertEquals(20, d.getColumnCount());
			assertEquals(3, d.getValue(0, 0).intValue());
			// Widened to 120 minutes, the buckets must count all six hits, 60 and 119 included,
			// each exactly once.
			log.to = 120;
			d = (org.jfree.data.category.CategoryDataset) bar.invoke(null, log);
			int sum = 0;
			for (int c = 0; c < d.getColumnCount(); c++)
				sum += d.getValue(0, c).intValue();
			assertEquals(6, sum);
			org.jfree.data.xy.IntervalXYDataset line = SimpleJFreeChart.createDatasetLine(log);
			// One point per minute over 120 minutes; the first and the last point each hold one
			// hit.
			assertEquals(120, line.getItemCount(0));
			assertEquals(1, line.getY(0, 0).intValue());
			assertEquals(1, line.getY(0, 119).intValue());
		} finally {
			Common.initTime(0);
		}
	}

	static void assertPng(byte[] png, int w, int h) throws Exception {
		BufferedImage image = ImageIO.read(new java.io.ByteArrayInputStream(png));
		assertEquals(w, image.getWidth());
		assertEquals(h, image.getHeight());
	}
}
