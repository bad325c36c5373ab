// Stand-in for the SAML 2.0 library's Assertion: written from this project's callers.
package com.renmeno.saml2;

import com.renmeno.saml2.util.XMLUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Assertion implements SAMLEncodable {

	private Issuer issuer;
	private String id;
	private Date issueInstant;
	private Subject subject;
	private List statements = new ArrayList();
	private Signature signature;

	public Assertion(Issuer issuer, String id, Date issueInstant) {
		this.issuer = issuer;
		this.id = id;
		this.issueInstant = issueInstant;
	}

	public Subject getSubject() {
		return subject;
	}

	public void setSubject(Subject subject) {
		this.subject = subject;
	}

	public void addStatement(Statement statement) {
		statements.add(statement);
	}

	public List getStatements() {
		return statements;
	}

	public void setSignature(Signature signature) {
		this.signature = signature;
	}

	/** signs the given element, which must be this assertion marshalled */
	public void sign(Element element, Log log) throws Exception {
		if (signature == null) {
			throw new IllegalStateException("no signature set on Assertion " + id);
		}
		signature.sign(element, log);
	}

	public String getLocalName() {
		return "Assertion";
	}

	public Element marshall(Document doc) {
		Element e = XMLUtil.createElement(doc, SAML_NS, "Assertion", null);
		e.setAttributeNS(null, "ID", id);
		e.setAttributeNS(null, "Version", "2.0");
		e.setAttributeNS(null, "IssueInstant", XMLUtil.formatDate(issueInstant));
		e.appendChild(issuer.marshall(doc));
		if (subject != null) {
			e.appendChild(subject.marshall(doc));
		}
		for (Iterator itr = statements.iterator(); itr.hasNext();) {
			e.appendChild(((Statement) itr.next()).marshall(doc));
		}
		return e;
	}

	/** reads an Assertion; statements other than AuthnStatement are skipped */
	public static Assertion unmarshall(Element e) {
		XMLUtil.checkElement(e, SAML_NS, "Assertion");
		Assertion assertion = new Assertion(Issuer.unmarshall(XMLUtil.getRequiredChild(e, SAML_NS, "Issuer")),
				XMLUtil.getRequiredAttribute(e, "ID"), XMLUtil.parseDate(XMLUtil.getRequiredAttribute(e, "IssueInstant")));
		Element subject = XMLUtil.getFirstChildElement(e, SAML_NS, "Subject");
		if (subject != null) {
			assertion.setSubject(Subject.unmarshall(subject));
		}
		for (Iterator itr = XMLUtil.getChildrenElements(e, SAML_NS, "AuthnStatement").iterator(); itr.hasNext();) {
			assertion.addStatement(AuthnStatement.unmarshall((Element) itr.next()));
		}
		return assertion;
	}
}
