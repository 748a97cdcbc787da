/*
 * Checks CertHostnameVerifier against one certificate, loaded once from the cert.pem resource. The
 * tests cover verify, which reads the peer certificate from a session; matchesHost, which compares
 * a host with the certificate's DNS and IP names; and getAllNames, which lists those names.
 */
package net.ralmero.hostname;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.junit.BeforeClass;
import org.junit.Test;

/** cert.pem: CN cn.example.net; SANs DNS *.example.com, DNS Example.ORG, IP 127.0.0.1, IP 2001:db8::1. */
public class CertHostnameVerifierTest {

    private static final CertHostnameVerifier VERIFIER = CertHostnameVerifier.INSTANCE;
    private static X509Certificate cert;

    @BeforeClass
    public static void loadCertificate() throws Exception {
        try (InputStream in = CertHostnameVerifierTest.class.getResourceAsStream("cert.pem")) {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /**
     * A dynamic proxy answers every SSLSession method with the certificate array, or throws
     * SSLPeerUnverifiedException when unverified, which verify must turn into false.
     */
    private static SSLSession session(boolean verified) {
        return (SSLSession) Proxy.newProxyInstance(SSLSession.class.getClassLoader(), new Class<?>[]{SSLSession.class},
                (proxy, method, args) -> {
                    if (!verified) {
                        throw new SSLPeerUnverifiedException("no peer");
                    }
                    return new Certificate[]{cert};
                });
    }

    @Test
    public void verifyChecksThePeerCertificate() {
        assertTrue(VERIFIER.verify("example.org", session(true)));
        assertFalse(VERIFIER.verify("other.org", session(true)));
        assertFalse(VERIFIER.verify("example.org", session(false)));
    }

    @Test
    public void dnsNamesMatchExactlyOrByOneWildcardLabel() {
        assertTrue(VERIFIER.matchesHost("EXAMPLE.org", cert));
        assertTrue(VERIFIER.matchesHost("example.org.", cert));
        assertTrue(VERIFIER.matchesHost("a.example.com", cert));
        assertFalse(VERIFIER.matchesHost("example.com", cert));
        assertFalse(VERIFIER.matchesHost("a.b.example.com", cert));
        assertFalse(VERIFIER.matchesHost("cn.example.net", cert));
        assertFalse(VERIFIER.matchesHost(".example.org", cert));
    }

    @Test
    public void ipLiteralsMatchOnlyIpAddressNames() {
        // IP literals are compared as addresses, not text, so the expanded and upper-case IPv6
        // forms both match the SAN 2001:db8::1, while a different IPv4 address fails.
        assertTrue(VERIFIER.matchesHost("127.0.0.1", cert));
        assertFalse(VERIFIER.matchesHost("127.0.0.2", cert));
        assertTrue(VERIFIER.matchesHost("2001:DB8:0:0:0:0:0:1", cert));
        assertTrue(VERIFIER.matchesHost("2001:db8:0:0:0:0:0:1", cert));
    }

    @Test
    public void allNamesListIpNamesFirst() {
        assertEquals(Arrays.asList("127.0.0.1", "2001:db8:0:0:0:0:0:1", "*.example.com", "Example.ORG"),
                CertHostnameVerifier.getAllNames(cert));
    }
}
