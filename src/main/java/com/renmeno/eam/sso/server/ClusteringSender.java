package com.renmeno.eam.sso.server;

import java.net.URL;

class ClusteringSender{

	private static final String TODO = "Clustering: two SSO servers share their sessions (ClusteringSender, ClusteringReceiver)";

	ClusteringSender(String host, int port, URL partnerBase){ throw new UnsupportedOperationException(TODO); }
	void start(){ throw new UnsupportedOperationException(TODO); }
	boolean send(byte[] data){ throw new UnsupportedOperationException(TODO); }
	void destory(){ throw new UnsupportedOperationException(TODO); }
}
