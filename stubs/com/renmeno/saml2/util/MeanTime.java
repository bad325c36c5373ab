// Stand-in for the SAML 2.0 library's MeanTime: written from this project's callers.
package com.renmeno.saml2.util;

import java.util.Date;

/**
 * A clock corrected by the offset given with setTime (e.g. a time-server time).
 */
public class MeanTime {

	private volatile long offset;

	/** the current correct time in milliseconds; later dates keep this offset to the local clock */
	public void setTime(long time) {
		offset = time - System.currentTimeMillis();
	}

	public Date getDate() {
		return new Date(System.currentTimeMillis() + offset);
	}
}
