/*
 * Tests DispatchKeyword by running its main in a child JVM on a two-part source, then reading the
 * per-keyword files expected under /tmp/virtio_blk; a second test checks init's argument checks.
 */
package com.garsaria.virtio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.Test;

public class DispatchKeywordTest {

    @Test
    public void mainWritesTheChunksThatHoldEachKeyword() throws Exception {
        File dir = new File("/tmp/virtio_blk");
        dir.mkdirs();
        String[] keywords = {"dispatchTestFirst", "dispatchTestBoth", "dispatchTestNowhere", "dispatchTestCross"};
        for(String keyword : keywords){
            // Stale outputs from earlier runs could otherwise satisfy the assertions.
            new File(dir, keyword+".txt").delete();
        }
        String first = "dispatchTestFirst dispatchTestBoth ";
        // 35 leading characters plus 974 dots plus 15 keyword characters make exactly 1024, so
        // dispatchTestCross is split across the boundary.
        first += ".".repeat(1024 - first.length() - 15) + "dispatchTestCro";
        String second = "ss tail dispatchTestBoth\n";
        File source = File.createTempFile("dispatch", ".txt");
        source.deleteOnExit();
        Files.writeString(source.toPath(), first + second);

        // The last argument is a keyword whose output path sits in a nonexistent directory, to
        // provoke the IO error.
        Process process = new ProcessBuilder(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                DispatchKeyword.class.getName(), source.getPath(),
                keywords[0], keywords[1], keywords[2], keywords[3], "dispatchTestMissingDir/x")
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        // The run is expected to exit with 0 even after the IO error.
        assertEquals(0, process.waitFor());

        assertTrue(output, output.contains("IO Error!"));
        assertEquals(first, Files.readString(new File(dir, keywords[0]+".txt").toPath()));
        assertEquals(first + second, Files.readString(new File(dir, keywords[1]+".txt").toPath()));
        // A keyword found nowhere still yields an empty file.
        assertEquals("", Files.readString(new File(dir, keywords[2]+".txt").toPath()));
        // A keyword split across the boundary expects both parts written.
        assertEquals(first + second, Files.readString(new File(dir, keywords[3]+".txt").toPath()));
    }

    @Test
    public void initNeedsAnExistingSourceAndAKeyword() throws IOException {
        File source = File.createTempFile("dispatch", ".txt");
        source.deleteOnExit();
        assertFalse(new DispatchKeyword(new String[]{source.getPath()}).init());
        assertFalse(new DispatchKeyword(new String[]{source.getPath()+".missing", "key"}).init());
        assertTrue(new DispatchKeyword(new String[]{source.getPath(), "key"}).init());
    }
}
