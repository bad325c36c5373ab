// Stand-in for the SAML 2.0 library's HttpPost: written from this project's callers.
package com.renmeno.saml2.binding;

import com.renmeno.saml2.exception.RequesterException;

import java.io.IOException;
import java.io.Writer;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * HTTP POST binding: an HTML form, posted by script, with the base64 message
 * and the RelayState as hidden fields.
 */
public class HttpPost extends Samlv2Binding {

	/** writes the form to the writer, or to the response when the writer is null */
	public void binding(HttpServletResponse response, Writer writer, String action) {
		binding(response, writer, action, null);
	}

	/** as above; a non-null nextURL goes along as hidden field NextURL */
	public void binding(HttpServletResponse response, Writer writer, String action, String nextURL) {
		StringBuffer sb = new StringBuffer();
		sb.append("<!DOCTYPE html>\n<html><body onload=\"document.forms[0].submit()\">\n");
		sb.append("<form method=\"post\" action=\"").append(escape(action)).append("\">\n");
		hidden(sb, name, Base64.getEncoder().encodeToString(data));
		hidden(sb, "RelayState", relayState);
		hidden(sb, "NextURL", nextURL);
		sb.append("<noscript><input type=\"submit\" value=\"Continue\"/></noscript>\n</form>\n</body></html>\n");
		try {
			if (writer == null) {
				response.setContentType("text/html; charset=utf-8");
				response.setHeader("Cache-Control", "no-cache, no-store");
				response.setHeader("Pragma", "no-cache");
				writer = response.getWriter();
			}
			writer.write(sb.toString());
			writer.flush();
		} catch (IOException ex) {
			throw new IllegalStateException(ex.toString());
		}
	}

	/** reads the base64 message of that parameter name and the RelayState */
	public void parse(HttpServletRequest request, String name) throws Exception {
		String value = request.getParameter(name);
		if (value == null) {
			throw new RequesterException("no " + name + " parameter");
		}
		this.name = name;
		this.data = Base64.getMimeDecoder().decode(value);
		this.relayState = request.getParameter("RelayState");
	}

	private static void hidden(StringBuffer sb, String name, String value) {
		if (value != null) {
			sb.append("<input type=\"hidden\" name=\"").append(escape(name)).append("\" value=\"")
					.append(escape(value)).append("\"/>\n");
		}
	}

	private static String escape(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
