/*
 * Runs the ffef jobs that work without a cloud: usage errors, newapp scaffolding, buildwar
 * packaging and deploylocal queuing. Each test gets a fresh temporary app folder and runtime,
 * drives the script through Ffef, and checks exit codes, output text and the files or war entries
 * left behind. The cloud URI is localhost port 1, as no cloud runs here.
 */
package com.zenlafen.desktop.deployer.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zenlafen.core.common.util.ZipUtil;

class LocalJobsTest
{
    /**
     * Where buildwar writes the war, relative to the app folder; the name joins the domain and app
     * names given to newapp, here mydomain and myapp.
     */
    private static final String WAR = "ff-generated/ff-noserver-app-mydomain-myapp.war";

    @TempDir
    File tmp;

    private Ffef ffef;

    @BeforeEach
    void setUp() throws Exception
    {
        ffef = new Ffef(tmp, "http://localhost:1");
    }

    @Test
    void usageWithNoOrAnUnknownCommand() throws Exception
    {
        Ffef.Result none = ffef.run("");
        assertEquals(1, none.exitCode);
        assertTrue(none.output.contains("No command supplied") && none.output.contains("Usage:"), none.output);

        Ffef.Result unknown = ffef.run("", "bogus");
        assertEquals(1, unknown.exitCode);
        assertTrue(unknown.output.contains("Unknown command: bogus") && unknown.output.contains("Usage:"), unknown.output);
    }

    @Test
    void newappScaffoldsAndKeepsExistingFiles() throws Exception
    {
        assertEquals(0, ffef.run("", "newapp", "myapp", "mydomain").exitCode);
        for (String path : List.of("webapp/index.html", "ff-config/application.ffdl", "ff-scripts/Auth.js", "ff-scripts/PUT_YOUR_JAVASCRIPT_FILES_HERE"))
            assertTrue(ffef.appFile(path).exists(), path);
        assertTrue(ffef.read(ffef.appFile("ff-config/context.xml")).contains("<context name=\"myapp\" domain=\"mydomain\"/>"));

        // Running newapp again after editing index.html checks that scaffolding leaves existing
        // files as they are.
        Files.writeString(ffef.appFile("webapp/index.html").toPath(), "mine");
        assertEquals(0, ffef.run("", "newapp", "myapp", "mydomain").exitCode);
        assertEquals("mine", ffef.read(ffef.appFile("webapp/index.html")));
    }

    @Test
    void buildwarPackagesTheAppAndKeepsAZenlaFenXmlMarkedDoNotOverwrite() throws Exception
    {
        ffef.run("", "newapp", "myapp", "mydomain");
        ffef.appFile("classes/com").mkdirs();
        Files.writeString(ffef.appFile("classes/com/A.class").toPath(), "class");
        ffef.appFile("lib").mkdirs();
        Files.writeString(ffef.appFile("lib/a.jar").toPath(), "jar");
        // A Finder file in webapp must be left out of the war: it is absent from the entry list
        // checked below.
        Files.writeString(ffef.appFile("webapp/.DS_Store").toPath(), "finder");
        Files.writeString(ffef.appFile("ff-config/zenlafen.xml").toPath(), "<zenlafen/>");

        Ffef.Result result = ffef.run("", "buildwar");
        assertEquals(0, result.exitCode, result.output);
        File war = ffef.appFile(WAR);
        // Sorted, folders dropped: config files go to WEB-INF/classes/resources, context.xml and
        // zenlafen.xml also to WEB-INF, scripts to WEB-INF/classes/scripts, webapp to the root.
        assertEquals(List.of("WEB-INF/classes/com/A.class", "WEB-INF/classes/resources/application.ffdl",
                "WEB-INF/classes/resources/context.xml", "WEB-INF/classes/resources/zenlafen.xml",
                "WEB-INF/classes/scripts/Auth.js", "WEB-INF/classes/scripts/PUT_YOUR_JAVASCRIPT_FILES_HERE",
                "WEB-INF/context.xml", "WEB-INF/lib/a.jar", "WEB-INF/zenlafen.xml", "index.html"), fileEntries(war));
        // The hand-written "<zenlafen/>" was replaced by one naming the app, since it carries no
        // marker.
        assertTrue(entryText(war, "WEB-INF/zenlafen.xml").contains("name=\"myapp\" domain=\"mydomain\""));

        // With the FF_DO_NOT_OVERWRITE marker the file must reach WEB-INF unchanged.
        Files.writeString(ffef.appFile("ff-config/zenlafen.xml").toPath(), "<zenlafen><!-- FF_DO_NOT_OVERWRITE --></zenlafen>");
        assertEquals(0, ffef.run("", "buildwar").exitCode);
        assertEquals("<zenlafen><!-- FF_DO_NOT_OVERWRITE --></zenlafen>", entryText(war, "WEB-INF/zenlafen.xml"));
    }

