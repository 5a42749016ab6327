/*
 * Parses an XML-DSig Signature document and checks it against an expected personal number and a
 * fixed set of root certificates. parse builds the DOM and the private constructor reads
 * SignedInfo, its algorithms, each Reference, the SignatureValue and any KeyInfo certificates into
 * final fields. verify then runs its checks in a fixed order and stops at the first failure:
 * signing certificate present, subject serial number, every Reference digest, the SignatureValue
 * over canonical SignedInfo, and the certificate chain. Canonical text is produced by a local
 * serializer (canonicalize with its escape helpers), so the digest and signature checks depend on
 * its exact output.
 */
package se.evrivik.lib.cgi.bankid;

import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.security.auth.x500.X500Principal;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import se.evrivik.lib.common.log.Logger;

/**
 * Instances come only from parse, and each holds one parsed Signature element. Calling verify does
 * not change any field, so it can be called more than once, for example with a different personal
 * number.
 */
public class XmlSignatureVerifier {

    /**
     * Kept so that verifySignatureValue can find SignedInfo again and canonicalize it at
     * verification time.
     */
    private final Element signatureElement;

    private final CanonicalizationMethod canonicalizationMethod;
    private final SignatureMethod signatureMethod;
    /**
     * One entry per Reference child of SignedInfo, in document order. It may be empty, in which
     * case verify skips the digest step.
     */
    private final ArrayList< Reference > references = new ArrayList<>();
    private final String signatureValue;

    /**
     * Certificates from the first X509Data under KeyInfo, in document order. Index 0 is the
     * signing certificate, and the whole list is passed unchanged to the certificate path
     * validator.
     */
    private final ArrayList< X509Certificate > certificates = new ArrayList<>();

    enum SignatureMethod
    {
        DSA_SHA1, RSA_SHA1, RSA_SHA256, RSA_SHA512, UNKNOWN;

        /**
         * The lookup is an exact, case-sensitive string comparison against the known algorithm
         * identifiers. A null or unrecognised URI is logged and maps to UNKNOWN rather than
         * throwing, so parsing succeeds and verifySignatureValue later rejects it.
         */
        public static SignatureMethod fromUri( final String uri )
        {
            if ( "http://www.w3.org/2000/09/xmldsig#dsa-sha1".equals( uri ) )
            {
                return DSA_SHA1;
            }
            else if ( "http://www.w3.org/2000/09/xmldsig#rsa-sha1".equals( uri ) )
            {
                return RSA_SHA1;
            }
            else if ( "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256".equals( uri ) )
            {
                return RSA_SHA256;
            }
            else if ( "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512".equals( uri ) )
            {
                return RSA_SHA512;
            }
            Logger.debug( "Unknown signature method algorithm: " + uri );
            return UNKNOWN;
        }

    }

    enum DigestMethod
    {
        SHA1, SHA256, UNKNOWN;

        /**
         * Same exact-match lookup as for signature methods. UNKNOWN makes Reference.verifyDigest
         * return false.
         */
        public static DigestMethod fromUri( final String uri )
        {
            if ( "http://www.w3.org/2000/09/xmldsig#sha1".equals( uri ) )
            {
                return SHA1;
            }
            else if ( "http://www.w3.org/2001/04/xmlenc#sha256".equals( uri ) )
            {
                return SHA256;
            }
            Logger.debug( "Unknown digest method algorithm: " + uri );
            return UNKNOWN;
        }


    }

    private enum CanonicalizationMethod
    {
        C14N_10, C14N_11, UNKNOWN;

        /**
         * Also used to classify Reference Transform algorithms. Any identifier other than the two
         * recognised ones, including null, gives UNKNOWN.
         */
        public static CanonicalizationMethod fromUri( final String uri )
        {
            if ( "http://www.w3.org/TR/2001/REC-xml-c14n-20010315".equals( uri ) )
            {
                return C14N_10;
            }
            else if ( "http://www.w3.org/2006/12/xml-c14n11".equals( uri ) )
            {
                return C14N_11;
            }
            Logger.debug( "Unknown canonicalization method algorithm: " + uri );
            return UNKNOWN;
        }

    }

    /**
     * Parse  signature document.
     *
     * @param signatureXml Signature document
     *
     * @return XmlSignatureVerifier or null
     */
    public static XmlSignatureVerifier parse( final String signatureXml )
    {
        try
        {
            // The string is encoded to UTF-8 bytes so that the parser reads the same characters it
            // was given.
            final ByteArrayInputStream bais = new ByteArrayInputStream( signatureXml.getBytes( "UTF-8" ) );
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Setting the feature is best effort. A parser that does not recognise it throws
            // ParserConfigurationException here, and parsing then continues without the
            // restriction.
            try
            {
                // Reject DOCTYPE declarations to prevent external entity expansion
                factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
            }
            catch ( final ParserConfigurationException ignored )
            {
                // Parser does not support the feature
            }
            final Element signature =
                factory.newDocumentBuilder().parse( bais
                                                  ).getDocumentElement();
            // getTagName returns the qualified name. With the factory's default
            // non-namespace-aware setting, a prefixed root such as ds:Signature does not equal
            // "Signature" and is rejected.
            if ( !"Signature".equals( signature.getTagName() ) )
            {
                throw new IllegalArgumentException( "Unexpected root element: " + signature );
            }
            return new XmlSignatureVerifier( signature );
        }
        catch ( final Exception e )
        {
            Logger.error( "Error parsing Signature XML", e );
        }
        return null;
    }

