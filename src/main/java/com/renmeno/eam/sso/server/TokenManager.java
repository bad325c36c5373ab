/*
 * Resolves SSO tokens for a session id and a target service, either from a common value or from an
 * account identity on a service, and also looks up a unique id for an account. Each token lookup
 * first searches a shared least-recently-used list of tokens, then queries the joined account
 * tables through a pooled connection. If the query fails, it retries once on a reconnected
 * connection. init must run with a non-null pool before any lookup; until then, or after destroy,
 * lookups log a fatal message and return null.
 */
package com.renmeno.eam.sso.server;

import com.renmeno.eam.Common;
import com.renmeno.eam.TmaxSSOToken;
import com.renmeno.util.etc.JConnectionPool;

import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/*
 * Token Information manager
 */
public class TokenManager {
	private JConnectionPool pool;

	/**
	 * Static, so all TokenManager instances share it, and every access locks on it. The most
	 * recently used token sits at the end and the oldest at index 0.
	 */
	private static ArrayList buffer = new ArrayList();

	private boolean init;

	private int bufferSize;

	/**
	 * Drops a token equal to tt from the cache, so the next lookup for it goes to the database.
	 */
	public void remove(TmaxSSOToken tt) {
		int idx;
		synchronized (buffer) {
			idx = buffer.indexOf(tt);
			if (idx >= 0) {
				buffer.remove(idx);
			}
		}
	}

	/**
	 * Same as the four-argument form with a null etc value.
	 */
	public TmaxSSOToken getTokenWithCommon(String sid,
			String targetServiceName, String common) {
		return getTokenWithCommon(sid, targetServiceName, common, null);
	}

	public TmaxSSOToken getTokenWithCommon(String sid,
			String targetServicename, String common, String etc) {
		TmaxSSOToken tt;
		int idx;
		Connection con;

		if (!init) {
			ServerCommon.fatal("(tokenmanager)",
					Common.format(1200018, null));
			return null;
		}
		// The probe token carries only the service name, session id and etc value; indexOf
		// compares it with cached tokens through TmaxSSOToken.equals.
		tt = new TmaxSSOToken(targetServicename, null, null, null, null, null,
				sid, etc, ServerCommon.logger);
		synchronized (buffer) {
			idx = buffer.indexOf(tt);
			// On a hit the token is moved to the end to mark it as most recently used, and a fresh
			// copy is returned while the cached original stays.
			if (idx >= 0) {
				tt = (TmaxSSOToken) buffer.remove(idx);
				buffer.add(tt);
				ServerCommon.debug("(tokenmanager)",
						Common.format(1000032, new Object[] { sid,
								targetServicename }));
				return fresh(tt);
			}
		}

		con = pool.getConnection();
		if (con == null) {
			ServerCommon.fatal(Common.format(1200019, null));
			return null;
		}
		try {
			// On an SQLException the connection is replaced and the query runs once more; a second
			// failure is logged and yields null. The finally block returns whichever connection is
			// current, and releaseConnection ignores null.
			tt = _getTokenWithCommon(con, sid, common, targetServicename);
		} catch (SQLException ex) {
			try {
				con = pool.reconnect(con);
				if (con == null)
					return null;
				tt = _getTokenWithCommon(con, sid, common, targetServicename); // retry
			} catch (SQLException ex1) {
				ServerCommon.debug(
						"(tokenmanager)",
						Common.format(1000000, new Object[] { Common
								.toString(ex1) }));
				return null;
			}
		} finally {
			pool.releaseConnection(con);
		}

		// A bufferSize of zero or less disables caching. When the list is full the oldest entry is
		// evicted first: with bufferSize 3 and three entries, size 3 > 2 removes index 0, and
		// adding keeps the size at 3.
		if (tt != null && bufferSize > 0) { // 캐쉬할 대상이 있으면
			synchronized (buffer) {
				if (buffer.size() > bufferSize - 1)
					buffer.remove(0);
				buffer.add(tt);
			}
		}
		return tt;
	}

