// Stand-in for the SAML 2.0 library's Statement: written from this project's callers.
package com.renmeno.saml2;

/**
 * A statement of an assertion.
 */
public interface Statement extends SAMLEncodable {
}
