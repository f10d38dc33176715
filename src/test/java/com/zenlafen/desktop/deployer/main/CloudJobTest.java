package com.zenlafen.desktop.deployer.main;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * A job test against the stand-in cloud, which each test class starts in its own @BeforeAll.
 */
abstract class CloudJobTest
{
    static CloudStub cloud;

    @TempDir
    File tmp;

    Ffef ffef;

    @AfterAll
    static void stopCloud()
    {
        cloud.close();
    }

    @BeforeEach
    void setUpFfef() throws Exception
    {
        ffef = new Ffef(tmp, cloud.uri);
    }
}
