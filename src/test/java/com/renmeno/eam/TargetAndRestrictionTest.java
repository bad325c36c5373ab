/*
 * Checks the two kinds of rule the filter decides by: which paths need authentication under an ACL
 * string, and IP or ID rules that hold on given weekdays and times of day. The weekday and time
 * arguments are built from the moment the class loads, so each rule falls inside or outside "now"
 * whichever day the tests run.
 */
package com.renmeno.eam;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

/** The rules the filter decides by: protected paths, and IP and ID restrictions by weekday and time. */
public class TargetAndRestrictionTest {

	@Test
	public void protectedPathsWithDenyPathsAndExtensions() {
		SSOTargetControl t = new SSOTargetControl();
		t.initACL("/app/*, !/app/free/, !*.css, /top.jsp, /q.jsp?a=1");
		assertTrue(t.needAuthentication("/app/index.jsp"));
		assertTrue(t.needAuthentication("/app/sub/page.jsp?x=1"));
		assertFalse(t.needAuthentication("/app/free/page.jsp"));
		assertFalse(t.needAuthentication("/app/site.css"));
		assertTrue(t.needAuthentication("/top.jsp"));
		assertFalse(t.needAuthentication("/other.jsp"));
		assertTrue(t.needAuthentication("/q.jsp?a=1"));
		assertFalse(t.needAuthentication("/q.jsp?a=2"));
		// an entry without "/" or "/*" at its end is a file: it protects that path only
		t.initACL("/app");
		assertTrue(t.needAuthentication("/app"));
		assertFalse(t.needAuthentication("/app/index.jsp"));
		// An empty list protects every path.
		t.initACL("");
		assertTrue(t.needAuthentication("/any.jsp"));
	}

	static final GregorianCalendar NOW = new GregorianCalendar();
	/**
	 * Calendar weekdays run from 1 (Sunday) to 7, so TODAY % 7 + 1 below turns Saturday (7) into
	 * Sunday (1); MINUTE counts minutes since midnight, e.g. 14:05 gives 845.
	 */
	static final int TODAY = NOW.get(Calendar.DAY_OF_WEEK), MINUTE = NOW.get(Calendar.HOUR_OF_DAY) * 60 + NOW.get(Calendar.MINUTE);
	/** a weekday that is not today, a time range around now and one that leaves now out */
	static final String OTHER_DAY = String.valueOf(TODAY % 7 + 1), AROUND = hm(MINUTE - 30) + "~" + hm(MINUTE + 30),
			NOT_NOW = MINUTE >= 120 ? "00:00~" + hm(MINUTE - 60) : hm(MINUTE + 60) + "~23:59";

	/**
	 * Clamps to 0:0 through 23:59 so a range near midnight stays within one day, and writes no
	 * leading zeros, e.g. 545 gives "9:5".
	 */
	static String hm(int m) {
		m = Math.max(0, Math.min(m, 23 * 60 + 59));
		return m / 60 + ":" + m % 60;
	}

	@Test
	public void ipRestrictionByAddressWeekdayAndTime() throws Exception {
		CompositeRestriction_IP r = new CompositeRestriction_IP();
		r.init("!(10.0.0.1/" + TODAY + "/" + AROUND + ");(10.0.0.0~10.0.0.255/*/*);(192.168.0.1/" + OTHER_DAY
				+ "/*);(192.168.0.2/*/" + NOT_NOW + ");(192.168.0.3/" + TODAY + "," + OTHER_DAY + "/" + AROUND + ")");
		// A matching "!" rule gives -1 and a reason naming the address, a matching allow rule
		// gives 1, and no matching rule gives 0.
		assertEquals(-1, r.isAccessible("10.0.0.1"));
		assertTrue(r.getReason().contains("10.0.0.1"));
		assertEquals(1, r.isAccessible("10.0.0.2"));
		// These rules hold only on another day or outside the current time, so nothing matches and
		// the result is 0.
		assertEquals(0, r.isAccessible("192.168.0.1"));
		assertEquals(0, r.isAccessible("192.168.0.2"));
		assertEquals(1, r.isAccessible("192.168.0.3"));
		assertEquals(0, r.isAccessible("172.16.0.1"));
	}

	@Test
	public void idListsWithSpacesAndIpRangesAcross128Apply() throws Exception {
		CompositeRestriction_ID id = new CompositeRestriction_ID();
		id.init("!(mallory, trudy/*/*);(alice, bob/*/*)");
		assertEquals(-1, id.isAccessible("trudy"));
		assertEquals(1, id.isAccessible("bob"));
		CompositeRestriction_IP ip = new CompositeRestriction_IP();
		// The range's first octet runs from 100 to 200, so it must cover addresses on both sides
		// of 128.
		ip.init("!(100.0.0.0~200.255.255.255/*/*)");
		assertEquals(-1, ip.isAccessible("127.0.0.1"));
		assertEquals(-1, ip.isAccessible("192.168.0.1"));
		assertEquals(0, ip.isAccessible("10.0.0.1"));
	}

	@Test
	public void idRestrictionByIdentityWeekdayAndTime() throws Exception {
		CompositeRestriction_ID r = new CompositeRestriction_ID();
		r.init("!(mallory/" + TODAY + "/" + AROUND + ");(alice,bob/*/*);(carol/" + OTHER_DAY + "/*);(dave/*/" + NOT_NOW
				+ ");!(*/" + OTHER_DAY + "/*)");
		assertEquals(-1, r.isAccessible("mallory"));
		assertTrue(r.getReason().contains("mallory"));
		assertEquals(1, r.isAccessible("bob"));
		assertEquals(0, r.isAccessible("carol"));
		assertEquals(0, r.isAccessible("dave"));
		// A null identity matches none of the rules that hold today; the wildcard deny holds only
		// on the other day.
		assertEquals(0, r.isAccessible(null));
	}
}
