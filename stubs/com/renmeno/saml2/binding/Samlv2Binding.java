// Stand-in for the SAML 2.0 library's Samlv2Binding: written from this project's callers.
package com.renmeno.saml2.binding;

import com.renmeno.saml2.util.IdGenerator;

/**
 * A SAML protocol binding: one message (parameter name SAMLRequest or
 * SAMLResponse, XML bytes) and its RelayState.
 */
public abstract class Samlv2Binding {

	protected String name;
	protected byte[] data;
	protected String relayState;

	/** a fresh random RelayState */
	public static String generateRelayState() {
		return IdGenerator.generateId();
	}

	public void setData(String name, byte[] data) {
		this.name = name;
		this.data = data;
	}

	/** the message XML (after parse: as received) */
	public byte[] getData() {
		return data;
	}

	public void setRelayState(String relayState) {
		this.relayState = relayState;
	}

	/** after parse: the received RelayState, null if none */
	public String getRelayState() {
		return relayState;
	}
}