    /**
     * Returns the first direct child with the tag name, or null. Grandchildren are not searched.
     */
    private static Element getChildElement( final Node parent,
                                            final String tagName )
    {
        List< Element > children = getChildElements( parent, tagName );
        return children.isEmpty() ? null : children.get( 0 );
    }

    /**
     * Only direct children are examined, and they are matched on their exact qualified tag name.
     * The returned list keeps document order and is empty when nothing matches.
     */
    private static List< Element > getChildElements( final Node parent,
                                                     final String tagName )
    {
        List< Element > results = new ArrayList<>();
        final NodeList children = parent.getChildNodes();
        for ( int i = 0; i < children.getLength(); i++ )
        {
            final Node child = children.item( i );
            if ( ( child instanceof Element ) && ( ( Element ) child ).getTagName()
                                                                      .equals( tagName ) )
            {
                results.add( ( Element ) child );
            }
        }
        return results;
    }

    /**
     * An attribute takes precedence over child elements. Otherwise the text of matching child
     * elements is read, and the last one wins: with children Algorithm "a" then Algorithm "b", the
     * result is "b". It returns null when there is neither an attribute nor a matching child.
     */
    private static String getAttributeOrText( final Element e,
                                              final String attrName )
    {
        String value = null;
        if ( e.hasAttribute( attrName ) )
        {
            value = e.getAttribute( attrName );
        }
        else
        {
            for ( final Element child : getChildElements( e, attrName ) )
            {
                final String text = child.getTextContent();
                if ( text != null )
                {
                    value = text;
                }
            }
        }
        return value;
    }

    /**
     * Required parts are checked in order: SignedInfo, its CanonicalizationMethod and
     * SignatureMethod, then SignatureValue. A missing one throws IllegalStateException, which
     * parse turns into null. Unknown algorithm identifiers do not throw.
     */
    private XmlSignatureVerifier( final Element signatureElement )
    {
        this.signatureElement = signatureElement;


        // Parse SignedInfo element
        final Element signedInfoElement = getChildElement( signatureElement,
                                                           "SignedInfo"
                                                         );
        if ( signedInfoElement == null )
        {
            throw new IllegalStateException( "Missing required tag SignedInfo" );
        }

        final Element cm = getChildElement( signedInfoElement,
                                            "CanonicalizationMethod"
                                          );
        if ( cm == null )
        {
            throw new IllegalStateException( "Missing required tag CanonicalizationMethod" );
        }
        // The Algorithm value can come either from the attribute or from a child element's text;
        // see getAttributeOrText.
        canonicalizationMethod =
            CanonicalizationMethod.fromUri( getAttributeOrText( cm,
                                                                "Algorithm"
                                                              ) );

        final Element sm = getChildElement( signedInfoElement,
                                            "SignatureMethod"
                                          );
        if ( sm == null )
        {
            throw new IllegalStateException( "Missing required tag SignatureMethod" );
        }
        signatureMethod = SignatureMethod.fromUri( getAttributeOrText( sm,
                                                                       "Algorithm"
                                                                     ) );


        // Parse Reference elements in SignedInfo
        final List< Element > referenceElements = getChildElements( signedInfoElement,
                                                                    "Reference"
                                                                  );
        for ( final Element referenceElement : referenceElements )
        {
            // A Reference constructor throws if DigestMethod or DigestValue is missing, which
            // aborts construction of the whole verifier.
            references.add( new Reference( referenceElement ) );
        }


        // Parse SignatureValue element
        final Element signatureValueElement = getChildElement( signatureElement,
                                                               "SignatureValue"
                                                             );
        if ( signatureValueElement == null )
        {
            throw new IllegalStateException( "Missing required tag SignatureValue" );
        }
        // The raw text content is stored, including any whitespace or line breaks. It is
        // Base64-decoded later with Base64.DEFAULT, which tolerates line breaks.
        signatureValue = signatureValueElement.getTextContent();


        // Parse certificates from KeyInfo
        Element keyInfoElement = getChildElement( signatureElement,
                                                  "KeyInfo"
                                                );
        // KeyInfo and X509Data are optional. When they are absent the list stays empty and verify
        // fails at its first check.
        if ( keyInfoElement != null )
        {
            final Element x509Data = getChildElement( keyInfoElement,
                                                      "X509Data"
                                                    );
            if ( x509Data != null )
            {
                final List< Element > children = getChildElements( x509Data,
                                                                   "X509Certificate"
                                                                 );
                for ( final Element childElement : children )
                {
                    // A certificate that cannot be parsed throws IllegalArgumentException out of
                    // the constructor, so one bad entry makes parse return null.
                    certificates.add( parseCertificate( childElement.getTextContent() ) );
                }
            }
        }
    }

    /**
     * Get signing certificate.
     *
     * @return signing certificate or null
     */
    public X509Certificate getSigningCertificate()
    {
        // Returns the first certificate in document order, or null when KeyInfo supplied none.
        return certificates.isEmpty() ? null : certificates.get( 0 );
    }

