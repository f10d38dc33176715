/*
 * Checks the deploy commands against a stub cloud. The tests cover the yes/no confirmation and a
 * single login whose key is kept in conf/.pem under the runtime folder and reused by later
 * deploys. They also cover fetching the deployed application.ffdl while backing up the local copy,
 * and refusing a PEM, both on a forced error and when the cloud never issued it. A fresh app named
 * deployapp in mydomain is scaffolded before each test.
 */
package com.zenlafen.desktop.deployer.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CloudDeployTest extends CloudJobTest
{
    @BeforeAll
    static void startCloud() throws Exception
    {
        // Each test class builds its own stub and sets it on the shared static field before any of
        // its tests run.
        cloud = new CloudStub();
    }

    @BeforeEach
    void scaffold() throws Exception
    {
        ffef.run("", "newapp", "deployapp", "mydomain");
    }

    @Test
    void deployAsksYesThenLogsInOnceAndReusesThePem() throws Exception
    {
        // Answering no ends the run with exit code 1 and a message that nothing is deployed.
        Ffef.Result declined = ffef.run("no\n", "deployFFFabric");
        assertEquals(1, declined.exitCode);
        assertTrue(declined.output.contains("NOT deploying"), declined.output);

        Ffef.Result first = ffef.run("yes\n" + CloudStub.LOGIN, "deployFFFabric");
        assertEquals(0, first.exitCode, first.output);
        assertTrue(first.output.contains("Your app is now available at https://mydomain.cloud.test/deployapp"), first.output);
        // The first successful deploy leaves the key in conf/.pem for later runs.
        assertTrue(new File(ffef.runtime, "conf/.pem").exists());

        ffef.run("", "buildwar");
        // The input is only yes, so this passes only if the saved PEM stands in for the login; the
        // war's name carries both the domain and the app name.
        Ffef.Result second = ffef.run("yes\n", "deployFFCloud", ffef.appFile("ff-generated/ff-noserver-app-mydomain-deployapp.war").getPath());
        assertEquals(0, second.exitCode, second.output);
        assertFalse(second.output.contains("Please enter the email"), second.output);
    }

    @Test
    void getFFDLBacksUpTheLocalFileAndWritesTheDeployedOne() throws Exception
    {
        ffef.run("yes\n" + CloudStub.LOGIN, "deployFFFabric");
        File ffdl = ffef.appFile("ff-config/application.ffdl");
        String deployed = ffef.read(ffdl);
        // The local file is changed so that the backup can be told apart from the fetched copy.
        Files.writeString(ffdl.toPath(), "edited locally\n");

        // The last argument is checked as the password; a wrong one exits with code 1 and writes
        // nothing.
        Ffef.Result wrong = ffef.run("", "getFFDL", cloud.uri + "/deployapp", "wrong");
        assertEquals(1, wrong.exitCode);
        assertTrue(wrong.output.contains("Invalid username or password"), wrong.output);

        Ffef.Result result = ffef.run("", "getFFDL", cloud.uri + "/deployapp", "system");
        assertEquals(0, result.exitCode, result.output);
        assertEquals(deployed, ffef.read(ffdl));
        // Backups are named application.ffdl followed by digits; exactly one is expected, and it
        // must hold the local edit.
        File[] backups = ffdl.getParentFile().listFiles((dir, name) -> name.matches("application\\.ffdl\\d+"));
        assertEquals(1, backups.length);
        assertEquals("edited locally\n", ffef.read(backups[0]));
    }

    @Test
    void thePemIsRefusedForAWrongPasswordAndDeploysWithAPemNotIssuedAreRefused() throws Exception
    {
        ffef.run("", "buildwar");
        String war = ffef.appFile("ff-generated/ff-noserver-app-mydomain-deployapp.war").getPath();
        // With --forceError the PEM request gets status 401, and no PEM file may be left behind.
        Ffef.Result forced = ffef.run("yes\n" + CloudStub.LOGIN, "deployFFFabric", "--forceError", war);
        assertEquals(1, forced.exitCode);
        assertTrue(forced.output.contains("Failed to get PEM with statusCode 401 - response was PEM refused"), forced.output);
        assertFalse(new File(ffef.runtime, "conf/.pem").exists());
        // A missing war is reported by its path.
        Ffef.Result missing = ffef.run("", "deployFFFabric", "--forceError", war + ".gone");
        assertTrue(missing.output.contains("War file not found [" + war + ".gone]"), missing.output);

        // A PEM written by hand, which this cloud never issued, must be refused when the deploy is
        // attempted.
        Files.writeString(new File(ffef.runtime, "conf/.pem").toPath(), "a key of another cloud");
        Ffef.Result foreign = ffef.run("yes\n", "deployFFFabric", war);
        assertEquals(1, foreign.exitCode);
        assertTrue(foreign.output.contains("Failed to deploy : reason [Unknown PEM"), foreign.output);
    }
}
