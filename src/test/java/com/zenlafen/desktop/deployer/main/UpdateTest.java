/*
 * Tests ffef update against one cloud process started for the whole class, serving two releases
 * written into a temporary folder, 2026.2 dated later than 2026.1 and sent with no Content-Length.
 * With no version recorded, or an older one installed, the check offers the newest newer release.
 * Installing a named release replaces the runtime folders, moves the previous lib to lib.old and
 * records the name in conf/current_version.txt.
 */
package com.zenlafen.desktop.deployer.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateTest extends CloudJobTest
{
    @TempDir
    static File releases;

    @BeforeAll
    static void startCloud() throws Exception
    {
        release("2026.1", "2026-01-10", "");
        release("2026.2", "2026-06-20", "transfer=chunked\n");
        // Started only after both releases are written, since the server reads the releases folder
        // once at start.
        cloud = new CloudStub("--releases", releases.getPath());
    }

    /**
     * Each file's text names the release, so the tests can tell which one was installed; transfer
     * adds a property line.
     */
    private static void release(String name, String date, String transfer) throws Exception
    {
        File runtime = new File(releases, name + "/ZenlaFen_Runtime");
        for (String dir : new String[]{"lib", "module", "scripts", "conf"})
            new File(runtime, dir).mkdirs();
        Files.writeString(new File(releases, name + "/release.properties").toPath(), "date=" + date + "\ndescription=Release " + name + "\n" + transfer);
        Files.writeString(new File(runtime, "lib/runtime.txt").toPath(), "lib of " + name);
        Files.writeString(new File(runtime, "module/module.txt").toPath(), "module of " + name);
        Files.writeString(new File(runtime, "scripts/script.txt").toPath(), "scripts of " + name);
        Files.writeString(new File(runtime, "conf/config.properties.c").toPath(), "version=" + name);
    }

    @Test
    void updateOffersTheNewestNewerReleaseAndInstallsOne() throws Exception
    {
        // A file only in the old lib shows the install moves the previous lib aside rather than
        // merging into it.
        File lib = new File(ffef.runtime, "lib");
        lib.mkdirs();
        Files.writeString(new File(lib, "old.txt").toPath(), "old");

        Ffef.Result fresh = ffef.run("", "update");
        assertTrue(fresh.output.contains("A new release is available") && fresh.output.contains("ffef update 2026.2"), fresh.output);

        Ffef.Result installed = ffef.run("", "update", "2026.1");
        assertEquals(0, installed.exitCode, installed.output);
        assertEquals("lib of 2026.1", ffef.read(new File(lib, "runtime.txt")));
        assertEquals("old", ffef.read(new File(ffef.runtime, "lib.old/old.txt")));
        assertFalse(new File(lib, "old.txt").exists());
        assertEquals("scripts of 2026.1", ffef.read(new File(ffef.runtime, "scripts/script.txt")));
        assertEquals("version=2026.1", ffef.read(new File(ffef.runtime, "conf/config.properties.c")));
        assertEquals("2026.1", ffef.read(new File(ffef.runtime, "conf/current_version.txt")));

        // Installing the older 2026.1 leaves 2026.2 on offer.
        Ffef.Result older = ffef.run("", "update");
        assertTrue(older.output.contains("ffef update 2026.2"), older.output);

        // 2026.2's zip comes with no Content-Length
        assertEquals(0, ffef.run("", "update", "2026.2").exitCode);
        assertEquals("module of 2026.2", ffef.read(new File(ffef.runtime, "module/module.txt")));
        // Once 2026.2 is installed nothing is newer, so the check reports it is up to date.
        assertTrue(ffef.run("", "update").output.contains("Your release is up to date"));
    }

    @Test
    void anUnknownReleaseIsNamed() throws Exception
    {
        Ffef.Result result = ffef.run("", "update", "1999.9");
        assertTrue(result.output.contains("Release 1999.9 does not exist"), result.output);
        assertEquals(1, result.exitCode);
        // A failed install must not record any version.
        assertFalse(new File(ffef.runtime, "conf/current_version.txt").exists());
    }
}
