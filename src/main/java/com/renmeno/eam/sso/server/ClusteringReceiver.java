package com.renmeno.eam.sso.server;

class ClusteringReceiver{

	private static final String TODO = "Clustering: two SSO servers share their sessions (ClusteringSender, ClusteringReceiver)";

	ClusteringReceiver(int port, ClusteringSender sender){ throw new UnsupportedOperationException(TODO); }
	void start(){ throw new UnsupportedOperationException(TODO); }
	void destroy(){ throw new UnsupportedOperationException(TODO); }
}
