/*
 * Prepares a per-test app folder and a runtime holding only a copy of the project's runtime/bin,
 * then runs the ffef shell script from the app folder with given stdin and arguments. The script
 * is pointed at the project build and a cloud URI through environment variables, and run returns
 * its exit code with stdout and stderr combined. Entries added to env apply to every later run.
 */
package com.zenlafen.desktop.deployer.main;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.zenlafen.core.common.util.FileUtil;

/**
 * Runs runtime/bin/ffef as a user does, from an app folder, on a copy of runtime/ in a temporary folder.
 */
class Ffef
{
    /**
     * Tests must run from the project root, since runtime/, target/lib and stubs/ are resolved
     * against it.
     */
    static final File PROJECT = new File(System.getProperty("user.dir"));

    final File runtime;
    final File app;
    private final String cloudUri;
    /**
     * Each entry is NAME=value, split at the first '=', so "A=b=c" sets A to "b=c"; these are put
     * after the defaults and so can replace them.
     */
    final List<String> env = new ArrayList<String>();

    Ffef(File tmp, String cloudUri) throws IOException
    {
        runtime = new File(tmp, "runtime");
        app = new File(tmp, "app");
        app.mkdirs();
        // Only bin is copied, so each test's runtime starts with no lib, conf or queue folder.
        FileUtil.copyFolder(new File(PROJECT, "runtime/bin"), new File(runtime, "bin"));
        this.cloudUri = cloudUri;
    }

    Result run(String input, String... args) throws Exception
    {
        List<String> command = new ArrayList<String>(List.of("sh", new File(runtime, "bin/ffef").getPath()));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(app).redirectErrorStream(true);
        builder.environment().put("FFEF_BUILD_DIR", PROJECT.getPath());
        builder.environment().put("FFEF_HTTP_BASE_URI", cloudUri);
        builder.environment().put("FFEF_HTTPS_BASE_URI", cloudUri);
        builder.environment().put("FF_FABRIC_DOMAIN", "cloud.test");
        for (String setting : env)
            builder.environment().put(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
        Process process = builder.start();
        OutputStream os = process.getOutputStream();
        os.write(input.getBytes());
        // Closing stdin right after the input means a prompt that reads further gets end of input.
        os.close();
        // The output is drained to end of stream before waiting, so a child that writes more than
        // the pipe can hold is not left blocked on a full pipe.
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor(60, TimeUnit.SECONDS);
        return new Result(process.exitValue(), output);
    }

    File appFile(String path)
    {
        return new File(app, path);
    }

    String read(File file) throws IOException
    {
        return Files.readString(file.toPath());
    }

    static class Result
    {
        final int exitCode;
        final String output;

        Result(int exitCode, String output)
        {
            this.exitCode = exitCode;
            this.output = output;
        }
    }
}
