/*
 * Holds build metadata as public static constants.
 */
package io.proton;

public class Version {
    /**
     * Built with new String, so it is not a compile-time constant; readers get it at run time
     * instead of inlining it.
     */
    public static final String version = new String("2.1.1");
    public static final String revision = "3b3ab862e3c996431e24cc48584cc3e46eeb3331";
    public static final String user = "root";
    public static final String date = "Wed 23 Oct 2024 02:54:14 PM CST";
    public static final String repoUrl = "git@code.example:emr/proton.git";
}
