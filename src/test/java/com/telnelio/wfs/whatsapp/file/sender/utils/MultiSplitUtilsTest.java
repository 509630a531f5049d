/*
 * Checks split against files built in memory, each case giving the expected part lengths. It
 * checks the part count, the .001-style names and each part's length. It also checks that the
 * parts, joined back in order, equal the original bytes.
 */
package com.telnelio.wfs.whatsapp.file.sender.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

public class MultiSplitUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private void assertSplits(int length, long... partLengths) throws IOException {
        byte[] bytes = new byte[length];
        // Seeded by the length, so each case writes the same bytes on every run.
        new Random(length).nextBytes(bytes);
        File file = folder.newFile("files.zip");
        Files.write(file.toPath(), bytes);

        List<String> parts = MultiSplitUtils.split(null, file.getPath(), folder.newFolder().getPath());

        assertEquals(partLengths.length, parts.size());
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (int i = 0; i < parts.size(); i++) {
            assertEquals(String.format("files.zip.%03d", i + 1), new File(parts.get(i)).getName());
            assertEquals(partLengths[i], new File(parts.get(i)).length());
            joined.write(Files.readAllBytes(new File(parts.get(i)).toPath()));
        }
        assertArrayEquals(bytes, joined.toByteArray());
    }

    @Test
    public void splitsIntoPartsOfTheSetSizeInOrder() throws IOException {
        int size = MultiSplitUtils.PART_SIZE;
        // Two full parts plus 5 bytes give part lengths of PART_SIZE, PART_SIZE and 5.
        assertSplits(2 * size + 5, size, size, 5);
    }

    @Test
    public void fileOfExactlyOnePartSizeGivesOnePart() throws IOException {
        // Exactly PART_SIZE bytes leave nothing remaining after the first part, so no empty second
        // part is written.
        assertSplits(MultiSplitUtils.PART_SIZE, MultiSplitUtils.PART_SIZE);
    }
}
