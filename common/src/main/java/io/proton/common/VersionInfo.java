/*
 * Exposes the build constants through static accessors and formats them into a three-line report,
 * logged at info level or printed to standard output. All methods read the same constants, so call
 * order does not matter.
 */
package io.proton.common;

import io.proton.Version;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionInfo {

    private static final Logger LOG = LoggerFactory.getLogger(VersionInfo.class.getName());

    private VersionInfo() {
    }

    public static String version() {
        return Version.version;
    }

    public static String revision() {
        return Version.revision;
    }

    public static String date() {
        return Version.date;
    }

    public static String user() {
        return Version.user;
    }

    public static String repoUrl() {
        return Version.repoUrl;
    }

    /**
     * Lines come in fixed order: product version, repository with revision, then builder and date.
     */
    static List<String> versionReport() {
        return Arrays.asList(String.format("Proton %s", version()),
                String.format("Source code repository %s revision %s", repoUrl(), revision()),
                String.format("Compiled by %s on %s", user(), date()));
    }

    public static void logVersion() {
        for (String line : versionReport()) {
            LOG.info(line);
        }
    }

    /**
     * Prints the same report to standard output, one line per entry.
     */
    public static void main(String[] args) {
        for (String line : versionReport()) {
            System.out.println(line);
        }
    }
}
