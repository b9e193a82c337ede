/*
 * Checks FilePattern's root directory and its matching: ** crosses folders, a single * stays
 * within one folder, braces list alternatives, and a plain or relative path takes its absolute
 * parent as root.
 */
package com.altelin.connectors.common.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class FilePatternTest {

    @Test
    public void patternsMatchWholePathsBelowTheirRoot() {
        FilePattern pattern = new FilePattern("/data/in/**/*.{csv,txt}");
        // The root stops just before the first segment that holds a wildcard, here the **.
        assertEquals(new File("/data/in"), pattern.getRootDirectory());
        assertTrue(pattern.accept(new File("/data/in/x/y/a.csv")));
        assertTrue(pattern.accept(new File("/data/in/x/b.txt")));
        assertFalse(pattern.accept(new File("/data/in/x/a.xml")));
        assertFalse(pattern.accept(new File("/data/other/x/a.csv")));

        assertFalse(new FilePattern("/data/in/*.csv").accept(new File("/data/in/x/a.csv")));
        assertEquals(new File("/data/in"), new FilePattern("/data/in/a.csv").getRootDirectory());
        // A relative pattern is resolved against the working directory.
        assertEquals(new File("a.csv").getAbsoluteFile().getParentFile(), new FilePattern("a.csv").getRootDirectory());
    }
}
