/*
 * Redirects standard output, runs VersionInfo.main and checks that it prints exactly three lines:
 * the version line, the repository line ending in the revision, and the compiler line, which
 * together must equal versionReport().
 */
package io.proton.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class VersionInfoTest {

    @Test
    public void mainPrintsTheThreeReportLinesInOrder() {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush and UTF-8 on both sides; the finally block restores the old stream even if
        // main throws.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            VersionInfo.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        // \R matches any line break, so the split works with either line separator.
        String[] lines = out.toString(StandardCharsets.UTF_8).split("\\R");
        assertEquals(3, lines.length);
        assertEquals("Proton 2.2.1", lines[0]);
        assertTrue(lines[1], lines[1].startsWith("Source code repository ")
                && lines[1].endsWith(" revision " + VersionInfo.revision()));
        assertTrue(lines[2], lines[2].startsWith("Compiled by " + VersionInfo.user() + " on "));
        assertEquals(VersionInfo.versionReport(), java.util.Arrays.asList(lines));
    }
}