    @Test
    void buildwarWithoutContextXmlFailsNamingIt() throws Exception
    {
        ffef.run("", "newapp", "myapp", "mydomain");
        // Removing the descriptor newapp wrote must make buildwar fail with exit code 1 and name
        // the file.
        ffef.appFile("ff-config/context.xml").delete();
        Ffef.Result result = ffef.run("", "buildwar");
        assertEquals(1, result.exitCode);
        assertTrue(result.output.contains("Could not find essential file context.xml"), result.output);
    }

    @Test
    void deploylocalQueuesTheBuiltOrTheGivenWarAndRefusesOthers() throws Exception
    {
        ffef.run("", "newapp", "myapp", "mydomain");
        // With no path, deploylocal produces the war itself, as no buildwar ran first, and copies
        // it into runtime/queue under its own name; the copy below relies on that war existing.
        assertEquals(0, ffef.run("", "deploylocal").exitCode);
        File queued = new File(ffef.runtime, "queue/ff-noserver-app-mydomain-myapp.war");
        assertTrue(queued.exists());

        File copy = new File(tmp, "copy.war");
        Files.copy(ffef.appFile(WAR).toPath(), copy.toPath());
        // A given path is queued under its own file name, here copy.war.
        assertEquals(0, ffef.run("", "deploylocal", copy.getPath()).exitCode);
        assertTrue(new File(ffef.runtime, "queue/copy.war").exists());

        File bare = new File(tmp, "bare.war");
        // Zipping the exploded folder after dropping its zenlafen.xml gives a war with context.xml
        // but no zenlafen.xml, which must be refused and not queued.
        ffef.appFile("ff-generated/exploded/WEB-INF/zenlafen.xml").delete();
        ZipUtil.zip(ffef.appFile("ff-generated/exploded"), bare, "exploded");
        Ffef.Result refused = ffef.run("", "deploylocal", bare.getPath());
        assertEquals(1, refused.exitCode);
        assertTrue(refused.output.contains("War file is missing either the 'context.xml' or 'zenlafen.xml' descriptor files"), refused.output);
        assertFalse(new File(ffef.runtime, "queue/bare.war").exists());

        Ffef.Result missing = ffef.run("", "deploylocal", new File(tmp, "none.war").getPath());
        assertEquals(1, missing.exitCode);
        assertTrue(missing.output.contains("War file not found"), missing.output);
    }

    /**
     * Reads one entry as text in the platform charset; a name not in the war gives a null entry,
     * so the read fails and the test errors.
     */
    private static String entryText(File war, String name) throws Exception
    {
        try (ZipFile zip = new ZipFile(war))
        {
            return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes());
        }
    }

    /**
     * Names of all non-folder entries, sorted so comparisons do not depend on the order the war
     * was written in.
     */
    private static List<String> fileEntries(File war) throws Exception
    {
        try (ZipFile zip = new ZipFile(war))
        {
            return Collections.list(zip.entries()).stream().filter(e -> !e.isDirectory()).map(ZipEntry::getName)
                    .sorted().collect(Collectors.toList());
        }
    }
}
