/*
 * Runs stubs/ZenlaFenCloudStub.java as a child JVM in source-file mode, with target/lib on the
 * classpath, port 0 and two accounts, then builds uri from the port it announces; close destroys
 * that process.
 */
package com.zenlafen.desktop.deployer.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the stand-in of stubs/ on a free port of 127.0.0.1, with the accounts that the tests use.
 */
class CloudStub implements AutoCloseable
{
    static final String EMAIL = "dev@example.com";
    static final String PASSWORD = "secret";
    static final String LOGIN = EMAIL + "\n" + PASSWORD + "\n";

    private final Process process;
    final String uri;

    CloudStub(String... extraArgs) throws Exception
    {
        List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                new File(Ffef.PROJECT, "target/lib").getPath() + "/*",
                new File(Ffef.PROJECT, "stubs/ZenlaFenCloudStub.java").getPath(), "0",
                EMAIL + ":" + PASSWORD, "system:system"));
        // Appended after the accounts, so the child's main reads them as more EMAIL:PASSWORD pairs
        // or as --releases DIR.
        command.addAll(List.of(extraArgs));
        process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        uri = "http://127.0.0.1:" + line.substring(line.lastIndexOf(' ') + 1);
    }

    public void close()
    {
        process.destroy();
    }
}