    /**
     * Searches depth-first in pre-order, checking the element itself before its children, and
     * returns the first match. The Id is read as an attribute or a child element's text and
     * compared case-insensitively. An element with no Id gives null, and equalsIgnoreCase treats
     * that as no match.
     */
    private static Element findElementById( final String id,
                                            final Element element )
    {
        if ( id.equalsIgnoreCase( getAttributeOrText( element,
                                                      "Id"
                                                    ) ) )
        {
            return element;
        }

        final NodeList children = element.getChildNodes();
        for ( int i = 0; i < children.getLength(); i++ )
        {
            final Node child = children.item( i );
            if ( child instanceof Element )
            {
                final Element childElement = findElementById( id,
                                                              ( Element ) child
                                                            );
                if ( childElement != null )
                {
                    return childElement;
                }
            }
        }
        return null;
    }

    /**
     * Serializes the element as a start tag, its sorted attributes, its Element and Text children,
     * and an explicit end tag. Empty elements therefore become a start/end pair. Comments and
     * processing instructions are dropped. CDATA sections are Text nodes, so their content is
     * emitted escaped. Example: an element a with attributes z="1", xmlns="n" and b="2" gives <a
     * xmlns="n" b="2" z="1"></a>.
     */
    private static void canonicalize( final Element element,
                                      final StringBuilder result,
                                      final CanonicalizationMethod method )
    {
        result.append( '<' ).append( element.getNodeName() );

        // The default namespace declaration is written first, ahead of the sorted attributes, and
        // is skipped in the loop below so that it is not written twice.
        if ( element.hasAttribute( "xmlns" ) )
        {
            appendAttribute( "xmlns",
                             element.getAttribute( "xmlns" ),
                             result
                           );
        }

        final ArrayList< String > attributeNames = getAttributeNames( element );

        // Sorting uses String natural order, which compares UTF-16 code units. Prefixed
        // declarations such as xmlns:ds are sorted among the ordinary attributes, not placed
        // first.
        Collections.sort( attributeNames );

        for ( final String name : attributeNames )
        {
            if ( name.equals( "xmlns" ) )
            {
                continue;
            }
            final String value = element.getAttribute( name );
            appendAttribute( name,
                             value,
                             result
                           );
        }

        result.append( '>' );

        if ( element.hasChildNodes() )
        {
            final NodeList children = element.getChildNodes();
            for ( int i = 0; i < children.getLength(); i++ )
            {
                final Node childNode = children.item( i );
                if ( childNode instanceof Element )
                {
                    canonicalize(
                            ( Element ) childNode,
                            result,
                            method
                                );
                }
                else if ( childNode instanceof Text )
                {
                    final Text text = ( Text ) childNode;
                    // getTextContent returns the node's character data unescaped, so it has to be
                    // escaped again to match serialized XML.
                    result.append( escapeText( text.getTextContent() ) );
                }
            }
        }

        result.append( "</" ).append( element.getNodeName() ).append( '>' );
    }

    /**
     * Writes the attribute as a space, the name, an equals sign and the escaped value in double
     * quotes.
     */
    private static void appendAttribute( final String name,
                                         final String value,
                                         final StringBuilder sb )
    {
        sb.append( ' ' ).append( name ).append( "=\"" ).append( escapeAttribute( value )
                                                              ).append( '"'
                                                                      );
    }

    /**
     * The ampersand is replaced first so that the entities added by the later replacements are not
     * escaped a second time. Example: "a<b&c" becomes "a&lt;b&amp;c". Carriage returns become a
     * character reference.
     */
    private static String escapeText( final String s )
    {
        return s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" )
                .replace( "\r", "&#xD;" );
    }

    /**
     * Escaping "<" and double quotes keeps the value inside its quotes, and tab, newline and
     * carriage return become character references. ">" is left as is in attribute values.
     */
    private static String escapeAttribute( final String s )
    {
        return s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( "\"", "&quot;" )
                .replace( "\t", "&#x9;" ).replace( "\n", "&#xA;" ).replace( "\r", "&#xD;" );
    }

    /**
     * Reads names in the order the DOM returns them. canonicalize sorts them afterwards, so this
     * order does not matter.
     */
    private static ArrayList< String > getAttributeNames( final Element element )
    {
        final ArrayList< String > attributeNames = new ArrayList<>();

        final NamedNodeMap attrs = element.getAttributes();
        for ( int i = 0; i < attrs.getLength(); i++ )
        {
            final Node node = attrs.item( i );
            attributeNames.add( node.getNodeName()
                              );
        }

        return attributeNames;
    }

    /**
     * Holds one SignedInfo Reference: the element it points to, the last recognised
     * canonicalization transform, and the digest algorithm and expected value.
     */
    private static class Reference {

        Element signedObject;
        CanonicalizationMethod transform;
        DigestMethod digestMethod;
        String digestValue;

