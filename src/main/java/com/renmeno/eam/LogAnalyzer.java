package com.renmeno.eam;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;

public class LogAnalyzer{

	private static final String TODO = "Logs: the database log (JDBCLogger), reading session logs back (LogAnalyzer), statistics and deletion";

	public static SessionLog parseFileSess(byte status, long timeout, File file, String service, String ids, String ips, int max){ throw new UnsupportedOperationException(TODO); }
	public static SessionLog parseRemoteSess(byte status, long timeout, Connection con, String service, String ids, String ips, int max, long day, boolean groupByAllColumn) throws Exception{ throw new UnsupportedOperationException(TODO); }
	public static ArrayList parseFileSess(File file, String ssoid, int max){ throw new UnsupportedOperationException(TODO); }
	public static ArrayList parseRemoteSess(Connection con, String ssoid, int max, long day){ throw new UnsupportedOperationException(TODO); }
}
