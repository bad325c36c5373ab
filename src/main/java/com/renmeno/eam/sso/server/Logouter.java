package com.renmeno.eam.sso.server;

import com.renmeno.eam.URLInfo;

class Logouter{

	private static final String TODO = "Single sign-on runs end to end: login through the API, SSO into the agent's pages, registration check, update and logout";

	void start(){ throw new UnsupportedOperationException(TODO); }
	void logout(URLInfo info){ throw new UnsupportedOperationException(TODO); }
	void destroy(){ throw new UnsupportedOperationException(TODO); }
}