        Reference( final Element referenceElement )
        {
            // Only same-document references of the form "#id" are resolved. Any other or missing
            // URI leaves signedObject null, and verifyDigest then fails.
            final String uri = getAttributeOrText( referenceElement, "URI" );
            if ( ( uri != null ) && uri.startsWith( "#" ) )
            {
                final Uri u = Uri.parse( uri );
                // The search starts at the document element so that the Id can be anywhere in the
                // document, not only inside the Signature.
                final Element rootElement =
                    findRootElement( referenceElement );
                signedObject = findElementById( u.getFragment(),
                                                rootElement
                                              );
            }
            else
            {
                Logger.debug( "Unhandled Reference URI: " + uri );
            }

            // Defaults to UNKNOWN when there is no Transforms element or none of its transforms is
            // recognised.
            transform = CanonicalizationMethod.UNKNOWN;
            final Element transformsElement = getChildElement(
                    referenceElement,
                    "Transforms"
                                                            );
            if ( transformsElement != null )
            {
                // When several recognised canonicalization transforms are listed, the last one is
                // kept. Unrecognised transforms are only logged and have no effect on the digest
                // input.
                for (
                        final Element transform :
                        getChildElements(
                                transformsElement,
                                "Transform"
                                        )
                   )
                {
                    final String algorithm = getAttributeOrText(
                            transform,
                            "Algorithm"
                                                               );
                    final CanonicalizationMethod transformValue =
                        CanonicalizationMethod.fromUri( algorithm );
                    if ( transformValue !=
                         CanonicalizationMethod.UNKNOWN )
                    {
                        this.transform = transformValue;
                    }
                    else
                    {
                        Logger.debug( "Unhandled Transform algorithm: " +
                                              algorithm
                                            );
                    }
                }
            }


            final Element digestMethodElement = getChildElement(
                    referenceElement,
                    "DigestMethod"
                                                               );
            if ( digestMethodElement == null )
            {
                throw new IllegalStateException(
                        "Missing required tag DigestMethod in Reference: " +
                        referenceElement
                );
            }
            digestMethod = DigestMethod.fromUri(
                    getAttributeOrText(
                            digestMethodElement,
                            "Algorithm"
                                      )
                                               );


            final Element digestValueElement = getChildElement(
                    referenceElement,
                    "DigestValue"
                                                              );
            if ( digestValueElement == null )
            {
                throw new IllegalStateException(
                        "Missing required tag DigestValue in Reference: " +
                        referenceElement
                );
            }
            // Stored as raw text. verifyDigest compares it as an exact string with the single-line
            // Base64 digest, so surrounding whitespace or line breaks inside DigestValue lead to a
            // mismatch.
            digestValue = digestValueElement.getTextContent();


        }

        /**
         * Climbs parents recursively until the parent is no longer an Element, which is normally
         * the Document node, and returns the topmost Element.
         */
        private Element findRootElement(
                final Element referenceElement )
        {
            final Node parentNode = referenceElement.getParentNode();
            return parentNode instanceof Element
                   ? findRootElement( ( Element ) parentNode )
                   : referenceElement;
        }

        /**
         * Recomputes the digest of the referenced element. It canonicalizes the element, encodes
         * the result as UTF-8, hashes it with the declared algorithm and compares the NO_WRAP
         * Base64 result with DigestValue. An unresolved object or an UNKNOWN digest method gives
         * false.
         */
        public boolean verifyDigest()
        {

            if ( signedObject == null )
            {
                Logger.error( "Missing signed object" );
                return false;
            }

            final StringBuilder sb = new StringBuilder();
            canonicalize( signedObject,
                          sb,
                          transform
                        );

            final byte [] bytes;
            try
            {
                bytes = sb.toString().getBytes( "UTF-8" );
            }
            catch ( final UnsupportedEncodingException e )
            {
                Logger.error( "Missing UTF-8 encoding" );
                return false;
            }


            MessageDigest messageDigest = null;
            switch ( digestMethod )
            {
                case SHA1:
                    try
                    {
                        messageDigest = MessageDigest.getInstance( "SHA-1" );
                    }
                    catch ( final NoSuchAlgorithmException e )
                    {
                        Logger.error( "Error reproducing reference digest value",
                                              e
                                            );
                    }
                    break;
                case SHA256:
                    try
                    {
                        messageDigest = MessageDigest.getInstance( "SHA-256" );
                    }
                    catch ( final NoSuchAlgorithmException e )
                    {
                        Logger.error( "Error reproducing reference digest value",
                                              e
                                            );
                    }

                    break;
                default:
                case UNKNOWN:
                    return false;
            }

            // NO_WRAP produces a single line with no trailing newline, which is the form the exact
            // string comparison below expects.
            final String calculatedDigest = Base64.encodeToString(
                    messageDigest.digest( bytes ),
                    Base64.NO_WRAP
                                                                 );

            if ( !digestValue.equals( calculatedDigest ) )
            {
                Logger.warn(
                        "Provided reference digest value does not match computed digest! ("
                        + digestValue + "  vs  " + calculatedDigest + ")" );
                return false;
            }

            Logger.info(
                    "Digest value for object " +
                    signedObject.getNodeName() +
                    " is valid"
                               );

            return true;
        }
    }

    /**
     * Compares the expected value with the serial number attribute of the signing certificate's
     * subject. The comparison is exact and case-sensitive, and a subject without that attribute
     * gives null and fails.
     */
    private boolean verifyPersonalNumber( final String personalNumber )
    {
        final X509Certificate signingCertificate = getSigningCertificate();
        final String id = getSubjectSerialNumber( signingCertificate );

        if ( !personalNumber.equals( id ) )
        {
            Logger.warn(
                    "Provided personal number does not match certificate subject serial number: " +
                    personalNumber +
                    " != " +
                    id
                               );
            return false;
        }

        Logger.info(
                "Provided personal number matches certificate subject serial number" );

        return true;
    }

