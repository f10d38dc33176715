/*
 * Exercises the file and zip helpers on real files in a temporary folder that JUnit creates for
 * each test. The tests check that zip strips the named top folder, that extractFile matches bare
 * file names at any depth, that unzip drops leading path parts, that copyFolder's prefix
 * exclusions hold in subfolders, and that deleteDirectory can either empty a folder or remove it.
 */
package com.zenlafen.core.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilTest
{
    @TempDir
    File tmp;

    /**
     * Missing parent folders are made first, so a test can name a file at any depth.
     */
    private File write(String path, String text) throws Exception
    {
        File file = new File(tmp, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    @Test
    void zipNamesEntriesUnderTheStrippedFolderAndExtractFileFindsThemAtAnyDepth() throws Exception
    {
        write("exploded/index.html", "page");
        write("exploded/WEB-INF/context.xml", "<context/>");
        File war = new File(tmp, "app.war");
        ZipUtil.zip(new File(tmp, "exploded"), war, "exploded");
        try (ZipFile zip = new ZipFile(war))
        {
            // Names are sorted because entry order follows listFiles, which guarantees no order;
            // the folder entry WEB-INF/ sorts ahead of its own file.
            List<String> names = Collections.list(zip.entries()).stream().map(ZipEntry::getName).sorted().collect(Collectors.toList());
            assertEquals(List.of("WEB-INF/", "WEB-INF/context.xml", "index.html"), names);
        }
        assertArrayEquals("<context/>".getBytes(), ZipUtil.extractFile(war, "context.xml"));
        assertNull(ZipUtil.extractFile(war, "zenlafen.xml"));
        // A folder entry is never returned, even when its name matches.
        assertNull(ZipUtil.extractFile(war, "WEB-INF"));
    }

    @Test
    void unzipDropsTheLeadingFolders() throws Exception
    {
        write("top/ZenlaFen_Runtime/lib/a.txt", "a");
        File zip = new File(tmp, "runtime.zip");
        // The strip name matches no folder, so the entries keep the top/ prefix that unzip is then
        // expected to drop.
        ZipUtil.zip(new File(tmp, "top"), zip, "none");
        File out = new File(tmp, "out");
        // Dropping one part turns top/ZenlaFen_Runtime/lib/a.txt into ZenlaFen_Runtime/lib/a.txt,
        // and the bare top/ entry is skipped.
        ZipUtil.unzip(zip, out, 1);
        assertEquals("a", Files.readString(new File(out, "ZenlaFen_Runtime/lib/a.txt").toPath()));
        assertFalse(new File(out, "top").exists());
    }

    @Test
    void copyFolderSkipsExcludedNamesAtEveryDepth() throws Exception
    {
        write("src/a.txt", "a");
        write("src/.DS_Store", "x");
        write("src/sub/.svn/entries", "x");
        write("src/sub/b.txt", "b");
        File dst = new File(tmp, "dst");
        // ".DS" skips .DS_Store by prefix, and .svn is skipped inside sub, not only at the top.
        FileUtil.copyFolder(new File(tmp, "src"), dst, new String[]{".svn", ".DS"});
        assertTrue(new File(dst, "a.txt").exists());
        assertEquals("b", FileUtil.readStringFromFile(new File(dst, "sub/b.txt")));
        assertFalse(new File(dst, ".DS_Store").exists());
        assertFalse(new File(dst, "sub/.svn").exists());
    }

    @Test
    void deleteDirectoryClearsOrRemovesTheFolder() throws Exception
    {
        write("dir/sub/a.txt", "a");
        File dir = new File(tmp, "dir");
        // With false, sub and a.txt go but dir itself stays.
        FileUtil.deleteDirectory(dir, false);
        assertTrue(dir.isDirectory());
        assertEquals(0, dir.list().length);
        FileUtil.deleteDirectory(dir);
        assertFalse(dir.exists());
    }
}
