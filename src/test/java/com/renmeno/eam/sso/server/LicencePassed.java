package com.renmeno.eam.sso.server;

/** What SSOServer.init(boolean, String) runs after a passed licence check, for tests behind the licence. */
public class LicencePassed {

	/**
	 * The cluster settings must already be in SSOServerConf's fields before this runs.
	 */
	public static void run() throws Exception {
		SSOServer.initialized = true;
		ServerCommon.init();
		SSOServer.logouter.start();
		SSOServer.sessionContextManager.init(SSOServerConf.clustering, SSOServerConf.odd, SSOServerConf.clusterPort,
				SSOServerConf.clusterPartnerHost, SSOServerConf.clusterPartnerPort, SSOServerConf.clusterPartnerBase);
	}
}
