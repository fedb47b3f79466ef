package org.mule.modules.salesforce.config;

import java.io.StringWriter;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.mule.api.ConnectionException;
import org.mule.api.ConnectionExceptionCode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Connection through the OAuth SAML bearer flow: a SAML 2.0 assertion, signed (XML signature,
 * RSA-SHA256) with the private key of the key store, names the connected app (issuer) and the user
 * (subject) and buys an access token.
 */
public class SalesforceOAuthSAMLConfig extends SalesforceOAuthJWTConfig {

    private static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
    private static final long ASSERTION_LIFETIME_MILLIS = 300000L;

    @Override
    protected String grantType() {
        return "urn:ietf:params:oauth:grant-type:saml2-bearer";
    }

    @Override
    protected String assertion(String consumerKey, KeyStore.PrivateKeyEntry key, String principal, String tokenEndpoint) throws ConnectionException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().newDocument();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            long now = System.currentTimeMillis();
            String issued = format.format(new Date(now));
            String expires = format.format(new Date(now + ASSERTION_LIFETIME_MILLIS));
            String id = "_" + UUID.randomUUID();

            Element assertion = doc.createElementNS(SAML, "saml:Assertion");
            doc.appendChild(assertion);
            assertion.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:saml", SAML);
            assertion.setAttribute("ID", id);
            assertion.setIdAttribute("ID", true);
            assertion.setAttribute("Version", "2.0");
            assertion.setAttribute("IssueInstant", issued);
            child(doc, assertion, "Issuer").setTextContent(consumerKey);
            Element subject = child(doc, assertion, "Subject");
            child(doc, subject, "NameID").setTextContent(principal);
            Element confirmation = child(doc, subject, "SubjectConfirmation");
            confirmation.setAttribute("Method", "urn:oasis:names:tc:SAML:2.0:cm:bearer");
            Element confirmationData = child(doc, confirmation, "SubjectConfirmationData");
            confirmationData.setAttribute("Recipient", tokenEndpoint);
            confirmationData.setAttribute("NotOnOrAfter", expires);
            Element conditions = child(doc, assertion, "Conditions");
            conditions.setAttribute("NotBefore", issued);
            conditions.setAttribute("NotOnOrAfter", expires);
            child(doc, child(doc, conditions, "AudienceRestriction"), "Audience").setTextContent(audience(tokenEndpoint));

            XMLSignatureFactory signatures = XMLSignatureFactory.getInstance("DOM");
            Reference reference = signatures.newReference("#" + id, signatures.newDigestMethod(DigestMethod.SHA256, null),
                    Arrays.asList(signatures.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                            signatures.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
            SignedInfo signedInfo = signatures.newSignedInfo(signatures.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                    signatures.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), Collections.singletonList(reference));
            KeyInfoFactory keyInfos = signatures.getKeyInfoFactory();
            DOMSignContext context = new DOMSignContext(key.getPrivateKey(), assertion, subject);
            signatures.newXMLSignature(signedInfo, keyInfos.newKeyInfo(Collections.singletonList(keyInfos.newX509Data(Collections.singletonList(key.getCertificate()))))).sign(context);

            StringWriter xml = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(xml));
            return base64Url(xml.toString().getBytes(Charset.forName("UTF-8")));
        } catch (Exception e) {
            throw new ConnectionException(ConnectionExceptionCode.UNKNOWN, null, "Unable to sign the SAML assertion: " + e.getMessage(), e);
        }
    }

    private static Element child(Document doc, Element parent, String name) {
        Element element = doc.createElementNS(SAML, "saml:" + name);
        parent.appendChild(element);
        return element;
    }
}