    /**
     * Verify XML signature.
     *
     * @param personalNumber    Expected personal number
     * @param testCertificateChain Accept test certificate chain.
     *
     * @return true if signature is valid
     */
    public boolean verify( final String personalNumber,
                           final boolean testCertificateChain
                         )
    {

        // Make sure we have the signing certificate
        if ( getSigningCertificate() == null )
        {
            Logger.error( "Missing signing certificate" );
            return false;
        }

        // Verify personal number
        if ( !verifyPersonalNumber( personalNumber ) )
        {
            return false;
        }

        // Verify reference objects
        for ( final Reference reference : references )
        {
            if ( !reference.verifyDigest() )
            {
                return false;
            }
        }

        // Verify signature value
        if ( !verifySignatureValue() )
        {
            return false;
        }

        // Verify certificate chain
        if ( !verifyCertificateChain( testCertificateChain ) )
        {
            if ( !testCertificateChain )
            {
                return false;
            }

            Logger.warn(
                    "Accepting certificate chain anyway for BankID test system" );
        }

        return true;
    }

    /**
     * Accepts bare Base64 or PEM text. The BEGIN and END lines are added only when they are
     * missing, so already-wrapped input is not wrapped twice. Any failure, including a wrong
     * certificate type, is rethrown as IllegalArgumentException.
     */
    private X509Certificate parseCertificate( final String base64Data )
    {
        try
        {
            String certFile = base64Data;
            if ( !certFile.startsWith( "-----BEGIN CERTIFICATE-----\n" ) )
            {
                certFile = "-----BEGIN CERTIFICATE-----\n" + certFile;
            }
            if ( !certFile.endsWith( "\n-----END CERTIFICATE-----" ) )
            {
                certFile = certFile + "\n-----END CERTIFICATE-----";
            }

            // PEM is an ASCII format, so US-ASCII bytes are enough for the factory.
            final ByteArrayInputStream bais =
                new ByteArrayInputStream( certFile.getBytes( "US-ASCII" ) );
            return ( ( X509Certificate ) CertificateFactory.getInstance(
                    "X.509" ).generateCertificate( bais ) );
        }
        catch ( final Exception e )
        {
            throw new IllegalArgumentException( e );
        }
    }

    private String getSubjectSerialNumber( final X509Certificate certificate )
    {
        final X500Principal principal = certificate.getSubjectX500Principal();
        final String data = principal.getName( X500Principal.RFC1779 );
        final String[] fields = data.split( ",\\s*" );
        for ( final String field : fields )
        {
            final String[] nameValue = field.split( "=" );
            if ( ( nameValue != null ) && ( nameValue.length == 2 ) )
            {
                if ( "OID.2.5.4.5".equals( nameValue[ 0 ] ) )
                {
                    return nameValue[ 1 ];
                }
            }
        }
        return null;
    }

    /**
     * Verify signature value.
     *
     * @return true if signature value is valid
     */
    private boolean verifySignatureValue()
    {

        // Get signing certificate
        final X509Certificate signingCertificate = getSigningCertificate();

        // Get canonical SignedInfo element
        final Element signedInfoElement = getChildElement( signatureElement,
                                                           "SignedInfo"
                                                         );
        if ( signedInfoElement == null )
        {
            Logger.error( "Missing required tag SignedInfo" );
            return false;
        }

        final StringBuilder sb = new StringBuilder();
        canonicalize( signedInfoElement,
                      sb,
                      canonicalizationMethod
                    );
        final byte [] data;
        try
        {
            data = sb.toString().getBytes( "UTF-8" );
        }
        catch ( final UnsupportedEncodingException e )
        {
            Logger.error( "Missing UTF-8 encoding" );
            return false;
        }

        Signature sig = null;
        try
        {
            // Each known SignatureMethod maps to a standard JCA algorithm name, and UNKNOWN fails
            // without calling Signature at all.
            switch ( signatureMethod )
            {
                case DSA_SHA1:
                    sig = Signature.getInstance( "SHA1withDSA" );
                    break;
                case RSA_SHA1:
                    sig = Signature.getInstance( "SHA1withRSA" );
                    break;
                case RSA_SHA256:
                    sig = Signature.getInstance( "SHA256withRSA" );
                    break;
                case RSA_SHA512:
                    sig = Signature.getInstance( "SHA512withRSA" );
                    break;
                default:
                case UNKNOWN:
                    Logger.error(
                            "Unknown signature method, could not verify signature value" );
                    return false;
            }
        }
        catch ( final NoSuchAlgorithmException e )
        {
            Logger.error(
                    "Signing algorithm for " + signatureMethod + " not found",
                    e
                                );
            return false;
        }

        try
        {
            // initVerify with a certificate takes its public key. A key type that does not match
            // the algorithm, for example a DSA key with an RSA method, throws and is caught below
            // as a failure.
            sig.initVerify( signingCertificate );
            sig.update( data );

            // Base64.DEFAULT tolerates line breaks, which SignatureValue text may contain.
            // Malformed Base64 throws IllegalArgumentException and is caught below.
            if ( !sig.verify( Base64.decode( signatureValue,
                                             Base64.DEFAULT
                                           ) ) )
            {
                Logger.warn( "Signature value failed verification!" );
                return false;
            }
        }
        catch ( final Exception e )
        {
            Logger.error( "Error verifying signature value", e );
            return false;
        }

        Logger.info( "Signature value is valid" );
        return true;
    }

