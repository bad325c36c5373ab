/*
 * Holds a list of single-sign-on sessions, each with its own sub-sessions, and converts it to and
 * from bytes and into status counts. Bytes pass through getInstance and encode at three nested
 * levels (SessionLog, SSOSession, SubSession), and each level reads its fields in the order it
 * writes them. addLogin and addLogout create or update sub-sessions, and getStatus works out each
 * one's state from its stored times and the current time. filter and merge walk the sessions,
 * count statuses and return a new SessionLog inside an AnalyzedData, and they may change the
 * sub-session lists of the sessions passed in.
 */
package com.renmeno.eam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

public class SessionLog implements Serializable {
	/**
	 * Encoded as one byte, 1 for true and 0 for false; on reading, any positive byte means true.
	 */
	public boolean remote;
	/**
	 * Elements must be SSOSession, because every reader here casts them to that type.
	 */
	public ArrayList list;
	/**
	 * The sign of each status code matters: LOGOUT is negative, TIMEOUT is zero, and ACTIVE and
	 * RELOGIN are positive; filter depends on this in its sign test.
	 */
	public static final byte ACTIVE = 1;
	public static final byte RELOGIN = 2;
	public static final byte TIMEOUT = 0;
	public static final byte LOGOUT = -1;

	/**
	 * Reads a remote flag byte, an int count, then that many encoded SSOSession records; on
	 * IOException it prints the error and returns null instead of throwing.
	 */
	public static SessionLog getInstance(InputStream bai) {
		try {
			// read returns -1 at end of stream, so an empty stream gives remote false before
			// getInt is reached.
			boolean remote = bai.read() > 0;
			int size = Common.getInt(bai);
			ArrayList list = new ArrayList();
			for (int i = 0; i < size; i++) {
				list.add(SSOSession.getInstance(bai));
			}
			return new SessionLog(remote, list);
		} catch (IOException ex) {
			System.out.println("[TMAXEAM]"
					+ Common.format(1000000, new Object[] { Common.toString(ex) }));
			return null;
		}
	}

	/**
	 * Linear search comparing sid strings; returns the first match, or null if no session has that
	 * sid.
	 */
	public SSOSession getSession(String sid) {
		Iterator itr = list.iterator();
		while (itr.hasNext()) {
			SSOSession sso = (SSOSession) itr.next();
			if (sso.sid.equals(sid))
				return sso;
		}
		return null;
	}

	/**
	 * Writes fields in the same order getInstance reads them; it prints any IOException and
	 * returns null.
	 */
	public byte[] encode() {
		// remote : 1byte
		// list.size
		// list
		try {
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			bao.write(remote ? 1 : 0);
			int size = list.size();
			Common.toBytes(size, bao);
			Iterator itr = list.iterator();
			while (itr.hasNext()) {
				SSOSession ss = (SSOSession) itr.next();
				bao.write(ss.encode());
			}
			return bao.toByteArray();
		} catch (IOException ex) {
			System.out.println("[TMAXEAM]"
					+ Common.format(1000000, new Object[] { Common.toString(ex) }));
			return null;
		}
	}

	/**
	 * Any code that is not one of the four status constants maps to "(unknown)".
	 */
	public static String toString(int status) {
		switch (status) {
		case ACTIVE:
			return "active";
		case RELOGIN:
			return "(re)active";
		case TIMEOUT:
			return "timeout";
		case LOGOUT:
			return "logout";
		default:
			return "(unknown)";
		}
	}

