package net.ralmero;

import java.util.regex.Pattern;

public final class HostnamePatterns {

    /** IPv4 literals (four dotted numbers) and IPv6 literals (hex groups and colons, with "::"). */
    public static final Pattern IP_ADDRESS = Pattern.compile(
            "(\\d{1,3}\\.){3}\\d{1,3}|[0-9a-fA-F]*:[0-9a-fA-F:.]*");

    private HostnamePatterns() {
    }
}
