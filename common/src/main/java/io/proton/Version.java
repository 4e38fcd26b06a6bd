/*
 * Holds build identification as public static string constants that the version reporting code
 * reads directly, with nothing computed at runtime.
 */
package io.proton;

public class Version {
    public static final String version = new String("2.2.1");
    public static final String revision = "95d0190777ae2e718b6675bee5098652e7f76f39";
    public static final String user = "root";
    public static final String date = "Fri 24 Jan 2025 04:17:12 PM CST";
    public static final String repoUrl = "git@git.example:emr/proton.git";
}