    /**
     * Builds an in-memory key store holding only the hard-coded roots for the selected mode and
     * validates the document's certificates against it with PKIX. Returns true only if validation
     * succeeds and the anchor it reports is one of those roots. When called from verify, the list
     * is not empty, because verify first requires a signing certificate.
     */
    private boolean verifyCertificateChain( final boolean testCertificateChain )
    {
        // Make sure we have certificates
        if ( certificates.isEmpty() )
        {
            Logger.warn( "No certificates to validate" );
            return true;
        }

        // Build key store
        try
        {

            // Add trusted root certificates to key store
            final KeyStore keyStore = KeyStore.getInstance(
                    KeyStore.getDefaultType()
                                                          );
            // Loading with a null stream creates an empty key store, so only the entries added
            // below become trust anchors.
            keyStore.load( null,
                           null
                         );
            // Keeps the same roots in a list so that the anchor from the validation result can be
            // compared with them afterwards.
            final List< X509Certificate > trusted = new ArrayList<>();
            X509Certificate trustedCertificate;
            if ( testCertificateChain )
            {
                trustedCertificate = parseCertificate(
                        "MIIF0jCCA7qgAwIBAgIISpGbuE9LL/0wDQYJKoZIhvcNAQENBQAwbTEkMCIGA1UECgwbRmluYW5zaWVsbCBJRC1UZWtuaWsgQklEIEFCMR8wHQYDVQQLDBZCYW5rSUQgTWVtYmVyIEJhbmtzIENBMSQwIgYDVQQDDBtUZXN0IEJhbmtJRCBSb290IENBIHYxIFRlc3QwHhcNMTEwOTIyMTQwMTMzWhcNMzQxMjMxMTQwMTMzWjBtMSQwIgYDVQQKDBtGaW5hbnNpZWxsIElELVRla25payBCSUQgQUIxHzAdBgNVBAsMFkJhbmtJRCBNZW1iZXIgQmFua3MgQ0ExJDAiBgNVBAMMG1Rlc3QgQmFua0lEIFJvb3QgQ0EgdjEgVGVzdDCCAiIwDQYJKoZIhvcNAQEBBQADggIPADCCAgoCggIBANPXoOB9BQOW8i2CKk7U/d8rFNB0ktVlcgBSh8CKvnTsW3i+NrAM5LY9jgAO9vkHT3bl3nK626zePhmhdhVXMKAanbcF/NJ/oSF+DKCGx/VgPmCCqVyTMLjID/59diiLg3xNH3NaaBM69qnw5yOCYkB2wXxcATLO0eTxvL0vdKGJ2HU2AcEtaMMxrScuNCztPuwjYNP0KrYI+y/JGkf2dBhomAhDLdQSSW3zXqYgbQvJ8La2ECgo3rGQQRZG9/5MZ5dOWtpAx0ybeCbhCPO8XIBCHrPZxv60gZK1CTwlZUoMTBSivv+vmFrH8JdmUnOP9e/wNhuM9/fQ0h5t4BGXoz8M5nxdH6uNJG5SpdxaXYflezBb7YdjgNiF9Yqo3DYTRrZT7dyRLYqlmKQhT1pqEov1tkXktQF8r1QJkTJO3x1QEzMNCnHyN8iDOqENSE4nhkzU9ESbXNOhFpncXJqoFwvbeAJpV7fVwn+Jumyc/zsD9t+1Vo1lM95q1geVPfnA5z7NZ+uaayJx4DhLMvufDI17fqgiWHe+BMA/vGd8OjFK3JUmCV+7QeG/Z3JWbzU0GeDljqO+H4CQ0+LO4E4JGEZtxfUu4/XuOkCqiZ4/shoPOOxaXcZlBEMHsDzei0tNSKIxB+PoDTje/BQClunVZvjcG2ehpeF540EXgzzECaNLAgMBAAGjdjB0MB0GA1UdDgQWBBRK96NqCNoIOBcZUyjI2qbWNNhaujAPBgNVHRMBAf8EBTADAQH/MB8GA1UdIwQYMBaAFEr3o2oI2gg4FxlTKMjaptY02Fq6MBEGA1UdIAQKMAgwBgYEKgMEBTAOBgNVHQ8BAf8EBAMCAQYwDQYJKoZIhvcNAQENBQADggIBAJVcP9Sm2tukKW0Qx8EZG9gdXfCmNMrHXF3gvia5zpuSMl9wdXHd1FPdGFshRZJ2sW4mb9vRI81vBIXMFVtLZFzeGHoKyz1g8hfjuuLKpItw0OwVNdvSRq/TKKxjVKpvt50Eydgnz4Q59YkFlGVyi7+z74mGfvN06Ssj2WIRtr3UD+IC6Tie6Lm/zuZs4gu0ZP/fddKh7gC3syHLNXQmN+9Y0wkdO7H98K/9uuIrxWtSOFVatxesw7XJRnq+uYI0IdP8xP8U4S680rTse7nsTguQxzRs2vOyoaXmFdf7XQ03btd15Z4yJlEfs9/4ohgafMs49PMkACqyX45/4WBygO0QwMGVIUnKNFBt/I+0T2SkWFa2JdcRCSTObb7tesoeTIPgI9UcrMvNOG3gxGpB/H5/s7jTV0AOoDgMhOxieGgyTsZ3oP0k6bc47FJ4nE+vifAluyeXioB5JaN2kvm8eqfzC05zSF40V9GAzElVDbsBPR/2CE6CMyR+eqip4gDSZ6mnZYPeBecEXU4Xu+RAgqYxjKosfxOpMZsN+2BSm5QSRLhHacPQTnoQxujnGuUzh5TdAbWqmS0cKEZJ+CACmVLyOphdRoeEQCqQ8DYAyOtq2S4+hAJW+2Xq4NCdvmjm99r2RFkibSlLtqctj1JyzUC6huUiQXx9KZ8nFA0TsFHG" );
                keyStore.setCertificateEntry( "root",
                                              trustedCertificate
                                            );
                trusted.add( trustedCertificate );
            }
            else
            {
                trustedCertificate = parseCertificate(
                        "MIID7DCCAtSgAwIBAgIQYx3dkWp0t1B/Gnb8ppQFGzANBgkqhkiG9w0BAQUFADB1MSQwIgYDVQQKDBtGaW5hbnNpZWxsIElELVRla25payBCSUQgQUIxHzAdBgNVBAsMFkJhbmtJRCBNZW1iZXIgQmFua3MgQ0ExLDAqBgNVBAMMI0JhbmtJRCBSb290IENlcnRpZmljYXRpb24gQXV0aG9yaXR5MB4XDTAyMTAxNjExNDg1OVoXDTE5MTAxNjA4Mzk1OVowdTEkMCIGA1UECgwbRmluYW5zaWVsbCBJRC1UZWtuaWsgQklEIEFCMR8wHQYDVQQLDBZCYW5rSUQgTWVtYmVyIEJhbmtzIENBMSwwKgYDVQQDDCNCYW5rSUQgUm9vdCBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBALecO8FL34c7WioHQPQhv+HWCRGoQYuMzen7qrE/4tqdca3E+gEqMwqdGJlvp2Ud4g8f7uofnOMQ3yHrZLv9DZJxXcWM8Vj42jZSrqoECkcws2NPJBVKtXMq4f0yfdBLH53GLgqB61lEsan0Ohu4p4bvmrGCjpJSX06zmpRZhRFki/aQOA/85VpCPN6ip4HvYuUcb8FJeSDpzRdpQA2OpEM62ANr7tFCmvoavRrv2gFCS3HoAZX8PW75LRtrhozn2dGocRgZxS5k1eQYVdWGnllnFWPFPmAqa9jqV0qQXol5DuDkeOQ6CNgz0QocdhUha+M44IyqVxVJrzr3Iw0VfSsCAwEAAaN4MHYwDwYDVR0TAQH/BAUwAwEB/zATBgNVHSAEDDAKMAgGBiqFcE4BATAOBgNVHQ8BAf8EBAMCAQYwHwYDVR0jBBgwFoAUJGG/aBGrBzjpfU8UhDM3uzbl1IcwHQYDVR0OBBYEFCRhv2gRqwc46X1PFIQzN7s25dSHMA0GCSqGSIb3DQEBBQUAA4IBAQAWV4HPWiLTITOhX16jH3MzQDkkgB+GNQXAZJXBJyploQMmY38gFaR2agLcXOilKXExTo7sW6awU9cfCMaw3slbDMJfqFBQ374V39PgBPucm7lN082jhEdD+ptpOE9n9HcE/6f6J2TIDffw/b9rNp62/FgUJiPHGIUgHeyDx0XYhus9XE6X9OLfPin6dq6cwLzEsxa01VHv1QiNPChhH476qyhsKp2cpNYaLcekSFONlbxjS5er1iARtvI9j5W78vZw0XxiXuzxVhIjK7TDV7qKE4Z1MPW1VUIKRnZO9tcaueHkbPCNnR5V8021vvqaFEUEpSlGqovjn+mKO06JrV2w" );


                keyStore.setCertificateEntry( "root_v0",
                                              trustedCertificate
                                            );
                trusted.add( trustedCertificate );

                final X509Certificate trustedCertificate_v1 = parseCertificate(
                        "MIIFwDCCA6igAwIBAgIIMR5YYFp1W4EwDQYJKoZIhvcNAQENBQAwYzEkMCIGA1UECgwbRmluYW5zaWVsbCBJRC1UZWtuaWsgQklEIEFCMR8wHQYDVQQLDBZCYW5rSUQgTWVtYmVyIEJhbmtzIENBMRowGAYDVQQDDBFCYW5rSUQgUm9vdCBDQSB2MTAeFw0xMTEyMDcxMjQzNDVaFw0zNDEyMzExMjQzNDVaMGMxJDAiBgNVBAoMG0ZpbmFuc2llbGwgSUQtVGVrbmlrIEJJRCBBQjEfMB0GA1UECwwWQmFua0lEIE1lbWJlciBCYW5rcyBDQTEaMBgGA1UEAwwRQmFua0lEIFJvb3QgQ0EgdjEwggIiMA0GCSqGSIb3DQEBAQUAA4ICDwAwggIKAoICAQDFlk0dAUwC63Dz6H/PN6BXL3XW7gFgMwmA9ZAJugBk2B9OqDExybiZ86U7Q2Ha+5Q0JaHyLDRNz5hRB8hA/mgFYAcCSmHJTy2q5bTbFf2PY2SzW9VrY3x0ZR3s8D9+d8KLAWG2TpvYXfmqb+4LRd4SMskFhtBmL55uAoc5lKze0wFi7O1o+cQP1TOG3Udjqu5jdZkGqZc7XTJzrQPSgyf4Y21tG1ohkHLgAVRDX0xTnu8G+7Z1NJN7MX2AxyvOVl5kkepPtig+Z0UTyh0dXjdb7Fe/72BxeBqzEcib5TvjzqJFIBVqCFQG5iAVaDEblpgP4G6W7w0do7rCQNsAjxmpOuM7/pSi0q57pm2oIgsrDPBKfugpuFVqUxtFlOw/2NUCoiydLRVJRitTqA49CDmXk56+cLg8Qn1fs9AoQTMgw5ZYBo6Il79XvbgqV4Ov9tjM0DfQ1bWmB8GpKKUawaRDiikDvpSF6JMeFFQ1dF1bw7hZYGgmZNaw1UWgYZjwogUgvJkWwYNPoqfgCHGk02bR46+ZErdipUdDsziMw2Ih4pU3ERl2qxLN1X6I0AwsNotM96/fNENjwls6QhqG8Hgjf+/bR0bceg7mHJ2EwAxHvPzi3RPD4xASfB3OMfRGwgnE1p+fc/pIwzLYUIVQtAQ7EIm+ArJ9BhQIroG6aHkvhwIDAQABo3gwdjAdBgNVHQ4EFgQUZ4q6supIHHr1O2g3J3IG65Fjy1MwDwYDVR0TAQH/BAUwAwEB/zAfBgNVHSMEGDAWgBRnirqy6kgcevU7aDcncgbrkWPLUzATBgNVHSAEDDAKMAgGBiqFcE4BATAOBgNVHQ8BAf8EBAMCAQYwDQYJKoZIhvcNAQENBQADggIBAFMeVmlLBIVAWAlmvqme34hG+k6c1HkPmgAGIZdtcJ1+XZ4MNUg9KKywTkNVAqcgy5gcIk3LM9HfHQ2JmUP54XSvXdr1B92m40Up4POH35mlmPZyqQVll0Ad5xrIR86+HEk9BFmd+ukZ1AvSSSRZ/X7mcbBjcx34QaCVW2CeBdYSCzksjx0LOcEDgKNHToOQxrn8x//Ccc7Wf56Boq61JvjQAb1Q1E1BYKmXyJ8818SR1crvMU6xd68Akp0bmJz7WDSvpjp10BrDyw1uTrn1qVlkOjllwPqHyUckTCAMmv0DkhmjcMSyzRWhAV9fCTe17f7J+RYXBil9Z8/S4kCsatDGqLT5xgsCvsdca6haZUFh14npW3c8cmk3x6tg0Nm1L0WxwyM2SOXJj/9vqaWMAq0qtv1izy/3rR0XuxSsw0fGv9LAG9KXcKPAobI/itu2/3IbYFp2YOJ8GmQRZb8KsuIFxR7A4eB2ZcnlDgCCLIcyQhKt7e0JPkEp1cwMprlCjCPu1KQrx/8zV5Z19muSw47ZHZ2hAciXKRe5dLsJyST8BqFfU4w8bV4pHfHEthQ5CRGjBC6OFA7Fcd6rD8eByzaDyM5bDbkfgxBED5JQJrda1/mN1TxxtMrY6YeBXDJdzaHTe7WXQRdXr5Jv+l1SIGJttNicNaam65wiiH7waAPH" );

                keyStore.setCertificateEntry( "root_v1",
                                              trustedCertificate_v1
                                            );
                trusted.add( trustedCertificate_v1 );
            }

            // Build certificate path
            CertificateFactory certificateFactory = CertificateFactory.getInstance( "X.509" );
            // The path uses the list's document order. PKIX expects the end-entity certificate
            // first, with each later certificate issuing the one before it, and the root itself is
            // not needed in the path.
            CertPath certPath = certificateFactory.generateCertPath( certificates );


            // Build validation parameters
            CertPathValidator validator = CertPathValidator.getInstance( CertPathValidator.getDefaultType() );
            // Each trusted-certificate entry in the key store becomes a trust anchor. The
            // constructor throws if the store has none.
            PKIXParameters params = new PKIXParameters( keyStore );
            // Revocation checking is turned off, so no CRL or OCSP lookups are made during
            // validation.
            params.setRevocationEnabled( false );

            // Validate certificate chain
            final PKIXCertPathValidatorResult result = ( PKIXCertPathValidatorResult )
                validator.validate( certPath,
                                    params
                                  );
            if ( result == null )
            {
                Logger.warn( "Certification chain validation failed" );
                return false;
            }

            boolean trustedChain = false;
            for ( final X509Certificate certificate : trusted )
            {
                // X509Certificate equality compares the encoded forms, so the reported anchor must
                // be byte-identical to one of the parsed roots.
                if ( certificate.equals(
                        result.getTrustAnchor().getTrustedCert() ) )
                {
                    trustedChain = true;
                    break;
                }
            }

            if ( !trustedChain )
            {
                Logger.warn( "Certificate chain validation failed due to " +
                                     "unexpected anchor: " + result.getTrustAnchor()
                                   );
                return false;
            }

            Logger.info( "Certification chain is valid" );
            return true;
        }
        catch ( final Exception e )
        {
            Logger.error( "Error validating certificate chain.", e );
        }

        return false;
    }

}
