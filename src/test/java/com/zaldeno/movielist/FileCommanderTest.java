/*
 * Drives FileCommander's move, copy and unzip under plain JUnit, passing null as the second
 * argument, and reads getLastError once each run has ended. Each call returns while its work
 * continues on a new thread, so await takes a snapshot of the live threads before starting and
 * joins those that appear afterwards. The tests show that a failed move can be run again to move
 * what is left, and that a cancel made before a run does not stop that run.
 */
package com.zaldeno.movielist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Move, copy and unzip runs, each on its own thread, with no handler. */
public class FileCommanderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Starts a run and waits for its thread to end. */
    private static void await(Runnable start) throws Exception {
        // getAllStackTraces lists only live threads; any thread missing from this snapshot is
        // taken to be one the run started.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        start.run();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Each new thread is joined for up to 5 seconds; a run whose thread has already ended
            // is not listed, so there is nothing to wait for.
            if (!before.contains(t)) t.join(5000);
        }
    }

    @Test
    public void aRetryAfterAFailureMovesOnlyWhatIsLeft() throws Exception {
        File a = tmp.newFile("a.mp4");
        // b is only a path and the file does not exist yet, so the first move fails.
        File b = new File(tmp.getRoot(), "b.mp4");
        File to = tmp.newFolder("to");
        FileCommander commander = new FileCommander(new File[] {a, b});
        await(() -> commander.move(to.getPath(), null));
        assertNotEquals(FileCommander.NO_ERROR, commander.getLastError());

        // Once b exists, the same commander is run again, and both files must end up in the target
        // folder.
        assertTrue(b.createNewFile());
        await(() -> commander.move(to.getPath(), null));
        assertEquals(FileCommander.NO_ERROR, commander.getLastError());
        assertTrue(new File(to, "a.mp4").exists() && new File(to, "b.mp4").exists());
    }

    @Test
    public void aCancelDoesNotStopTheNextRun() throws Exception {
        File a = tmp.newFile("a.mp4");
        File to = tmp.newFolder("to");
        FileCommander commander = new FileCommander(a);
        // Cancel comes before any run, yet the copy after it must still complete.
        commander.cancel();
        await(() -> commander.copy(to.getPath(), null));
        assertEquals(FileCommander.NO_ERROR, commander.getLastError());
        assertTrue(new File(to, "a.mp4").exists());
    }

    @Test
    public void unzipsAZipWithAFolder() throws Exception {
        File zip = tmp.newFile("a.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // A folder entry, then a file inside it; putNextEntry closes the previous entry, so no
            // closeEntry call is needed.
            out.putNextEntry(new ZipEntry("dir/"));
            out.putNextEntry(new ZipEntry("dir/a.srt"));
            out.write("1".getBytes());
        }
        File to = tmp.newFolder("to");
        FileCommander commander = new FileCommander(zip);
        await(() -> commander.unzip(to.getPath(), null));
        assertEquals(FileCommander.NO_ERROR, commander.getLastError());
        assertEquals(1, new File(to, "dir/a.srt").length());
        // dir holds only a.srt, so the folder entry made the folder and nothing else.
        assertEquals(1, new File(to, "dir").list().length);
    }
}
