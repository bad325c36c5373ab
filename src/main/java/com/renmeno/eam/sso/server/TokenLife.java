/*
 * Records one token's lifetime: its sid, user id, and the service and time at creation and at
 * destruction. Equality compares sid only, and toString joins all fields into one line.
 */
package com.renmeno.eam.sso.server;

public class TokenLife
{
	public String sid;
	public String userid;
	public String serviceWhenCreated;
	public String serviceWhenDestroyed;
	public long created;
	public long destroyed;

	public TokenLife(String sid)
	{
		this.sid = sid;
	}

	public boolean equals(Object o)
	{
		if (o == null || !(o instanceof TokenLife))
			return false;

		TokenLife tl = (TokenLife)o;

		return sid.equals(tl.sid);
	}

	public String toString()
	{
		return sid + ":" + userid + ":" + created + "(" + serviceWhenCreated + "):" + destroyed + "(" + serviceWhenDestroyed + ")";
	}
}
