/*
 * Checks whether an X.509 server certificate covers a host name, for use as a javax.net.ssl
 * HostnameVerifier. verify takes the first peer certificate from the session and hands it to
 * matchesHost. Hosts that look like IP addresses are compared with the certificate's iPAddress
 * subject alternative names. All other hosts are compared with its dNSName entries, which may use
 * one leading wildcard label. getNamesOfType extracts the names of one type from the certificate.
 */
package net.ralmero.hostname;

import net.ralmero.HostnamePatterns;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

public final class CertHostnameVerifier implements HostnameVerifier {

    /**
     * The verifier holds no state, so one shared instance can serve every caller.
     */
    public static final CertHostnameVerifier INSTANCE = new CertHostnameVerifier();

    public boolean matchesHost(String host, X509Certificate cert) {
        // IP hosts must equal an iPAddress entry as a string, compared case-insensitively, with no
        // parsing or normalization of the address.
        if (HostnamePatterns.IP_ADDRESS.matcher(host).matches()) {
            // subject alternative names of type iPAddress (7)
            List<String> subjectIps = getNamesOfType(cert, 7);
            for (int i = 0, size = subjectIps.size(); i < size; i++) {
                if (host.equalsIgnoreCase(subjectIps.get(i))) {
                    return true;
                }
            }
        } else {
            String hostLowerCase = host.toLowerCase(Locale.US);
            // subject alternative names of type dNSName (2)
            List<String> subjectAlts = getNamesOfType(cert, 2);
            for (String subjectAlt : subjectAlts) {
                boolean match;
                // A name that is empty, starts with a dot or ends with two dots never matches.
                if ((hostLowerCase == null)
                        || (hostLowerCase.length() == 0)
                        || hostLowerCase.startsWith(".")
                        || hostLowerCase.endsWith("..")
                        || (subjectAlt == null)
                        || (subjectAlt.length() == 0)
                        || subjectAlt.startsWith(".")
                        || subjectAlt.endsWith("..")) {
                    match = false;
                } else {

                    // Both names get a trailing dot, so example.com and example.com. compare
                    // equal. The dot added to hostLowerCase stays for later entries but is only
                    // ever added once.
                    if (!hostLowerCase.endsWith(".")) {
                        hostLowerCase += '.';
                    }
                    if (!subjectAlt.endsWith(".")) {
                        subjectAlt += '.';
                    }

                    subjectAlt = subjectAlt.toLowerCase(Locale.US);
                    // A wildcard is accepted only as a single leading "*." label, the bare pattern
                    // "*." is refused, and the host must be at least as long as the pattern.
                    if (!subjectAlt.contains("*")) {
                        match = hostLowerCase.equals(subjectAlt);
                    } else if (!subjectAlt.startsWith("*.")
                            || subjectAlt.indexOf('*', 1) != -1
                            || hostLowerCase.length() < subjectAlt.length()
                            || "*.".equals(subjectAlt)) {
                        match = false;
                    } else {
                        final String suffix = subjectAlt.substring(1);
                        if (!hostLowerCase.endsWith(suffix)) {
                            match = false;
                        } else {
                            int suffixStartIndexInHost = hostLowerCase.length() - suffix.length();
                            // The wildcard may cover exactly one label. With *.example.com., the
                            // host foo.example.com. has its suffix at index 3 and no dot before
                            // it, so it matches. The host a.b.example.com. has a dot at index 1
                            // before its suffix, so it is rejected.
                            if (suffixStartIndexInHost > 0
                                    && hostLowerCase.lastIndexOf('.', suffixStartIndexInHost - 1) != -1) {
                                match = false;
                            } else {
                                match = true;
                            }
                        }
                    }
                }
                if (match) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the IP names first, then the DNS names, in certificate order within each group.
     */
    public static List<String> getAllNames(X509Certificate certificate) {
        List<String> ipNames = getNamesOfType(certificate, 7);
        List<String> dnsNames = getNamesOfType(certificate, 2);
        List<String> names = new ArrayList<>(ipNames.size() + dnsNames.size());
        names.addAll(ipNames);
        names.addAll(dnsNames);
        return names;
    }

    /**
     * Each entry from getSubjectAlternativeNames is a list of a type code and a value. Entries of
     * other types, entries with fewer than two elements and null values are skipped. A certificate
     * without the extension, or one that fails to parse, yields an empty immutable list, which
     * callers must not modify.
     */
    public static List<String> getNamesOfType(X509Certificate certificate, int type) {
        ArrayList<String> result = new ArrayList<>();
        try {
            Collection<?> subjectAltNames = certificate.getSubjectAlternativeNames();
            if (subjectAltNames == null) {
                return Collections.emptyList();
            }
            for (Object subjectAltName : subjectAltNames) {
                List entry = (List) subjectAltName;
                if (entry != null && entry.size() >= 2) {
                    Integer altNameType = (Integer) entry.get(0);
                    if (altNameType == null || altNameType != type) {
                        continue;
                    }
                    String altName = (String) entry.get(1);
                    if (altName != null) {
                        result.add(altName);
                    }
                }
            }

            return result;
        } catch (CertificateParsingException e) {
            return Collections.emptyList();
        }
    }

    @Override
    public boolean verify(String host, SSLSession sslSession) {
        try {
            // The first peer certificate is the server's own. An SSLException, such as an
            // unverified peer, counts as no match.
            X509Certificate cert = (X509Certificate) sslSession.getPeerCertificates()[0];
            return matchesHost(host, cert);
        } catch (SSLException e) {
        }
        return false;
    }
}
