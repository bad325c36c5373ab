/*
 * Creates and checks signed XML license files that list products and their restrictions. Signing
 * first reads an unsigned license through the private verify with no certificate. It then stamps a
 * creation time fetched from a network time server and rebuilds a license/info tree. It signs the
 * exclusive-with-comments canonical bytes of the info subtree and writes a base64 signature
 * element placed before info. Checking parses the file, canonicalizes the first info element the
 * same way, verifies those bytes with a certificate's public key, and turns product elements back
 * into Product objects. The public verify uses a certificate embedded in the class, while main
 * uses one taken from a key store.
 */
package com.renmeno.eam;

import com.renmeno.ntp.NtpConnection;
import com.renmeno.util.SunBase64;
import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.utils.IgnoreAllErrorHandler;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>TMAX-EAM API for verifying products</p>
 */
public class License3 {
    static {
        // The XML security library must be initialized before Canonicalizer.getInstance is called
        // in make or verify, and a static initializer guarantees that for any use of this class.
        Init.init();
    }

    /**
     * One licensed product: a name, an optional description and version, and a map from
     * restriction names to values. Equality looks only at name and version, so the public verify
     * can find a product in a list with indexOf using a probe built with null restrictions.
     */
    public static class Product {
        public String name;
        public String desc;
        public String version;
        public Map restrictions;

        public Product(String name, Map restrictions) {
            this.name = name;
            this.restrictions = restrictions;
        }

        /**
         * Names must match, and versions must both be null or be equal; desc and restrictions are
         * ignored. For example, ("A", "1.0") equals ("A", "1.0") whatever their restrictions, but
         * not ("A", null).
         */
        public boolean equals(Object o) {
            if (o == null || !(o instanceof Product)) return false;

            Product p = (Product) o;
            if (!name.equals(p.name)) return false;
            else if (!((version == null && p.version == null) || ((version != null) && version.equals(p.version))))
                return false;
            else
                return true;
        }

