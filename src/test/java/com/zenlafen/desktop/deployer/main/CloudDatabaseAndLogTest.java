/*
 * Runs the command-line tool through ffef against a stub cloud to check cloud databases and log
 * downloads. A run takes its standard input and its arguments, and gives back an exit code and the
 * output. Each test first scaffolds and deploys its app, answering yes and then the login on
 * standard input. The stub is created once for the class and stored in the static field cloud.
 */
package com.zenlafen.desktop.deployer.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CloudDatabaseAndLogTest extends CloudJobTest
{
    @BeforeAll
    static void startCloud() throws Exception
    {
        // Each test class builds its own stub and sets it on the shared static field before any of
        // its tests run.
        cloud = new CloudStub();
    }

    private void deploy(String app) throws Exception
    {
        // Each deploy removes ff-config/context.xml, scaffolds the named app in mydomain, and
        // requires exit code 0 from deployFFFabric.
        ffef.appFile("ff-config/context.xml").delete();
        ffef.run("", "newapp", app, "mydomain");
        assertEquals(0, ffef.run("yes\n" + CloudStub.LOGIN, "deployFFFabric").exitCode);
    }

    @Test
    void databasesAreCreatedOnceAndFetched() throws Exception
    {
        deploy("dbapp");
        for (String name : new String[]{"orders", "users"})
        {
            // Each database is created with its name plus "user" as the user name, pw as the
            // password and dev as the env, so the fetch below can match those exact values.
            Ffef.Result created = ffef.run("", "createFFCloudDatabase", "mydomain", "dbapp", name, name + "user", "pw", "dev", "private");
            assertTrue(created.output.contains("\"databaseName\":\"" + name + "\""), created.output);
        }
        // A second create of orders fails on the name alone, even though every other argument
        // differs.
        Ffef.Result again = ffef.run("", "createFFCloudDatabase", "mydomain", "dbapp", "orders", "x", "y", "prod", "public");
        assertTrue(again.output.contains("reason [Database [orders] already exists"), again.output);

        for (String name : new String[]{"orders", "users"})
        {
            Ffef.Result fetched = ffef.run("", "fetchFFCloudDatabase", "mydomain", "dbapp", name);
            assertTrue(fetched.output.contains("\"databaseUserName\":\"" + name + "user\",\"databasePassword\":\"pw\",\"databaseEnv\":\"dev\""), fetched.output);
        }
        // A name that was never created is reported with a reason in the output.
        Ffef.Result none = ffef.run("", "fetchFFCloudDatabase", "mydomain", "dbapp", "never");
        assertTrue(none.output.contains("reason [No database [never]"), none.output);
    }

    @Test
    void eachAppsLogIsFetchedIntoTheGivenFile() throws Exception
    {
        deploy("logapp");
        // Only logapp gets a database, so only its log should mention logdb.
        ffef.run("", "createFFCloudDatabase", "mydomain", "logapp", "logdb", "u", "p", "dev", "private");
        deploy("otherapp");

        File log = new File(tmp, "logapp.log");
        // The log is written to the path given as the last argument, and the login comes on
        // standard input.
        Ffef.Result result = ffef.run(CloudStub.LOGIN, "getFFCloudLog", "mydomain", "logapp", log.getPath());
        assertTrue(result.output.contains("has been created"), result.output);
        String text = ffef.read(log);
        assertTrue(text.contains("deployed war") && text.contains("created database logdb"), text);

        // With FF_SKIP_AUTH=true set, the run gives no login and must not prompt for one.
        ffef.env.add("FF_SKIP_AUTH=true");
        File other = new File(tmp, "otherapp.log");
        Ffef.Result skipped = ffef.run("", "getFFCloudLog", "mydomain", "otherapp", other.getPath());
        assertFalse(skipped.output.contains("Please enter the email"), skipped.output);
        // otherapp's log holds its own deploy but not logapp's database, which shows that logs are
        // kept per app.
        assertTrue(ffef.read(other).contains("deployed war") && !ffef.read(other).contains("logdb"));

        // An app never deployed in the domain is reported as not found by domain and context.
        Ffef.Result unknown = ffef.run("", "getFFCloudLog", "mydomain", "neverdeployed", other.getPath());
        assertTrue(unknown.output.contains("Failed to find domain[mydomain] context[neverdeployed]"), unknown.output);
        // A further argument names a log target, and the target access is reported as unknown.
        Ffef.Result target = ffef.run("", "getFFCloudLog", "mydomain", "otherapp", other.getPath(), "access");
        assertTrue(target.output.contains("No log target [access]"), target.output);
    }
}
