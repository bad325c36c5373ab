/*
 * Throttles repeated failures keyed by identity, IP address and resource. A shared list, guarded
 * by the synchronized check, holds one entry per key, and each entry touched is moved to the end,
 * so the list runs from oldest to newest update. check returns false once the same key has failed
 * more than MAXCOUNT times, with each repeat arriving within INTERVAL milliseconds of the previous
 * one.
 */
package com.renmeno.eam;

import java.util.ArrayList;
import java.util.List;

public class AccessFailure {

	public long time;
	public String identity,resource,ipaddr;

	public int count;

	static final long INTERVAL = 10000;
	static final int MAXCOUNT = 3;
	static private List buffer;

	static { buffer = new ArrayList(); }

	public AccessFailure(String identity,String ipaddr,String resource) {
		this.time = Common.getTime();
		this.identity = identity;
		this.resource = resource;
		this.ipaddr = ipaddr;
	}

	public boolean equals(Object o) {
		if (o == null || !(o instanceof AccessFailure)) {
			return false;
		}
		AccessFailure af = (AccessFailure) o;
		return identity.equals(af.identity) && resource.equals(af.resource) && ipaddr.equals(af.ipaddr);
	}

	public static boolean check(String identity, String ipaddr, String resource) {
		return check(new AccessFailure(identity,resource,ipaddr));
	}

	/**
	 * The finally block walks from the newest end of the list. At the first entry older than
	 * INTERVAL, it clears that entry and everything before it, relying on the list being ordered
	 * by last update.
	 */
	public static synchronized boolean check(AccessFailure af) {
		int idx = buffer.indexOf(af);
		long curr = Common.getTime();
		try {
			if (idx < 0) {
				buffer.add(af);
				return true;
			}
			AccessFailure existing = (AccessFailure) buffer.remove(idx);
			if (curr - existing.time > INTERVAL) {
				if (idx < buffer.size()) {
					buffer.subList(0,idx).clear();
				} else {
					buffer.clear();
				}
				buffer.add(af);
				return true;
			} else {
				existing.count++;
				existing.time = curr;
				buffer.add(existing);
				if (existing.count > MAXCOUNT) {
					return false;
				}
				return true;
			}
		} finally {
			// INTERVAL 이 지난 오래된 항목 정리
			for (int i = buffer.size()-1; i >= 0; i--) {
				AccessFailure old = (AccessFailure) buffer.get(i);
				if (curr - old.time > INTERVAL) {
					if (i+1 < buffer.size()) {
						buffer.subList(0,i+1).clear();
					} else {
						buffer.clear();
					}
					break;
				}
			}
		}
	}

}