        /**
         * The output starts with the name, then version and description only when set, then one
         * tab-indented line per restriction in the map's iteration order. restrictions must be
         * non-null here, so a probe product built with null restrictions cannot be printed.
         */
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("Product name=");
            sb.append(name);
            if (version != null) {
                sb.append("\n\tversion=");
                sb.append(version);
            }
            if (desc != null) {
                sb.append("\n\tdescription=");
                sb.append(desc);
            }
            Object k;
            for (Iterator itr = restrictions.keySet().iterator(); itr.hasNext();) {
                k = itr.next();
                sb.append("\n\trestriction(" + k + ")=");
                sb.append(restrictions.get(k));
            }
            return sb.toString();
        }
    }

    /**
     * Format of the creation timestamp written by make: date, time to the second, and a numeric
     * zone offset.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");

    /**
     * Base64 text of DER-encoded X.509 certificate bytes. The public verify decodes it and checks
     * signatures with its public key, so licenses it accepts must be signed with the matching
     * private key.
     */
    private static final String CERTIFICATE_BASE64 =
        "MIIDpzCCA2WgAwIBAgICAWIwCwYHKoZIzjgEAwUAMIGQMQswCQYDVQQGEwJVUzEL"
            + "MAkGA1UECBMCQ0ExEjAQBgNVBAcTCVBhbG8gQWx0bzEdMBsGA1UEChMUU3VuIE1p"
            + "Y3Jvc3lzdGVtcyBJbmMxIzAhBgNVBAsTGkphdmEgU29mdHdhcmUgQ29kZSBTaWdu"
            + "aW5nMRwwGgYDVQQDExNKQ0UgQ29kZSBTaWduaW5nIENBMB4XDTAyMTExNTAxNDc0"
            + "N1oXDTA3MTExOTAxNDc0N1owVzEdMBsGA1UEChMUU3VuIE1pY3Jvc3lzdGVtcyBJ"
            + "bmMxIzAhBgNVBAsTGkphdmEgU29mdHdhcmUgQ29kZSBTaWduaW5nMREwDwYDVQQD"
            + "EwhUbWF4U29mdDCCAbcwggEsBgcqhkjOOAQBMIIBHwKBgQD9f1OBHXUSKVLfSpwu"
            + "7OTn9hG3UjzvRADDHj+AtlEmaUVdQCJR+1k9jVj6v8X1ujD2y5tVbNeBO4AdNG/y"
            + "ZmC3a5lQpaSfn+gEexAiwk+7qdf+t8Yb+DtX58aophUPBPuD9tPFHsMCNVQTWhaR"
            + "MvZ1864rYdcq7/IiAxmd0UgBxwIVAJdgUI8VIwvMspK5gqLrhAvwWBz1AoGBAPfh"
            + "oIXWmz3ey7yrXDa4V7l5lK+7+jrqgvlXTAs9B4JnUVlXjrrUWU/mcQcQgYC0SRZx"
            + "I+hMKBYTt88JMozIpuE8FnqLVHyNKOCjrh4rs6Z1kW6jfwv6ITVi8ftiegEkO8yk"
            + "8b6oUZCJqIPf4VrlnwaSi2ZegHtVJWQBTDv+z0kqA4GEAAKBgHSTq5S+RRDIbi39"
            + "BoN35Uy8UASRumTDZkhbu3pCG4cf/lmSYZsknHOaRl+FSNpfkwQKrFk2hofcH+ME"
            + "FGyvseipax4rO00QK6PSkMaV+NHCzHcz4z5UBtfyBOXPQH7t9P6j2SzhWS8wK9uc"
            + "bLymLnZ9KA5BCfyUQd84jvIK/uq/o4GFMIGCMBEGCWCGSAGG+EIBAQQEAwIEEDAO"
            + "BgNVHQ8BAf8EBAMCBeAwHQYDVR0OBBYEFLlX70p11yzxZxcRODx6J7yg1HWSMB8G"
            + "A1UdIwQYMBaAFGXi9IbJ007wkU5Yomr12HhamsGmMB0GA1UdEQQWMBSBEnJveGV0"
            + "dGVAdG1heC5jby5rcjALBgcqhkjOOAQDBQADLwAwLAIUAObts+pFgii4Z2458Pm+"
            + "WRMdMhkCFEHyt13BKQX7lPXOVhayEtv0OxNu";

    /**
     * make signed license file
     *
     * @param file     unsigned license file
     * @param signedFile    path of signed license file
     * @param key      private key used for signing license
     * @return  true or false
     */
    public static boolean make(String file, String signedFile, PrivateKey key) {
        // The unsigned file is read by the private verify with a null certificate. That skips the
        // signature check but still requires an info element holding products, each with exactly
        // one name and at least one restriction. Any parse or structure failure is printed and
        // reported as false.
        List<Product> ps = null;
        try {
            FileInputStream fis = new FileInputStream(file);
            ps = verify(fis, null);
            fis.close();
        } catch (Exception ex) {
            System.out.println("[TMAXEAM]" + Common.format(1000000, new Object[]{Common.toString(ex)}));
            return false;
        }
        // The private verify already throws when there are no products, so this is a second guard
        // before the signed file is built.
        if (ps.size() == 0) {
            new Exception("[TMAXEAM]no product info").printStackTrace();
            return false;
        }

        // The list overload ignores the input file's layout and rebuilds the XML entirely from the
        // parsed products.
        return make(ps, signedFile, key);
    }

    /**
     * Host names tried in order by getDate; the array is public and mutable, so callers can
     * replace it.
     */
    public static String[] NTP_SERVERS = {
        "time.kriss.re.kr",
        "time-a.nist.gov",
        "time-b.nist.gov",
        "time.nist.gov",
        "time-a.timefreq.bldrdoc.gov",
        "time-b.timefreq.bldrdoc.gov",
        "time-nw.nist.gov",
        "utcnist.colorado.edu",
        "time.windows.com"
    };

    // Returns the time of the first NTP server that can be reached, or null.
    public static Date getDate() {
        Date d;
        for (int i = 0; i < NTP_SERVERS.length; i++) {
            try {
                // Any failure for one host, such as a name lookup error or a timeout, is caught
                // and the loop moves on to the next host; if every host fails, the result is null.
                NtpConnection conn = new NtpConnection(InetAddress.getByName(NTP_SERVERS[i]));
                conn.setTimeout(4324);
                d = conn.getTime();
                // A reachable server that yields no time ends the search with null instead of
                // trying the remaining hosts.
                if (d == null) {
                    conn.close();
                    return null;
                } else return d;
            } catch (Throwable ex) {
                continue;
            }
        }
        return null;
    }

    /**
     * Signs a list of Product objects into signedFile and returns false, after printing the error,
     * when no network time is available or any step throws. Each restriction map must be non-null
     * and hold String keys and values; otherwise the resulting exception is caught and reported as
     * false.
     */
    public static boolean make(List _products, String signedFile, PrivateKey key) {
        try {
            // The creation time comes from a time server rather than the local clock, and signing
            // stops without it.
            Date time = getDate();
            if (time == null) {
                new Exception("[TMAXEAM]can't get accurate time").printStackTrace();
                return false;
            }
            Document document = newDocument();
            Element licenseE = document.createElement("license");
            document.appendChild(licenseE);

            Element products = document.createElement("info");
            licenseE.appendChild(document.createTextNode("\n\t"));
            licenseE.appendChild(products);
            Element _time = document.createElement("creation");
            // Text nodes added inside info, like this indentation, become part of the canonical
            // bytes that are signed. A signed file reformatted inside info therefore no longer
            // matches its signature.
            products.appendChild(document.createTextNode("\n\t\t"));
            products.appendChild(_time);
            // The creation time sits inside info, so it is covered by the signature.
            _time.appendChild(document.createTextNode(sdf.format(time)));
            // Within each product the order is name, description, version, then restrictions. The
            // private verify looks children up by local name, so reading back does not depend on
            // this order.
            for (int i = 0; i < _products.size(); i++) {
                Product _pr = (Product) _products.get(i);
                Element pr = document.createElement("product");
                products.appendChild(document.createTextNode("\n\t\t"));
                products.appendChild(pr);
                Element name = document.createElement("name");
                pr.appendChild(document.createTextNode("\n\t\t\t"));
                pr.appendChild(name);
                name.appendChild(document.createTextNode(_pr.name));
                if (_pr.desc != null) {
                    Element desc = document.createElement("description");
                    pr.appendChild(document.createTextNode("\n\t\t\t"));
                    pr.appendChild(desc);
                    desc.appendChild(document.createTextNode(_pr.desc));
                }
                if (_pr.version != null) {
                    Element version = document.createElement("version");
                    pr.appendChild(document.createTextNode("\n\t\t\t"));
                    pr.appendChild(version);
                    version.appendChild(document.createTextNode(_pr.version));
                }

                String res_name;
                String res_value;
                // One restriction element is written per map entry, each with a name child and a
                // value child, in the map's iteration order; the casts require String keys and
                // values.
                for (Iterator itr = _pr.restrictions.keySet().iterator(); itr.hasNext();) {
                    Element _restriction = document.createElement("restriction");
                    pr.appendChild(document.createTextNode("\n\t\t\t"));
                    pr.appendChild(_restriction);
                    res_name = (String) itr.next();
                    res_value = (String) _pr.restrictions.get(res_name);
                    Element _res_name = document.createElement("name");
                    _restriction.appendChild(document.createTextNode("\n\t\t\t\t"));
                    _restriction.appendChild(_res_name);
                    _res_name.appendChild(document.createTextNode(res_name));
                    Element _res_value = document.createElement("value");
                    _restriction.appendChild(document.createTextNode("\n\t\t\t\t"));
                    _restriction.appendChild(_res_value);
                    _res_value.appendChild(document.createTextNode(res_value));
                    _restriction.appendChild(document.createTextNode("\n\t\t\t"));
                }
                pr.appendChild(document.createTextNode("\n\t\t"));
            }
            products.appendChild(document.createTextNode("\n\t"));
            licenseE.appendChild(document.createTextNode("\n"));

            // Exclusive canonicalization with comments, the same algorithm the private verify
            // uses, so both sides process identical bytes for the info subtree.
            Canonicalizer canon = Canonicalizer.getInstance("http://www.w3.org/2001/10/xml-exc-c14n#WithComments");
            byte[] bytes = canon.canonicalizeSubtree(products);

            // The algorithm name is built from the key type: a DSA key gives SHA1WithDSA and an
            // RSA key gives SHA1WithRSA. The private verify builds the same name from the
            // certificate's public key.
            Signature sig = Signature.getInstance("SHA1With" + key.getAlgorithm());
            sig.initSign(key);
            sig.update(bytes);
            byte[] sigValue = sig.sign();

            // The signature element is created in the same namespace as info, which has none here
            // because info came from createElement.
            Element sigE = document.createElementNS(products.getNamespaceURI(), "signature");
            sigE.appendChild(document.createTextNode(com.renmeno.util.SunBase64.byteArrayToBase64(sigValue)));
            // The signature is added after signing and outside info, so it is not part of the
            // bytes it covers; it becomes the first element child of license.
            licenseE.insertBefore(sigE, products);
            licenseE.insertBefore(document.createTextNode("\n\t"), products);

            FileOutputStream fos = new FileOutputStream(signedFile);
            fos.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes());
            // The file holds an XML declaration followed by the canonical form of the whole
            // license element, so the info subtree canonicalized again on verification matches the
            // signed form.
            fos.write(canon.canonicalizeSubtree(licenseE));
            fos.close();
            return true;
        } catch (Exception ex) {
            System.out.println("[TMAXEAM]" + Common.format(1000000, new Object[]{Common.toString(ex)}));
        }
        return false;
    }

    /**
     * Empty DOM document for make, built with the same factory settings that parse uses.
     */
    public static Document newDocument() throws Exception {
        DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
        dfactory.setNamespaceAware(true);
        dfactory.setValidating(true);
        DocumentBuilder db = dfactory.newDocumentBuilder();
        db.setErrorHandler(new IgnoreAllErrorHandler());
        return db.newDocument();
    }

    /**
     * Returns only the direct element children of node whose local name matches, in document
     * order; deeper descendants are not searched. A null namespace accepts any namespace, and
     * otherwise the child's namespace must equal it. A node that is not an element gives an empty
     * list.
     */
    public static List getChildElements(Node node, String namespace, String localname) {
        List list = new ArrayList();
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            Node n = node.getFirstChild();
            while (n != null) {
                if (n.getNodeType() == Node.ELEMENT_NODE && n.getLocalName().equals(localname)) {
                    if (namespace == null) list.add(n);
                    else if (n.getNamespaceURI().equals(namespace)) list.add(n);
                }
                n = n.getNextSibling();
            }
        }
        return list;
    }

    /**
     * Parses the stream with namespaces on and validation requested, with errors reported to
     * IgnoreAllErrorHandler. External general and parameter entities are turned off.
     */
    public static Document parse(InputStream file) throws Exception {
        DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
        dfactory.setNamespaceAware(true);
        dfactory.setValidating(true);
        dfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder db = dfactory.newDocumentBuilder();
        db.setErrorHandler(new IgnoreAllErrorHandler());
        Document document = db.parse(file);
        return document;
    }

    /**
     * verify signed license file and get product information.
     *
     * @param productName   product name
     * @param version   product version, if null only products without a version match
     * @param signedFile    signed license stream
     * @return  product information, or null if no product matches
     * @throws Exception    if there is any error
     */
    public static Product verify(String productName, String version, InputStream signedFile) throws Exception {
        // Decodes the embedded certificate and checks the license against its public key.
        ByteArrayInputStream certStream = new ByteArrayInputStream(SunBase64.base64ToByteArray(CERTIFICATE_BASE64));
        List list = null;
        try {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(certStream);
            list = verify(signedFile, cert);
        } catch (Exception ex) {
            // An exception whose message is exactly the text invalid license is rethrown
            // unchanged. Any other is printed and replaced by a new exception whose message is
            // built from code 1200051.
            if ("invalid license".equals(ex.getMessage())) throw ex;
            System.out.println("[TMAXEAM]" + Common.format(1000000, new Object[]{Common.toString(ex)}));
            throw new Exception(Common.format(1200051, null));
        }
        // Probe for indexOf; Product.equals compares only name and version, so a null version
        // matches only a product with no version. For example, asking for ("X", null) does not
        // match a listed ("X", "2.0"), and with duplicates the first match is returned.
        Product tmp = new Product(productName, null);
        tmp.version = version;
        int i = list.indexOf(tmp);
        if (i >= 0) return (Product) list.get(i);
        else return null;
    }

    /**
     * With a certificate, the base64 text of the first signature element must be a valid signature
     * over the canonical bytes of the first info element before products are read. With a null
     * certificate the check is skipped, which make relies on for unsigned input.
     * getElementsByTagNameNS searches all descendants, so the first match in document order is
     * used.
     */
    private static List verify(InputStream signedFile, X509Certificate cert) throws Exception {
        List out = null;
        try {
            Document document = parse(signedFile);
            Element root = null, e1, e2;
            root = document.getDocumentElement();
            List ps = null;
            if (cert != null) {
                NodeList list = root.getElementsByTagNameNS(root.getNamespaceURI(), "signature");
                if (list.getLength() == 0) throw new Exception("invalid license:no signature element");
                e1 = (Element) list.item(0);
                list = root.getElementsByTagNameNS(root.getNamespaceURI(), "info");
                if (list.getLength() == 0) throw new Exception("invalid license:no info element");
                e2 = (Element) list.item(0);

                Canonicalizer canon = Canonicalizer.getInstance("http://www.w3.org/2001/10/xml-exc-c14n#WithComments");
                // These bytes must come from the same algorithm and the same subtree as in make,
                // or genuine signatures fail.
                byte[] bytes = canon.canonicalizeSubtree(e2);
                // The signature text is read from the element's first child node; an empty element
                // raises a NullPointerException, which is caught and wrapped below.
                byte[] sigvalue = SunBase64.base64ToByteArray(e1.getFirstChild().getNodeValue());
                // initVerify with a certificate uses its public key, and the algorithm name is
                // derived from that key the same way make derives it from the private key.
                Signature sig = Signature.getInstance("SHA1With" + cert.getPublicKey().getAlgorithm());
                sig.initVerify(cert);
                sig.update(bytes);
                if (!sig.verify(sigvalue)) throw new Exception("invalid license:invalid signature");

                // Only product elements that are direct children of info are read.
                ps = getChildElements(e2, e2.getNamespaceURI(), "product");
            } else {
                NodeList list = root.getElementsByTagNameNS(root.getNamespaceURI(), "info");
                if (list.getLength() == 0) throw new Exception("invalid license:no info element");
                e1 = (Element) list.item(0);
                ps = getChildElements(e1, e1.getNamespaceURI(), "product");
            }
            int pl = ps.size();
            // A license must list at least one product, and every product needs exactly one name
            // element and at least one restriction.
            if (pl == 0) throw new Exception("invalid license:no product info");
            out = new ArrayList();
            Element pr, retriction;
            List names, restrictions, names2, values2, descs, versions;
            int rl;
            for (int i = 0; i < pl; i++) {
                pr = (Element) ps.get(i);
                names = getChildElements(pr, pr.getNamespaceURI(), "name");
                if (names.size() != 1) throw new Exception("invalid license:no product name");

                restrictions = getChildElements(pr, pr.getNamespaceURI(), "restriction");
                if ((rl = restrictions.size()) == 0) throw new Exception("invalid license:no restriction info");
                // Restrictions go into a Hashtable, so a repeated name keeps the last value.
                // Element text is taken from the first child node, so an empty name or value
                // element throws, and the catch below reports it.
                Map map = new Hashtable();
                for (int j = 0; j < rl; j++) {
                    retriction = (Element) restrictions.get(j);
                    names2 = getChildElements(retriction, pr.getNamespaceURI(), "name");
                    values2 = getChildElements(retriction, pr.getNamespaceURI(), "value");
                    if (names2.size() != 1 || values2.size() != 1)
                        throw new Exception("invalid license:invalid restriction info");
                    map.put(((Node) names2.get(0)).getFirstChild().getNodeValue(),
                        ((Node) values2.get(0)).getFirstChild().getNodeValue());
                }
                Product prduct = new Product(((Node) names.get(0)).getFirstChild().getNodeValue(), map);
                // Description and version are optional and are read only when exactly one such
                // element exists; zero or several leave the field null.
                if ((descs = getChildElements(pr, pr.getNamespaceURI(), "description")).size() == 1)
                    prduct.desc = ((Node) descs.get(0)).getFirstChild().getNodeValue();
                if ((versions = getChildElements(pr, pr.getNamespaceURI(), "version")).size() == 1)
                    prduct.version = ((Node) versions.get(0)).getFirstChild().getNodeValue();
                out.add(prduct);
            }
        } catch (Exception ex) {
            // Only a message that is exactly invalid license is rethrown as is. All others are
            // printed and wrapped with an invalid license: prefix, including the messages thrown
            // above. For example, a missing signature becomes invalid license:invalid license:no
            // signature element.
            if ("invalid license".equals(ex.getMessage())) throw ex;
            System.out.println("[TMAXEAM]" + Common.format(1000000, new Object[]{Common.toString(ex)}));
            throw new Exception("invalid license:" + ex.getMessage());
        }
        return out;
    }

    /**
     * Prints the command syntax followed by one generate example and one verify example.
     */
    static void usage() {
        System.out.println("[TMAXEAM][exe] [-gen | -verify] [-keystore | -storepass | -storetype"
            + " | -keypass | -alias ] -in -out ");
        System.out.println("[TMAXEAM]\t [exe] -gen -keystore mystore.jks -storepass mypass -alias myalias "
            + "-in unsigned.xml -out signed.xml");
        System.out.println("[TMAXEAM]\t [exe] -verify -keystore mystore.jceks -storetype jceks"
            + " -storepass mypass -alias myalias -in signed.xml");
    }

    /**
     * Command-line tool with three modes. -gen signs an unsigned license with a key from the key
     * store, and -verify checks a signed license against that alias's certificate. Together they
     * generate and then verify the output file. Options are lowercased and matched by prefix, so
     * -INPUT counts as -in and -genkey as -gen. Each option that takes a value uses the next
     * argument, and the program exits with status 1 when none follows.
     */
    public static void main(String[] args) {
        String keystore = null;
        // Defaults are a store password of changeit and a store type of JKS; the key password
        // later falls back to the store password.
        String storepass = "changeit";
        String keypass = null;
        String alias = null;
        String storetype = "JKS";
        String in = null;
        String out = null;
        boolean gen = false;
        boolean verify = false;
        // With no arguments the program exits with status 1 without printing usage.
        if (args != null && args.length > 0) {
            for (int i = 0; i < args.length; i++) {
                if (args[i].toLowerCase().startsWith("-gen")) gen = true;
                else if (args[i].toLowerCase().startsWith("-verify")) verify = true;
                else if (args[i].toLowerCase().startsWith("-keystore")) {
                    if (i + 1 < args.length) keystore = args[++i];
                    else {
                        usage();
                        System.exit(1);
                    }
                } else if (args[i].toLowerCase().startsWith("-storepass")) {
                    if (i + 1 < args.length) storepass = args[++i];
                    else {
                        usage();
                        System.exit(1);
                    }
                } else if (args[i].toLowerCase().startsWith("-storetype")) {
                    if (i + 1 < args.length) storetype = args[++i];
                    else {
                        usage();
                        System.exit(1);
                    }
                } else if (args[i].toLowerCase().startsWith("-keypass")) {
                    if (i + 1 < args.length) keypass = args[++i];
                    else {
                        usage();
                        System.exit(1);
                    }
                } else if (args[i].toLowerCase().startsWith("-alias")) {
                    if (i + 1 < args.length) alias = args[++i];
                    else {
                        usage();
                        System.exit(1);
                    }
                } else if (args[i].toLowerCase().startsWith("-in")) {
                    if (i + 1 < args.length) in = args[++i];
                    else {
                        usage();
                        System.exit(1);
                    }
                } else if (args[i].toLowerCase().startsWith("-out")) {
                    if (i + 1 < args.length) out = args[++i];
                    else {
                        usage();
                        System.exit(1);
                    }
                }
            }
            // Checks run in order and stop at the first problem. Keystore and alias are required
            // even for -verify, since the certificate comes from the store; -out is required only
            // when generating.
            if (!gen && !verify) {
                System.out.println("[TMAXEAM]one of '-gen' and '-verify' needed");
                usage();
                return;
            } else if (keystore == null) {
                System.out.println("[TMAXEAM]keystore path not specified");
                usage();
                return;
            } else if (alias == null) {
                System.out.println("[TMAXEAM]alias path not specified");
                usage();
                return;
            } else if (in == null) {
                System.out.println("[TMAXEAM]license input path not specified");
                usage();
                return;
            } else if (gen && out == null) {
                System.out.println("[TMAXEAM]license output path not specified");
                usage();
                return;
            }
            if (keypass == null) keypass = storepass;
            try {
                FileInputStream fis = new FileInputStream(keystore);
                KeyStore ks = KeyStore.getInstance(storetype);
                ks.load(fis, storepass.toCharArray());
                fis.close();

                PrivateKey key = (PrivateKey) ks.getKey(alias, keypass.toCharArray());
                // The first certificate in the alias's chain supplies the public key for
                // verification here, not the certificate embedded in the class.
                X509Certificate cert = (X509Certificate) ks.getCertificateChain(alias)[0];

                // With both flags, the file just written is read back and checked, so a failure
                // here means the new file does not verify with this alias's certificate.
                if (gen && verify) {
                    System.out.println("[TMAXEAM]generating license...");
                    if (make(in, out, key)) {
                        System.out.println("[TMAXEAM]license generated successfully");
                    } else {
                        System.out.println("[TMAXEAM]generating license failure");
                        return;
                    }
                    System.out.println("[TMAXEAM]verifing license...");
                    List ps = null;
                    try {
                        FileInputStream fis2 = new FileInputStream(out);
                        ps = verify(fis2, cert);
                        fis2.close();
                    } catch (Exception ex1) {
                        System.out.println("[TMAXEAM]" + ex1.getMessage());
                        return;
                    }
                    System.out.println("[TMAXEAM]license verified successfully");
                    System.out.println("[TMAXEAM]##### license info(s) #####");
                    for (int i = 0; i < ps.size(); i++) {
                        System.out.println("[TMAXEAM]" + ps.get(i));
                    }
                } else if (gen) {
                    System.out.println("[TMAXEAM]generating license...");
                    if (make(in, out, key)) {
                        System.out.println("[TMAXEAM]license generated successfully");
                    } else {
                        System.out.println("[TMAXEAM]generating license failure");
                        return;
                    }
                } else if (verify) {
                    // Verify-only mode reads the -in file, not -out.
                    List ps = null;
                    try {
                        FileInputStream fis2 = new FileInputStream(in);
                        ps = verify(fis2, cert);
                        fis2.close();
                    } catch (Exception ex2) {
                        System.out.println("[TMAXEAM]" + ex2.getMessage());
                        return;
                    }
                    System.out.println("[TMAXEAM]license verified successfully");
                    System.out.println("[TMAXEAM]##### license info(s) #####");
                    for (int i = 0; i < ps.size(); i++) {
                        System.out.println("[TMAXEAM]" + ps.get(i));
                    }
                }
            } catch (Exception ex) {
                System.out.print("[TMAXEAM]");
                ex.printStackTrace();
            }
        } else System.exit(1);
    }
}
