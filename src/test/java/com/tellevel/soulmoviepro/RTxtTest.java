/*
 * Compares each non-styleable int id in aapt's R.txt with the same field read by reflection from
 * the compiled R classes.
 */
package com.tellevel.soulmoviepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import org.junit.Test;

/** aapt's R.txt must give every resource the id that the committed R.java gives it. */
public class RTxtTest {
    @Test
    public void aaptIdsMatchCommittedR() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get("target/aapt/R.txt"));
        int checked = 0;
        for (String line : lines) {
            String[] f = line.trim().split(" ");
            // Styleable entries are indexes into attribute arrays, not resource ids, so they are
            // skipped.
            if (!f[0].equals("int") || f[1].equals("styleable")) continue;
            // Drops "0x" and parses as unsigned hex, e.g. "0x7f020001" gives 2130837505, so ids
            // above Integer.MAX_VALUE do not throw.
            int id = Integer.parseUnsignedInt(f[3].substring(2), 16);
            int expected = Class.forName("com.tellevel.soulmoviepro.R$" + f[1]).getField(f[2]).getInt(null);
            assertEquals(f[1] + "/" + f[2], expected, id);
            checked++;
        }
        // An empty or unparsed R.txt must fail instead of passing with nothing checked.
        assertTrue(checked > 0);
    }
}