	/**
	 * Finds the account on the target service whose linked unique id has the given common value.
	 * Only the first row is used, so with several matches the result depends on the database's row
	 * order.
	 */
	private TmaxSSOToken _getTokenWithCommon(Connection con, String sid,
			String common, String targetServicename) throws SQLException {

		if (con == null) {
			return null;
		}

		PreparedStatement stmt = con
				.prepareStatement("select b.c_id,b.c_pass,a.c_uni_id,a.c_role, b.c_etc "
						+ "from syskeeper_eim_ssoid a, syskeeper_eim_userid b "
						+ "where a.c_uni_id=b.c_uni_id and b.c_server=? and a.c_common=?");
		TmaxSSOToken tt = null;

		// closing the statement, also when the query fails, closes its result set
		try {
			stmt.setString(1, targetServicename);
			stmt.setString(2, common);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				String clobString = null;
				try {
					// Column 5 is read as a character stream. An IOException only prints a trace
					// and leaves the etc value null, so the token is still built.
					clobString = readClobData(rs.getCharacterStream(5));
				} catch (IOException e) {
					e.printStackTrace();
				}

				tt = new TmaxSSOToken(targetServicename, rs.getString(1), rs
						.getString(2), rs.getString(3), rs.getString(4), common,
						sid, clobString, ServerCommon.logger);
			} else {
				ServerCommon.debug("(SSOServer) result is not exist");
			}
			rs.close();
		} finally {
			stmt.close();
		}
		return tt;
	}

	/**
	 * Follows the same cache, retry and insert flow as getTokenWithCommon, but the probe token is
	 * built without an etc value.
	 */
	public TmaxSSOToken getTokenWithIdentity(String sid, String servicename,
			String identity, String targetService) {
		TmaxSSOToken tt;
		int idx;
		Connection con;

		if (!init) {
			ServerCommon.fatal("(tokenmanager)",
					Common.format(1200018, null));
			return null;
		}
		tt = new TmaxSSOToken(targetService, null, null, null, null, null, sid,
				ServerCommon.logger);
		synchronized (buffer) {
			idx = buffer.indexOf(tt);
			if (idx >= 0) {
				tt = (TmaxSSOToken) buffer.remove(idx);
				buffer.add(tt);
				ServerCommon.debug("(tokenmanager)",
						Common.format(1000032, new Object[] { sid,
								targetService }));
				return fresh(tt);
			}
		}

		con = pool.getConnection();
		if (con == null) {
			ServerCommon.fatal(Common.format(1200019, null));
			return null;
		}
		try {
			tt = _getTokenWithIdentity(con, sid, servicename, identity,
					targetService);
		}
		catch (SQLException ex) {
			try {
				con = pool.reconnect(con);
				if (con == null)
					return null;
				tt = _getTokenWithIdentity(con, sid, servicename, identity,
						targetService);
			} catch (SQLException ex1) {
				ServerCommon.debug(
						"(tokenmanager)",
						Common.format(1000000, new Object[] { Common
								.toString(ex1) }));
				return null;
			}
		} finally {
			pool.releaseConnection(con);
		}
		if (tt != null && bufferSize > 0) { // 캐쉬할 대상이 있으면
			synchronized (buffer) {
				if (buffer.size() > bufferSize - 1)
					buffer.remove(0);
				buffer.add(tt);
			}
		}
		return tt;
	}

	/**
	 * Builds the token from the first matching row. Both queries order by unique id, so the
	 * smallest unique id wins when an identity maps to several. The common value comes from column
	 * 5 and the etc text from column 6.
	 */
	private TmaxSSOToken _getTokenWithIdentity(Connection con, String sid,
			String currentServicename, String currentIdentity,
			String targetServicename) throws SQLException {
		PreparedStatement stmt = null, stmt2 = null;
		TmaxSSOToken tt = null;
		ResultSet rs = null;

		// closing the statements, also when a query fails, closes their result sets
		try {
			// 같은 서비스면 바로 조회, 다른 서비스면 uni_id를 거쳐 대상 서비스의 계정을 조회
			if (currentServicename.equals(targetServicename))
			{
				stmt = con
						.prepareStatement("select b.c_id,b.c_pass,a.c_uni_id,a.c_role,a.c_common, b.c_etc "
								+ "from syskeeper_eim_ssoid a, syskeeper_eim_userid b "
								+ "where a.c_uni_id=b.c_uni_id and b.c_server=? and b.c_id=? order by b.c_uni_id");
				stmt.setString(1, currentServicename);
				stmt.setString(2, currentIdentity);
				rs = stmt.executeQuery();
			} else {
				stmt2 = con
						.prepareStatement("select c_uni_id from syskeeper_eim_userid where c_server=? and c_id=? order by c_uni_id");
				stmt2.setString(1, currentServicename);
				stmt2.setString(2, currentIdentity);
				ResultSet rs2 = stmt2.executeQuery();
				// If the identity has no unique id on the current service, rs stays null and the
				// method returns null without running the second query.
				if (rs2.next()) {
					stmt = con
							.prepareStatement("select b.c_id,b.c_pass,a.c_uni_id,a.c_role,a.c_common, b.c_etc "
									+ "from syskeeper_eim_ssoid a, syskeeper_eim_userid b "
									+ "where a.c_uni_id=b.c_uni_id and b.c_server=? and a.c_uni_id=? order by a.c_uni_id");
					stmt.setString(1, targetServicename);
					stmt.setString(2, rs2.getString(1));
					rs = stmt.executeQuery();
				}
				rs2.close();
			}
			if (rs != null && rs.next()) {
				String clobString = null;
				try {
					clobString = readClobData(rs.getCharacterStream(6));
				} catch (IOException e) {
					e.printStackTrace();
				}

				tt = new TmaxSSOToken(targetServicename, rs.getString(1), rs
						.getString(2), rs.getString(3), rs.getString(4), rs
						.getString(5), sid, clobString, ServerCommon.logger);
			}
			if (rs != null)
				rs.close();
		} finally {
			if (stmt2 != null)
				stmt2.close();
			if (stmt != null)
				stmt.close();
		}
		return tt;
	}

	/**
	 * Reads the database directly with no cache. It uses the same single reconnect-and-retry on
	 * SQLException as the token lookups.
	 */
	public String getUniidWithIdentity(String servicename, String identity) {
		Connection con;
		String uniid = null;

		if (!init) {
			ServerCommon.fatal("(tokenmanager)",
					Common.format(1200018, null));
			return null;
		}
		con = pool.getConnection();
		if (con == null) {
			ServerCommon.fatal(Common.format(1200019, null));
			return null;
		}

		try {
			uniid = _getUniidWithIdentity(con, servicename, identity);
			return uniid;
		} catch (SQLException ex) {
			try {
				con = pool.reconnect(con);
				if (con == null)
					return null;
				uniid = _getUniidWithIdentity(con, servicename, identity); // retry
			} catch (SQLException ex1) {
				ServerCommon.debug(
						"(tokenmanager)",
						Common.format(1000000, new Object[] { Common
								.toString(ex1) }));
				return null;
			}
		} finally {
			pool.releaseConnection(con);
		}
		return uniid;
	}

	/**
	 * Returns the smallest c_uni_id for the service and identity, or null when no row matches.
	 */
	private String _getUniidWithIdentity(Connection con, String servicename,
			String identity) throws SQLException {
		String uniid = null;
		PreparedStatement stmt = con
				.prepareStatement("select c_uni_id from syskeeper_eim_userid where c_server=? and c_id=? order by c_uni_id");
		try {
			stmt.setString(1, servicename);
			stmt.setString(2, identity);
			ResultSet rs = stmt.executeQuery();
			if (rs != null && rs.next()) {
				uniid = rs.getString(1);
			}
			rs.close();
		} finally {
			stmt.close();
		}
		return uniid;
	}

	/**
	 * bufferSize is the cache capacity. The manager only becomes usable when pool
	 * is non-null; otherwise every lookup logs a fatal message and returns null.
	 */
	public void init(JConnectionPool pool, int bufferSize) throws SQLException {
		this.pool = pool;
		this.bufferSize = bufferSize;
		if (pool != null)
			init = true;
	}

	/**
	 * Closes every pooled connection and clears init, so later lookups report the fatal message.
	 * The shared cache is left as it is.
	 */
	public void destroy() {
		if (pool != null)
			pool.destroy();
		init = false;
	}

	/** the cached token issued anew: the agent takes a token only within its validity time */
	private TmaxSSOToken fresh(TmaxSSOToken tt) {
		return new TmaxSSOToken(tt.getServiceName(), tt.getUserId(), tt.getSecret(), tt.getUID(),
				tt.getRole(), tt.getCommon(), tt.getSID(), tt.getETC(), ServerCommon.logger);
	}

	/**
	 * Copies the whole stream in 4096-character chunks. A null reader, which a null column can
	 * yield, gives an empty string.
	 */
	private String readClobData(Reader reader) throws IOException {
		StringBuffer data = new StringBuffer();
		char[] buf = new char[4096];

		int cnt = 0;
		if (null != reader) {
			while ((cnt = reader.read(buf)) != -1)
				data.append(buf, 0, cnt);
		}

		return data.toString();
	}
}
