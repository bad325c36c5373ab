package com.renmeno.eam;

import com.renmeno.util.etc.JConnectionPool;

import java.util.Collection;
import java.util.List;

class JDBCLogger{

	private static final String TODO = "Logs: the database log (JDBCLogger), reading session logs back (LogAnalyzer), statistics and deletion";

	void init(JConnectionPool pool){ throw new UnsupportedOperationException(TODO); }
	void destroy(){ throw new UnsupportedOperationException(TODO); }
	void log(String source, byte level, int code, long time, boolean suc, byte action, String desc){ throw new UnsupportedOperationException(TODO); }
	void logSession(String sid, String session, byte oper, long time, String service, String id, String idtype, String client){ throw new UnsupportedOperationException(TODO); }
	void logAccess(String service, long time, boolean suc, String identity, String ip, String resource, int count){ throw new UnsupportedOperationException(TODO); }
	void logAccessSuccess(List entries){ throw new UnsupportedOperationException(TODO); }
	void delete(int days, String[] names){ throw new UnsupportedOperationException(TODO); }
	Collection getUserStatistics(int year, int month){ throw new UnsupportedOperationException(TODO); }
	Collection getResourceStatistics(int year, int month){ throw new UnsupportedOperationException(TODO); }
	Collection getDayStatistics(int year, int month){ throw new UnsupportedOperationException(TODO); }
	Collection getHourStatistics(int year, int month, int day){ throw new UnsupportedOperationException(TODO); }
	Collection getHourStatistics(int year, int month){ throw new UnsupportedOperationException(TODO); }
}
