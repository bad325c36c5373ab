// Stand-in for the SAML 2.0 library's Assertion: written from this project's callers.
package com.renmeno.saml2;

import com.renmeno.saml2.util.XMLUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Assertion extends SignableElement {

	private Issuer issuer;
	private Subject subject;
	private List statements = new ArrayList();

	public Assertion(Issuer issuer, String id, Date issueInstant) {
		super(id, issueInstant);
		this.issuer = issuer;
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

	public String getLocalName() {
		return "Assertion";
	}

	public Element marshall(Document doc) {
		Element e = marshallHeader(doc, SAML_NS);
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
		Assertion assertion = new Assertion(null, null, null);
		assertion.unmarshallHeader(e, SAML_NS);
		assertion.issuer = Issuer.unmarshall(XMLUtil.getRequiredChild(e, SAML_NS, "Issuer"));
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