	public SessionLog(boolean remote, ArrayList list) {
		this.remote = remote;
		this.list = list;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			sb.append(list.get(i).toString());
		}
		return sb.toString();
	}

	/**
	 * Keeps only the sub-sessions whose current status matches the requested one and counts those
	 * that remain. A session is dropped when none of its sub-sessions is left. The sessions in the
	 * returned log are the same objects as in the input, so the input log loses the same
	 * sub-sessions.
	 */
	public static AnalyzedData filter(SessionLog log, byte status) {
		ArrayList _list = new ArrayList();
		int active = 0;
		int timeout = 0;
		int logout = 0;
		int total = 0;
		for (int i = 0; i < log.list.size(); i++) {
			SSOSession s = (SSOSession) log.list.get(i);
			for (int j = 0; j < s.list.size();) {
				SubSession ss = (SubSession) s.list.get(j);
				byte _status = ss.getStatus();
				// Removes when the product is at most zero and the codes differ. For status ACTIVE
				// (1): ACTIVE 1*1 and RELOGIN 1*2 stay, TIMEOUT 1*0 and LOGOUT 1*-1 go. TIMEOUT
				// (0) keeps only TIMEOUT. LOGOUT (-1) keeps only LOGOUT, since -1*-1=1. A status
				// of -2 or lower keeps everything.
				if (status > -2 && status * _status <= 0 && status != _status) {
					// j is not advanced after a removal, because the next element moves down into
					// index j.
					s.list.remove(ss);
					continue;
				} else
					j++;
				// Only kept sub-sessions are counted, and any code other than ACTIVE, RELOGIN or
				// LOGOUT counts as timeout.
				switch (_status) {
				case ACTIVE:
				case RELOGIN:
					active++;
					break;
				case LOGOUT:
					logout++;
					break;
				default:
					timeout++;
					break;
				}
				total++;
			}
			if (!s.list.isEmpty())
				_list.add(s);
		}
		SessionLog.AnalyzedData ad = new SessionLog.AnalyzedData();
		ad.active = active;
		ad.timeout = timeout;
		ad.logout = logout;
		ad.total = total;
		ad.session = new SessionLog(log.remote, _list);
		return ad;
	}

	/*
	 * merge two session logs
	 * 
	 * @param log
	 * 
	 * @param other (may be null: only log is used)
	 * 
	 * @return AnalyzedData
	 */
	public static AnalyzedData merge(SessionLog log, SessionLog other,
			int offIdx, int len) {
		// merge sessionLog and otherLog
		TreeSet _list = new TreeSet();
		// A log session whose sid also appears in other takes that session's sub-sessions, and the
		// match is removed from other so it is not added twice.
		if (other != null) {
			for (int i = 0; i < log.list.size(); i++) {
				SessionLog.SSOSession s = (SessionLog.SSOSession) log.list
						.get(i);
				int idx = other.list.indexOf(s);
				if (idx >= 0) {
					SessionLog.SSOSession s2 = (SessionLog.SSOSession) other.list
							.remove(idx);
					// Appends to the log session's own list, so the caller's log object keeps the
					// merged sub-sessions.
					s.list.addAll(s2.list);
				}
				// The TreeSet orders by compareTo, newest last action first, then by sid, so
				// sessions with equal latest action times are all kept.
				_list.add(s);
			}
			// Sessions of other with no sid match in log are added here and are sorted by the same
			// compareTo.
			_list.addAll(other.list);
		} else
			_list.addAll(log.list); // localonly

		ArrayList l = new ArrayList();
		Iterator itr = _list.iterator();
		int active = 0;
		int timeout = 0;
		int logout = 0;
		int total = 0;
		int i = 0;
		// Counts cover every sub-session in every sorted session, not just those on the requested
		// page.
		while (itr.hasNext()) {
			SessionLog.SSOSession o = (SessionLog.SSOSession) itr.next();
			Iterator itr2 = o.list.iterator();
			while (itr2.hasNext()) {
				SessionLog.SubSession ss = (SessionLog.SubSession) itr2.next();
				switch (ss.getStatus()) {
				case ACTIVE:
				case RELOGIN:
					active++;
					break;
				case LOGOUT:
					logout++;
					break;
				default:
					timeout++;
					break;
				}
				total++;
			}
			// this page is included.
			if (offIdx >= 0 && len > 0) {
				// Keeps sorted positions offIdx through offIdx+len-1. For example, offIdx=10 and
				// len=5 keep positions 10 to 14. A negative offIdx or a len of zero or less keeps
				// every session.
				if (i == offIdx || (i > offIdx && i < offIdx + len))
					l.add(o);
			} else
				l.add(o);
			i++;
		}
		AnalyzedData ad = new AnalyzedData();
		ad.active = active;
		ad.timeout = timeout;
		ad.logout = logout;
		ad.total = total;
		ad.session = new SessionLog(log.remote, l);
		return ad;
	}

	/**
	 * Status totals plus the resulting log. total equals active + timeout + logout, because each
	 * counted sub-session adds to exactly one of these and to total.
	 */
	public static class AnalyzedData {
		public SessionLog session;
		public int total;
		public int active;
		public int timeout;
		public int logout;
	}

	/**
	 * Equality is by sid only, while ordering is by the latest lastaction, then by sid.
	 */
	public static class SSOSession implements Serializable, Comparable {
		public String sid;
		public long total;
		/**
		 * Holds SubSession elements; lookups match by session string through SubSession.equals.
		 */
		public ArrayList list = new ArrayList();

		private SSOSession(String sid, long total, ArrayList list) {
			this.sid = sid;
			this.total = total;
			this.list = list;
		}

		/**
		 * Reads sid, total, a count and then that many SubSession records, in the order encode
		 * writes them. IOException is passed to the caller.
		 */
		public static SSOSession getInstance(InputStream bai) throws IOException {
			String sid = Common.getString(bai);
			long total = Common.getLong(bai);
			int size = Common.getInt(bai);
			ArrayList list = new ArrayList();
			for (int i = 0; i < size; i++) {
				list.add(SubSession.getInstance(bai));
			}
			return new SSOSession(sid, total, list);
		}

		public byte[] encode() {
			// sid : string
			// total : long
			// list.size
			// list
			try {
				ByteArrayOutputStream bao = new ByteArrayOutputStream();
				Common.toBytes(sid, bao);
				Common.toBytes(total, bao);
				int size = list.size();
				Common.toBytes(size, bao);
				Iterator itr = list.iterator();
				while (itr.hasNext()) {
					SubSession ss = (SubSession) itr.next();
					bao.write(ss.encode());
				}
				return bao.toByteArray();
			} catch (IOException ex) {
				System.out.println("[TMAXEAM]"
						+ Common.format(1000000, new Object[] { Common.toString(ex) }));
				return null;
			}
		}

		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("sid=");
			sb.append(sid);
			sb.append(";total=");
			sb.append(total);
			sb.append(";list=");
			for (int i = 0; i < list.size(); i++)
				sb.append(list.get(i).toString());
			return sb.toString();
		}

		public SSOSession(String sid) {
			this.sid = sid;
		}

		/**
		 * Records a login for the sub-session keyed by session. A new sub-session gets the timeout
		 * and client IP. An existing one only has its login times updated, so its first timeout
		 * and client IP are kept.
		 */
		public void addLogin(long timeout, long login, String session,
				String servicename, String identity, String idtype, String clientip) {
			SubSession ss = new SubSession(session, servicename, identity, idtype);
			int idx = list.indexOf(ss);
			if (idx < 0) {
				ss.setLogin(login);
				ss.setTimeout(timeout);
				ss.setClientIP(clientip);
				list.add(ss);
			} else {
				SubSession _ss = (SubSession) list.get(idx);
				_ss.setLogin(login);
			}
		}

		/**
		 * Same as addLogin, but it sets the logout time. A sub-session created here has lastlogin
		 * 0, so getStatus reports it as LOGOUT.
		 */
		public void addLogout(long timeout, long logout, String session,
				String servicename, String identity, String idtype, String clientip) {
			SubSession ss = new SubSession(session, servicename, identity, idtype);
			int idx = list.indexOf(ss);
			if (idx < 0) {
				ss.setLogout(logout);
				ss.setTimeout(timeout);
				ss.setClientIP(clientip);
				list.add(ss);
			} else {
				SubSession _ss = (SubSession) list.get(idx);
				_ss.setLogout(logout);
			}
		}

		/**
		 * Returns -1 for an empty list, so in compareTo a session with no sub-sessions sorts after
		 * any session with a non-negative action time.
		 */
		long getMaxActionTime() {
			if (list.size() == 0)
				return -1;
			Iterator itr = list.iterator();
			long max = -1;
			do {
				SubSession ss = (SubSession) itr.next();
				if (max < 0)
					max = ss.lastaction;
				else
					max = Math.max(max, ss.lastaction);
			} while (itr.hasNext());
			return max;
		}

		/**
		 * Reversed order: a larger max action time sorts first; equal times are ordered by sid.
		 * Any non-SSOSession argument gives -1.
		 */
		public int compareTo(Object o) {
			if (o != null && o instanceof SSOSession) {
				SSOSession s = (SSOSession) o;
				long thisMax = getMaxActionTime();
				long otherMax = s.getMaxActionTime();
				if (thisMax < otherMax)
					return 1;
				else if (thisMax > otherMax)
					return -1;
				else
					return sid.compareTo(s.sid);
			}
			return -1;
		}

		public boolean equals(Object o) {
			if (o != null && o instanceof SSOSession) {
				SSOSession s = (SSOSession) o;
				return s.sid.equals(sid);
			}
			return false;
		}
	}

	/**
	 * One login on one service within an SSO session. Its status comes from the login, lastlogin,
	 * logout and timeout times.
	 */
	public static class SubSession implements Serializable {
		public long login, timeout, lastlogin, lastaction, logout;
		public String session, servicename, clientip, identity, idtype;

		/**
		 * Parameters follow the order getInstance reads the longs and strings.
		 */
		private SubSession(long timeout, long login, long lastlogin,
				long lastaction, long logout, String session, String servicename,
				String clientip, String identity, String idtype) {
			this.timeout = timeout;
			this.login = login;
			this.lastlogin = lastlogin;
			this.lastaction = lastaction;
			this.logout = logout;
			this.session = session;
			this.servicename = servicename;
			this.clientip = clientip;
			this.identity = identity;
			this.idtype = idtype;
		}

		/**
		 * Creates a key-only instance. All times start at 0, which setLogin relies on to spot a
		 * first login.
		 */
		SubSession(String session, String servicename, String identity, String idtype) {
			this.session = session;
			this.servicename = servicename;
			this.identity = identity;
			this.idtype = idtype;
		}

		public static SubSession getInstance(InputStream bai) throws IOException {
			long timeout = Common.getLong(bai);
			long login = Common.getLong(bai);
			long lastlogin = Common.getLong(bai);
			long lastaction = Common.getLong(bai);
			long logout = Common.getLong(bai);
			String session = Common.getString(bai);
			String servicename = Common.getString(bai);
			String clientip = Common.getString(bai);
			String identity = Common.getString(bai);
			String idtype = Common.getString(bai);
			return new SubSession(timeout, login, lastlogin, lastaction, logout,
					session, servicename, clientip, identity, idtype);
		}

		public byte[] encode() {
			// timeout : long
			// login : long
			// lastlogin : long
			// lastaction : long
			// logout : long
			// session : string
			// servicename : string
			// clientip : string
			// identity : string
			// idtype : string
			try {
				ByteArrayOutputStream bao = new ByteArrayOutputStream();
				Common.toBytes(timeout, bao);
				Common.toBytes(login, bao);
				Common.toBytes(lastlogin, bao);
				Common.toBytes(lastaction, bao);
				Common.toBytes(logout, bao);
				Common.toBytes(session, bao);
				Common.toBytes(servicename, bao);
				Common.toBytes(clientip, bao);
				Common.toBytes(identity, bao);
				Common.toBytes(idtype, bao);
				return bao.toByteArray();
			} catch (IOException ex) {
				System.out.println("[TMAXEAM]"
						+ Common.format(1000000, new Object[] { Common.toString(ex) }));
				return null;
			}
		}

		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("{service=");
			sb.append(servicename);
			sb.append(";identity=");
			sb.append(identity);
			sb.append(";login=");
			sb.append(login);
			sb.append(";logout=");
			sb.append(logout);
			sb.append(";clientip=");
			sb.append(clientip);
			sb.append('}');
			return sb.toString();
		}

		void setTimeout(long timeout) {
			this.timeout = timeout;
		}

		void setClientIP(String clientip) {
			this.clientip = clientip;
		}

		/**
		 * With a logout, a login after the logout is RELOGIN, or TIMEOUT if more than timeout has
		 * passed since then; otherwise the result is LOGOUT. Without a logout, the elapsed time
		 * since lastlogin decides. For example, lastlogin=1000, timeout=500 and now=1600 gives
		 * 600>500, so TIMEOUT.
		 */
		public byte getStatus() {
			if (logout > 0) {
				if (lastlogin > logout) {
					if (Common.getTime() - lastlogin > timeout)
						return SessionLog.TIMEOUT;
					else
						return SessionLog.RELOGIN;
				} else
					return SessionLog.LOGOUT;
			}
			if (Common.getTime() - lastlogin > timeout)
				return SessionLog.TIMEOUT;
			else
				return SessionLog.ACTIVE;
		}

		/**
		 * The first login sets both login and lastlogin; later logins move only lastlogin.
		 * lastaction always takes the new time, and compareTo orders by it.
		 */
		void setLogin(long login) {
			lastaction = login;
			if (this.login > 0) // re-login
				lastlogin = login;
			else {
				this.login = login;
				lastlogin = login;
			}
		}

		/**
		 * Does not clear lastlogin, so a later setLogin with a larger time makes getStatus report
		 * RELOGIN.
		 */
		void setLogout(long logout) {
			lastaction = logout;
			this.logout = logout;
		}

		/**
		 * Equality uses only the session string, so two records for different services with the
		 * same session string count as one.
		 */
		public boolean equals(Object o) {
			if (o != null && o instanceof SubSession) {
				SubSession s = (SubSession) o;
				return s.session.equals(session);
			}
			return false;
		}
	}
}
