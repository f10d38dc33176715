/*
 * Runs one command-line action chosen by args[0]: scaffolding an app from templates, packaging the
 * app directories into a war, queueing a war locally, fetching backend metadata, or calling a
 * remote deployer and monitor over HTTP. The constructor validates system properties and derives
 * every directory from the bin and app directories, and execute() builds the client m_ff before
 * any action that logs in. Remote uploads share instance state: the MAC-address JSON, the
 * credential file and the war, set before deploy, createDatabase or fetchDatabase read them, plus
 * m_reason for failure text. Update replaces runtime directories with a downloaded release.
 */
package com.zenlafen.desktop.deployer.main;

import com.zenlafen.apps.common.monitor.model.ContextNode;
import com.zenlafen.apps.common.monitor.model.DomainNode;
import com.zenlafen.apps.common.monitor.model.EngineNode;
import com.zenlafen.apps.common.monitor.model.InstanceNode;
import com.zenlafen.apps.common.monitor.model.InstanceStatus;
import com.zenlafen.apps.common.monitor.model.LocationNode;
import com.zenlafen.apps.common.monitor.model.RootNode;
import com.zenlafen.apps.common.monitor.model.UriNode;
import com.zenlafen.core.common.literals.Literals;
import com.zenlafen.core.common.util.FileUtil;
import com.zenlafen.core.common.util.XMLUtil;
import com.zenlafen.core.common.util.ZipUtil;
import com.zenlafen.ffef.FFException;
import com.zenlafen.ffef.FFUserGroup;
import com.zenlafen.ffef.ZenlaFen;
import com.zenlafen.ffef.impl.ZenlaFenBaseImpl;
import com.zenlafen.ffef.impl.ZenlaFenHttpImpl;
import com.zenlafen.ffef.json.FFObjectMapper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.io.JsonStringEncoder;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * One instance serves one invocation. The constructor fixes directory and URL fields from system
 * properties, execute() then dispatches on args[0], and the upload helpers communicate through
 * instance fields rather than through parameters.
 */
public class Main implements Literals
{
    /**
     * Directory under rootDir that holds the credential file, current_version.txt and
     * config.properties.c. configDir is built from it, and m_pemFile resolves to
     * rootDir/conf/.pem, the same path createPEM writes to through configDir.
     */
    private static final String DIRECTORY_CONF = "conf";
    /**
     * Name of the credential file; as a dot-file it has no base name, so every command that needs
     * it uses the full path rootDir/conf/.pem.
     */
    private static final String FILE_PEM = ".pem";

    /**
     * Header names reused by deploy, createDatabase and fetchDatabase; updateToReleaseVersion also
     * reads the download size from the Content-Length response header.
     */
    private static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
    private static final String HTTP_HEADER_CONTENT_LENGTH = "Content-Length";
    /**
     * Every binary upload declares this generic type because its body is a custom length-prefixed
     * layout rather than a standard form.
     */
    private static final String MIME_TYPE = "application/octet-stream";
    /**
     * Bytes taken by each DataOutputStream.writeShort prefix; every upload adds it twice to
     * Content-Length, once for the MAC block prefix and once for the credential prefix.
     */
    private static final int SHORT_LENGTH = 2;

    private static final String HTTP_ACTION_POST = "POST";

    /**
     * Path appended to m_httpsBaseUri to form the address the client m_ff is built on; login,
     * getPEM and the release lookups all go through that client.
     */
    private static final String CONSOLE_URI = "/console";
    /**
     * Deployer paths are appended to m_httpsBaseUri: the credential request uses this one through
     * put(), while the others go to deploy() directly or into m_uri for the database uploads.
     */
    private static final String DEPLOYER_URI_PEM = "/deployer/pem2";
    private static final String DEPLOYER_URI_DATABASE_CREATE = "/deployer/createDatabase";
    private static final String DEPLOYER_URI_DATABASE_FETCH = "/deployer/fetchDatabase";
    private static final String DEPLOYER_URI = "/deployer/deploy";
    private static final String DEPLOYER_URI_MIGRATE_APPLICATION = "/deployer/migrateApplication";

    private static final String MONITOR_APPLICATION_LOCATION = "/monitor/location/";

    /**
     * Name the update download is saved under inside rootDir/tmp before it is unzipped.
     */
    public static final String LATEST_RUNTIME="LATEST_RUNTIME.zip";
    /**
     * Kept in configDir. The update check reads only its first whitespace-separated token, and
     * installing a release overwrites the file with just the release name.
     */
    public static final String FILENAME_CURRENT_VERSION_TXT="current_version.txt";

    /**
     * Command names are matched with Enum.valueOf, so args[0] must equal a constant exactly,
     * including case; 'deployfffabric', for example, is rejected as unknown.
     */
    public static enum Command
    {
        newapp,
        deploylocal,
        deployFFFabric,
        deployFFCloud,
        getFFDL,
        getFFCloudLog,
        createFFCloudDatabase,
        fetchFFCloudDatabase,
        update, 
        buildwar
    }

    /**
     * Client shared by login(), getPEM() and the release queries. It stays null until execute()
     * builds it for a remote command, so those methods must not run for the local-only commands.
     */
    private static ZenlaFen m_ff = null;

    // File structure
    public static final String NO_SERVER_FF_CONFIG_SUB_DIR_NAME = "ff-config";
    public static final String NO_SERVER_WEBAPP_SUB_DIR_NAME = "webapp";
    public static final String NO_SERVER_FF_SCRIPTS_SUB_DIR_NAME = "ff-scripts";
    public static final String NO_SERVER_CLASSES_SUB_DIR_NAME = "classes";
    public static final String NO_SERVER_LIB_SUB_DIR_NAME = "lib";

    /**
     * Default-charset bytes of a JSON array of hex MAC strings, e.g. ["00-1A-2B-3C-4D-5E"] is 21
     * bytes. Every upload writes it after a two-byte length.
     */
    private byte[] m_macAddresses = null;

    /**
     * War sent by deploy(): either one just built from the scaffolding or the path given on the
     * command line.
     */
    private File m_warFile = null;

    /**
     * Credential file streamed after the MAC block by each upload. It is set once a command has
     * decided where the file lives, and createPEM fills it on first use.
     */
    private File m_pemFile = null;

    /**
     * Failure text set by the upload methods when they return false, holding either the server's
     * error body or an exception message. Callers put it into the message of the exception they
     * throw.
     */
    private String m_reason = null;
    /**
     * Base for the monitor requests (instance status and log download); the https base serves the
     * client and all deployer uploads.
     */
    private String m_httpBaseUri = null;
    private String m_httpsBaseUri = null;
    /**
     * Target of createDatabase, fetchDatabase and migrateApplication; each caller sets it just
     * before the call.
     */
    private String m_uri = null;
    /**
     * Host registered with ZenlaFenBaseImpl in the constructor and again in login(email,
     * password).
     */
    private String m_trustedHost = null;

    /**
     * True only when the environment variable FF_SKIP_AUTH is exactly 'true'. It bypasses the
     * login in getFFCloudLog and the domain/context check in deployFFFabric.
     */
    private boolean m_doSkipAuth = false;

    /**
     * Shared reader for every prompt except the log-location choice. The static initializer picks
     * the console reader when a console exists, and standard input otherwise.
     */
    private static BufferedReader m_inputReader;

    /**
     * Derived from the bin directory: rootDir is its parent and installDir its grandparent, e.g.
     * bin /a/b/bin gives rootDir /a/b, installDir /a and configDir /a/b/conf. The bin directory
     * therefore must sit at least two levels below the filesystem root.
     */
    private File installDir;
    private File rootDir;
    private File configDir;

    /**
     * App directory whose subdirectories feed the war; newapp replaces three of the subdirectory
     * fields with whatever createDirectory returns.
     */
    private File noServerAppDir;
    private File noServerBinDir;

    private File noServerAppWebappSubDir;
    private File noServerAppConfigSubDir;
    private File noServerAppScriptsSubDir;
    private File noServerClassesSubDir;
    private File noServerLibSubDir;

    /**
     * Raw command-line arguments; args[0] is the command, and each command reads the rest by
     * position.
     */
    private String[] args;

    /**
     * Turns execute()'s result into the process exit code. An Exception prints only its message
     * and exits with 1, while any other Throwable also prints its stack trace.
     */
    public static void main(String[] args) throws Exception
    {
        try
        {
            System.exit(new Main(args).execute());
        }
        catch (Exception e)
        {
            System.err.println(e.getMessage());
            System.exit(1);
        }
        catch (Throwable t)
        {
            System.err.println(t.getMessage());
            t.printStackTrace(System.err);
            System.exit(1);
        }
    }

    /**
     * Reads and validates the run settings. It exits with status -1 when the trusted host or
     * either base URI property is missing or empty. It throws IllegalStateException when the app
     * or bin directory is absent, which main turns into exit code 1.
     */
    public Main(String[] args)
    {
        this.args = args;

        m_trustedHost = System.getProperty("trusted.host");
        if (m_trustedHost == null || m_trustedHost.length() <= 0)
        {
            System.out.println("Failed to get trusted host");
            System.exit(-1);
        }
        // Registered here, before execute() creates any client.
        ZenlaFenBaseImpl.addTrustedHost(m_trustedHost);
        m_httpBaseUri = System.getProperty("http.base.uri");
        if (m_httpBaseUri == null || m_httpBaseUri.length() <= 0)
        {
            System.out.println("Failed to get http base uri");
            System.exit(-1);
        }

        m_httpsBaseUri = System.getProperty("https.base.uri");
        if (m_httpsBaseUri == null || m_httpsBaseUri.length() <= 0)
        {
            System.out.println("Failed to get https base uri");
            System.exit(-1);
        }

        String ffef_app_dir = System.getProperty("com.zenlafen.deployer.FFEF_APP_DIR");
        String ffef_bin_dir = System.getProperty("com.zenlafen.deployer.FFEF_BIN_DIR");
        // Both properties must be present. A null value is rejected here, while an empty one
        // becomes new File(""), which fails the existence checks below.
        if (ffef_app_dir == null || ffef_bin_dir == null)
            throw new IllegalStateException("ffef requires properties com.zenlafen.deployer.FFEF_APP_DIR and com.zenlafen.deployer.FFEF_BIN_DIR to be set");

        noServerAppDir = new File(ffef_app_dir);
        noServerBinDir = new File(ffef_bin_dir);

        if (!noServerAppDir.exists() 
                || !noServerAppDir.isDirectory()
                || !noServerBinDir.exists()
                || !noServerBinDir.isDirectory())
        {
            throw new IllegalStateException("FFEF_APP_DIR and FFEF_BIN_DIR must be directories which exist");
        }

        rootDir = noServerBinDir.getParentFile();
        installDir = rootDir.getParentFile();
        configDir = new File(rootDir, DIRECTORY_CONF);

        // These paths are only computed and need not exist yet. buildWarFile copies each optional
        // one only when it is present, but ff-config must hold context.xml and application.ffdl.
        noServerAppWebappSubDir = new File(noServerAppDir, NO_SERVER_WEBAPP_SUB_DIR_NAME);
        noServerClassesSubDir = new File(noServerAppDir, NO_SERVER_CLASSES_SUB_DIR_NAME);
        noServerLibSubDir = new File(noServerAppDir, NO_SERVER_LIB_SUB_DIR_NAME);
        noServerAppConfigSubDir = new File(noServerAppDir, NO_SERVER_FF_CONFIG_SUB_DIR_NAME);
        noServerAppScriptsSubDir = new File(noServerAppDir, NO_SERVER_FF_SCRIPTS_SUB_DIR_NAME);
    }

    /**
     * Dispatches on args[0] and returns 0 on success, or 1 when the command is missing or unknown.
     * Argument-count errors and failures inside commands surface as exceptions, and several
     * commands end the process directly through System.exit.
     */
    public int execute() throws Exception
    {
        if (args.length == 0)
        {
            System.err.println("No command supplied");
            usage();
            return 1;
        }

        // Read once per run before dispatch. Any value other than the exact string 'true',
        // including 'TRUE', leaves authentication on.
        String skipAuth = System.getenv("FF_SKIP_AUTH");
        if (skipAuth != null && skipAuth.equals("true"))
        {
            m_doSkipAuth = true;
        }

        Command command;
        try
        {
            // valueOf throws IllegalArgumentException for names not in Command; catching Throwable
            // turns that into the usage text and exit code 1.
            command = Command.valueOf(args[0]);
        }
        catch (Throwable t)
        {
            System.err.println("Unknown command: " + args[0]);
            usage();
            return 1;
        }

        switch (command)
        {
        case deploylocal:
            // With no extra argument the war is built from the scaffolding; one extra argument
            // names an existing war to queue instead.
            if (args.length != 1 && args.length != 2)
                throw new IllegalArgumentException("Invalid syntax for deploylocal command - usage : 'ffef deploylocal' " +
                "or 'ffef deploylocal fully_qualified_path_to_war_file'");
            if (args.length == 1)
                deploylocal();
            if (args.length == 2)
                deploylocal(args[1]);
            break;
        case buildwar:
            buildWar();
            break;
        case deployFFFabric:
        // Both names run the same upload. The client is created against the https console address
        // first because login() and getPEM() inside the deploy call it. The argument forms are
        // decoded inside deployFFFabric.
        case deployFFCloud:
            if (args.length != 1 && args.length != 2 && args.length != 3)
                throw new IllegalArgumentException("Invalid syntax for "+command+" command - usage : 'ffef " + command +
                "' or 'ffef " + command + " fully_qualified_path_to_war_file'");
            URI httpsUri = new URI(m_httpsBaseUri+CONSOLE_URI);
            m_ff = new ZenlaFenHttpImpl(httpsUri, httpsUri, null, false);
            deployFFFabric(args);
            break;
        case newapp:
            // Takes exactly the app name and the domain name, which are put into the templates as
            // given, without the alphanumeric check that the uploads apply.
            if (args.length != 3)
                throw new IllegalArgumentException("Invalid syntax for newapp command - usage : ffef newapp <app name> <domain name>");
            newapp(args[1], args[2]);
            break;
        case getFFDL:
            // Needs at least the base URL. A third argument replaces the default system password,
            // and any further arguments are ignored.
            if (args.length < 2)
                throw new IllegalArgumentException("Invalid syntax for getFFDL command - usage : ffef getFFDL <app base url> [<password for system user>]\n\teg\n\tffef getFFDL http://localhost/myapp system\nor\n\tffef getFFDL https://acme.example/myapp NotSoSecret");
            getFFDL(args);
            break;
        case getFFCloudLog:
            // args[1] to args[3] are the domain, the context and the output log path. An optional
            // fifth argument picks the log target, which otherwise is 'default'.
            if (args.length != 4 && args.length != 5)
                throw new IllegalArgumentException("Invalid syntax for getFFCloudLog command - usage : ffef getFFCloudLog domain context fully_qualified_log_path");
            httpsUri = new URI(m_httpsBaseUri+CONSOLE_URI);
            m_ff = new ZenlaFenHttpImpl(httpsUri, httpsUri, null, false);
            getFFCloudLog(args);
            break;
        case createFFCloudDatabase:
            // All seven values are positional: domain, context, name, user, password, environment
            // and access.
            if (args.length != 8)
                throw new IllegalArgumentException("Invalid syntax for createFFCloudDatabase command - usage : ffef createFFCloudDatabase domain context databaseName databaseUser databasePassword databaseEnv databaseAccess");
            httpsUri = new URI(m_httpsBaseUri+CONSOLE_URI);
            m_ff = new ZenlaFenHttpImpl(httpsUri, httpsUri, null, false);
            createFFCloudDatabase(args);
            break;
        case fetchFFCloudDatabase:
            if (args.length != 4)
                throw new IllegalArgumentException("Invalid syntax for fetchFFCloudDatabase command - usage : ffef fetchFFCloudDatabase domain context databaseName");
            httpsUri = new URI(m_httpsBaseUri+CONSOLE_URI);
            m_ff = new ZenlaFenHttpImpl(httpsUri, httpsUri, null, false);
            fetchFFCloudDatabase(args);
            break;
        case update:
            // The inner switch returns or throws in every branch, so control never falls through
            // to the outer default.
            switch (args.length)
            {
            case 2: {
                URI uri = new URI(m_httpsBaseUri + CONSOLE_URI);
                m_ff = new ZenlaFenHttpImpl(uri, uri, null, false);
                updateToReleaseVersion(args[1]);
                return 0;
            }

            case 1: {
                // Sent as the current version when no version file exists yet.
                String currentVersion = "NONE";

                File currentVersionFile = new File(configDir, FILENAME_CURRENT_VERSION_TXT);
                if (currentVersionFile.exists())
                    currentVersion = FileUtil.readStringFromFile(currentVersionFile).split("\\s+")[0];

                URI uri = new URI(m_httpsBaseUri + CONSOLE_URI);
                m_ff = new ZenlaFenHttpImpl(uri, uri, null, false);
                getAndPrintNewerReleaseVersions(currentVersion);
                return 0;
            }
            default:
                throw new IllegalArgumentException("Invalid syntax for update command - usage : ffef update [release name]");
            }

        default:
            System.err.println("Unknown command " + command);
            usage();
            return 1;
        }
        return 0;
    }


    /**
     * JSON bean for the release records returned by the release queries. Its class name is
     * registered as 'Release' in the static initializer so the client can map results onto it.
     */
    private static class Release {
        private String guid;
        private String releaseName;
        private String releaseUrl;
        private String releaseDescription;
        private Date releaseDate;
        private List<ReleaseArtifact> artifacts;

        public String getGuid() {
            return guid;
        }

        public void setGuid(String guid) {
            this.guid = guid;
        }

        public String getReleaseName() {
            return releaseName;
        }

        public void setReleaseName(String releaseName) {
            this.releaseName = releaseName;
        }

        public String getReleaseUrl() {
            return releaseUrl;
        }

        public void setReleaseUrl(String releaseUrl) {
            this.releaseUrl = releaseUrl;
        }

        public String getReleaseDescription() {
            return releaseDescription;
        }

        public void setReleaseDescription(String releaseDescription) {
            this.releaseDescription = releaseDescription;
        }

        public Date getReleaseDate() {
            return releaseDate;
        }

        public void setReleaseDate(Date releaseDate) {
            this.releaseDate = releaseDate;
        }

        /**
         * Ignored on the getter but marked on the setter, so under Jackson's rules the list can be
         * read from incoming JSON while being left out when a Release is written.
         */
        @JsonIgnore
        public List<ReleaseArtifact> getArtifacts() {
            return artifacts;
        }

        @JsonProperty
        public void setArtifacts(List<ReleaseArtifact> artifacts) {
            this.artifacts = artifacts;
        }

        @Override
        public String toString()
        {
            return "Release{" +
                    "guid='" + guid + '\'' +
                    ", releaseName='" + releaseName + '\'' +
                    ", releaseUrl='" + releaseUrl + '\'' +
                    ", releaseDescription='" + releaseDescription + '\'' +
                    ", releaseDate=" + releaseDate +
                    ", artifacts=" + artifacts +
                    '}';
        }
    }

    /**
     * JSON bean for one downloadable file of a release. Only artifactUrl drives behaviour, as the
     * source of the runtime download.
     */
    private static class ReleaseArtifact {
        private String guid;
        private String releaseName;
        private String artifactName;
        private String artifactDescription;
        private String artifactUrl;

        public String getGuid() {
            return guid;
        }

        public void setGuid(String guid) {
            this.guid = guid;
        }

        public String getReleaseName() {
            return releaseName;
        }

        public void setReleaseName(String releaseName) {
            this.releaseName = releaseName;
        }

        public String getArtifactName() {
            return artifactName;
        }

        public void setArtifactName(String artifactName) {
            this.artifactName = artifactName;
        }

        public String getArtifactDescription() {
            return artifactDescription;
        }

        public void setArtifactDescription(String artifactDescription) {
            this.artifactDescription = artifactDescription;
        }

        public String getArtifactUrl() {
            return artifactUrl;
        }

        public void setArtifactUrl(String artifactUrl) {
            this.artifactUrl = artifactUrl;
        }

        @Override
        public String toString()
        {
            return "ReleaseArtifact{" +
                    "guid='" + guid + '\'' +
                    ", releaseName='" + releaseName + '\'' +
                    ", artifactName='" + artifactName + '\'' +
                    ", artifactDescription='" + artifactDescription + '\'' +
                    ", artifactUrl='" + artifactUrl + '\'' +
                    '}';
        }
    }

    /**
     * Builds a run of numSpaces blanks for indenting console output; a zero or negative count
     * gives an empty string.
     */
    private String sp(int numSpaces) {
        StringBuilder sb = new StringBuilder();
        for(int i=0; i<numSpaces; i++)
            sb.append(' ');
        return sb.toString();
    }

    /**
     * Asks the server extension for releases newer than currentVersion that carry an FF_RUNTIME
     * artifact. It reports only the first element of the returned list, so the server's ordering
     * decides which release is suggested.
     */
    private void getAndPrintNewerReleaseVersions(String currentVersion) throws FFException {
        List<Release> releases = m_ff.getArrayFromExtension("/ff/ext/getNewerRelease?currentVersion="+currentVersion+"&artifactName=FF_RUNTIME");
        int numReleases = releases.size();

        if (numReleases == 0) {
            System.out.println("Your release is up to date");
        } else {
            System.out.println(sp(3)+"A new release is available");
            // The name is left-justified in a 20-character field, so 'R7' prints as 'R7' plus 18
            // spaces before the colon; longer names are not cut.
            System.out.println(sp(6)+String.format("%1$-20s", releases.get(0).getReleaseName())+" : "+releases.get(0).getReleaseDate());
            System.out.println(sp(9)+releases.get(0).getReleaseDescription());
            System.out.println(sp(3)+"Type 'ffef update "+releases.get(0).getReleaseName()+"' to update your local runtime");
        }
    }

    /**
     * Installs a named release: it checks that the release exists, finds its FF_RUNTIME artifact,
     * streams the zip to rootDir/tmp, unzips it there, replaces lib, module and scripts under
     * rootDir, copies one config file and rewrites current_version.txt. Each step runs only after
     * the previous one has succeeded, so a failed download leaves the installed runtime
     * directories untouched.
     */
    private void updateToReleaseVersion(String desiredVersion) throws Exception {
        // * get the release
        List<Release> releases = m_ff.getArrayFromUri("/Release/" + desiredVersion);
        if(releases.size() == 0) {
            throw new Exception("Release " + desiredVersion + " does not exist");
        }
        
        // * get the latest runtime blob(s)
        List<ReleaseArtifact> runtimes = m_ff.getArrayFromUri("/Release/" + desiredVersion + "/artifacts/(artifactName eq 'FF_RUNTIME')");
        if(runtimes.size() == 0) {
            throw new Exception("Could not find FF_RUNTIME artifact for release " + desiredVersion);
        }
        ReleaseArtifact runtime = runtimes.get(0);


        System.out.println("Downloading new runtime from " + runtime.getArtifactUrl());

        // Stream the blob straight to disk, showing % progress as it goes

        URL blobUrl = new URL(runtime.getArtifactUrl());
        // The artifact URL is fetched with a plain HttpURLConnection GET, separate from the
        // client.
        HttpURLConnection connection = (HttpURLConnection)blobUrl.openConnection();

        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        connection.setUseCaches(false);
        connection.connect();

        InputStream is = connection.getInputStream();
        byte[] bytes = new byte[65536];
        int bytesRead = -1;
        String contentLength = connection.getHeaderField(HTTP_HEADER_CONTENT_LENGTH);
        // Without a Content-Length header the limit becomes Long.MAX_VALUE. The loop then ends
        // only at end of stream, and no percentage is ever printed because the first threshold
        // lies far beyond any real size.
        long totalBytes = contentLength == null ? Long.MAX_VALUE : Long.parseLong(contentLength);
        long totalBytesRead = 0;

        // clear & create the tmp dir
        File tmpDir = new File(rootDir, "tmp");
        FileUtil.deleteDirectory(tmpDir, false);
        tmpDir.mkdir();

        // create a temp file and write the blob to it, echoing % progress periodically
        long percentage = 10;
        File runtimeZip = new File(tmpDir, LATEST_RUNTIME);
        FileOutputStream fos = new FileOutputStream(runtimeZip);
        try
        {
            // Stops at the declared length even if the server sends more, and otherwise at end of
            // stream.
            while(totalBytesRead < totalBytes && (bytesRead = is.read(bytes)) != -1) {
                fos.write(bytes, 0, bytesRead);
                totalBytesRead += bytesRead;

                if(totalBytesRead >= (totalBytes/100) * percentage) {
                    System.out.println(percentage + "%");
                    percentage += 10;
                }
            }
            // A short body is detected only when the length was declared. The exception still runs
            // the finally block and leaves the partial zip in tmp.
            if (contentLength != null && totalBytesRead < totalBytes)
                throw new IOException("Download ended after " + totalBytesRead + " of " + totalBytes + " bytes");

            System.out.println("Download complete");
            fos.flush();
        }
        finally
        {
            fos.close();
            is.close();
            connection.disconnect();
        }

        System.out.println("Unzipping");
        // The archive is expected to unpack into a single top-level runtime folder inside tmp,
        // whose lib, module, scripts and conf subfolders are read next.
        ZipUtil.unzip(runtimeZip, tmpDir, 1);

        System.out.println("Updating local runtime");
        File downloadedRuntimeDir = new File(tmpDir, "ZenlaFen_Runtime");

        // The directories are replaced one at a time; if a later step throws, the directories
        // already replaced stay replaced.
        updateLocalRuntime(downloadedRuntimeDir, "lib");
        updateLocalRuntime(downloadedRuntimeDir, "module");
        updateLocalRuntime(downloadedRuntimeDir, "scripts");

        System.out.println(sp(3)+"Updating config");
        File downloadedConfigDir = new File(downloadedRuntimeDir, "conf");

        // Only config.properties.c is taken from the new conf folder; the credential file and the
        // other local settings in configDir are left as they are.
        FileUtil.copyFile(new File(downloadedConfigDir, "config.properties.c"), new File(configDir, "config.properties.c"));

        System.out.println(sp(3)+"Updating current_version.txt");
        File currentVersionFile = new File(configDir, FILENAME_CURRENT_VERSION_TXT);
        // The file ends up holding exactly the release name with no newline, which the update
        // check later reads back as its first token.
        FileWriter fw = new FileWriter(currentVersionFile);
        fw.write(desiredVersion);
        fw.close();

        System.out.println(sp(3)+"current_version.txt updated to " + FileUtil.readStringFromFile(currentVersionFile));
    }

    /**
     * Keeps one backup generation: the previous .old copy is deleted, the live directory is
     * renamed to dirName.old, and the downloaded copy is then copied to the original name. For
     * example, rootDir/lib becomes rootDir/lib.old and the lib folder from tmp is copied to
     * rootDir/lib.
     */
    private void updateLocalRuntime(File downloadedRuntimeDir, String dirName) throws IOException {
        System.out.println(sp(3)+"Updating " + dirName);
        File oldLocalDir = new File(rootDir, dirName + ".old");
        FileUtil.deleteDirectory(oldLocalDir);

        File currentLocalDir = new File(rootDir, dirName);
        currentLocalDir.renameTo(oldLocalDir);

        File localRuntimeDir = new File(rootDir, dirName);
        File downloadedDir = new File(downloadedRuntimeDir, dirName);

        FileUtil.copyFolder(downloadedDir, localRuntimeDir);
    }

    /**
     * Replaces ff-config/application.ffdl with the backend's current metadata. It logs in as the
     * system user through a client built on the given base URL, fetches base/ff/metadata as plain
     * text, keeps a timestamped copy of the old file and writes the new text. The local file must
     * already exist, and a non-200 answer throws before anything on disk changes.
     */
    private void getFFDL(String[] args) throws Exception
    {
        File ffdl = new File(noServerAppConfigSubDir, "application.ffdl");
        assertFilesExist(ffdl);
        String metadataUrl = args[1];
        // Used when no password argument is given.
        String systemUserPassword = "system";
        if (args.length > 2)
            systemUserPassword = args[2];

        // this line will throw an exception if baseUrl is malformed - all good
        ZenlaFen ff = new ZenlaFenHttpImpl(new URI(metadataUrl), new URI(metadataUrl), null, false);
        ff.login("system", systemUserPassword);

        // this is not a normal resource - we need to pass text/plain into the Accept header
        HttpURLConnection hc = (HttpURLConnection)new URL(metadataUrl+"/ff/metadata").openConnection();
        hc.addRequestProperty("Accept", "text/plain");
        if (hc.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new Exception("Failed to retrieve metadata: response code " + hc.getResponseCode());
        BufferedInputStream is = new BufferedInputStream(hc.getInputStream());
        // The \A delimiter matches only at the start of input, so next() returns the whole body as
        // one token, decoded in the platform charset. An empty body throws NoSuchElementException.
        String srcText = new Scanner(is).useDelimiter("\\A").next();
        is.close();
        hc.disconnect();

        System.out.println("Backing up existing ff-config/application.ffdl file");
        // The backup name is application.ffdl followed by the current epoch milliseconds, so runs
        // in different milliseconds never overwrite an earlier backup.
        FileUtil.copyFile(ffdl, new File(noServerAppConfigSubDir, "application.ffdl"+new Date().getTime()));

        // The text is rewritten line by line, so line endings become the platform separator and a
        // final newline is always added.
        writeTextToFile(ffdl, srcText);

        System.out.println("getFFDL complete. Please review ff-config/application.ffdl");
    }

    /**
     * Rebuilds ff-generated from scratch. It deletes the folder, creates exploded/WEB-INF with
     * classes, classes/resources, classes/scripts and lib, fills them from the app directories,
     * and zips the exploded tree into ff-noserver-app-<domain>-<context>.war. For example, domain
     * acme and context shop give ff-noserver-app-acme-shop.war. Because the folder is deleted
     * first, every build discards the previous war.
     */
    private File buildWarFile(String domain, String context) throws Exception
    {
        File generatedDir = new File(noServerAppDir, "ff-generated");
        if (generatedDir.exists())
            FileUtil.deleteDirectory(generatedDir);
        generatedDir.mkdir();

        File explodedDir = new File(generatedDir, "exploded");
        explodedDir.mkdir();
        File webInfDir = new File(explodedDir, "WEB-INF");
        webInfDir.mkdir();
        File classesDir = new File(webInfDir, "classes");
        classesDir.mkdir();
        File libDir = new File(webInfDir, "lib");
        libDir.mkdir();
        File resourcesDir = new File(classesDir, "resources");
        resourcesDir.mkdir();
        File scriptsDir = new File(classesDir, "scripts");
        scriptsDir.mkdir();

        System.out.println("***");
        System.out.println("*** Building exploded deployable artifact for " + getDisplayName(context, domain));

        File contextXml = new File(noServerAppConfigSubDir, "context.xml");
        File zenlaFenXml = new File(noServerAppConfigSubDir, "zenlafen.xml");
        File ffdl = new File(noServerAppConfigSubDir, "application.ffdl");

        // A fresh zenlafen.xml is rendered from the bin directory's template unless the app's own
        // copy contains the marker FF_DO_NOT_OVERWRITE; only then is the app's file copied as it
        // is. In both cases the app's own file is left unmodified.
        if (!zenlaFenXml.exists())
        {
            System.out.println("Creating zenlafen.xml");
            // The WEB-INF target was just wiped along with ff-generated, so copyTemplate's
            // skip-if-present check never blocks this write.
            copyTemplate("zenlafen.xml", noServerBinDir, webInfDir, context, domain);
        }
        else
        {
            String ffXmlText = FileUtil.readStringFromFile(zenlaFenXml);
            if (!ffXmlText.contains("FF_DO_NOT_OVERWRITE"))
            {
                System.out.println("Creating zenlafen.xml");
                copyTemplate("zenlafen.xml", noServerBinDir, webInfDir, context, domain);
            }
            else
            {
                System.out.println("Copying zenlafen.xml");
                FileUtil.copyFile(zenlaFenXml, new File(webInfDir, "zenlafen.xml"));
            }
        }

        // A missing context.xml or application.ffdl stops the build here, before the remaining
        // folders are copied.
        assertFilesExist (contextXml, ffdl);
        FileUtil.copyFile(contextXml, new File (webInfDir, "context.xml"));
        // The whole ff-config folder, descriptors included, also goes under classes/resources; the
        // exclusion list passed to FileUtil holds the .svn and .DS names.
        FileUtil.copyFolder(noServerAppConfigSubDir, resourcesDir, new String[]{".svn", ".DS"});
        if (noServerAppWebappSubDir.exists())
        {
            FileUtil.copyFolder(noServerAppWebappSubDir,  explodedDir, new String[]{".svn", ".DS"});
        }
        if (noServerAppScriptsSubDir.exists())
        {
            FileUtil.copyFolder(noServerAppScriptsSubDir, scriptsDir, new String[]{".svn", ".DS"});
        }
        if (noServerClassesSubDir.exists())
        {
            FileUtil.copyFolder(noServerClassesSubDir, classesDir, new String[]{".svn", ".DS"});
        }
        if (noServerLibSubDir.exists())
        {
            FileUtil.copyFolder(noServerLibSubDir, libDir, new String[]{".svn", ".DS"});
        }

        System.out.println("***");
        System.out.println("*** Packaging artifact for " + getDisplayName(context, domain));
        File warFile = new File(generatedDir, "ff-noserver-app-"+domain+"-"+context+".war");
        // Zips the exploded directory into the war inside ff-generated; the war is returned for
        // queueing or upload.
        ZipUtil.zip(explodedDir,warFile, "exploded");
        return warFile;
    }

    /**
     * Throws on the first missing file and names only its file name, so any files after it in the
     * list are not checked.
     */
    private void assertFilesExist(File... files) throws Exception
    {
        for (File file : files)
        {
            if (!file.exists())
                throw new Exception("Could not find essential file " + file.getName());
        }
    }

    /**
     * Decodes the arguments, obtains the context and domain, asks for confirmation, gathers MAC
     * addresses, creates the credential file on first use, validates the names and uploads. With
     * no extra argument, or with only --forceError, it builds from the scaffolding. One other
     * argument is a war path. With two extra arguments the war comes from args[2], and args[1] is
     * left to getPEM, which acts only on --forceError.
     */
    private void deployFFFabric(String[] args) throws Exception
    {
        boolean isNoServerDeployment = true;
        //if 2 params passed in and the second is not forceError, it is a war file
        if(args.length == 2 && !args[1].equals("--forceError")) {
            isNoServerDeployment = false;
        }

        //if 3 params passed in, we have a forceError param
        else if(args.length == 3) {
            isNoServerDeployment = false;
        }

        File contextXml = null;
        String context = null;
        String domain = null;
        byte[] contextBytes = null;

        // The root context element of the app's context.xml supplies both names through its name
        // and domain attributes.
        if (isNoServerDeployment)
        {
            contextXml = new File(noServerAppConfigSubDir, "context.xml");
            assertFilesExist(contextXml);
            context = XMLUtil.extractAttribute(contextXml, "context", "name");
            domain = XMLUtil.extractAttribute(contextXml, "context", "domain");

            m_warFile = buildWarFile(domain, context);
        }
        else
        {
            if(args.length == 2) {
                m_warFile = new File(args[1]);
            } else {
                m_warFile = new File(args[2]);
            }


            if (!m_warFile.exists())
            {
                throw new Exception ("War file not found [" + m_warFile +"]");
            }
            // A supplied war must contain non-empty context.xml and zenlafen.xml entries. The
            // names are then read from the war's own context.xml, not from the local scaffolding.
            if (!hasDescriptors(m_warFile))
                throw new Exception ("War file is missing either the 'context.xml' or 'zenlafen.xml' descriptor files");

            contextBytes = ZipUtil.extractFile(m_warFile, "context.xml");
            context=XMLUtil.extractAttribute(contextBytes, "context", "name");
            domain=XMLUtil.extractAttribute(contextBytes, "context", "domain");
        }

        System.out.println("*******************");
        System.out.println("***");
        System.out.println("*** Deploying app " + getDisplayName(context, domain) + " to the ZenlaFen cloud at " + m_httpsBaseUri + DEPLOYER_URI);
        System.out.println("***");
        System.out.println("*** Please type yes to confirm, anything else to exit");
        System.out.print("*** ffef> ");
        // Only the exact reply 'yes' continues. Any other text, or end of input giving null, exits
        // the process with status 1 without uploading.
        String line = m_inputReader.readLine();
        if (!"yes".equals(line))
        {
            System.out.println("*** NOT deploying - exiting\n");
            System.exit(1);
        }

        // The list is serialized by hand into a JSON array, e.g. two addresses become
        // ["00-1A-2B-3C-4D-5E","00-1A-2B-3C-4D-5F"]. The first entry opens the bracket, and each
        // later entry is prefixed with a comma.
        List<String> macAddressList = getMacAddresses();
        if (macAddressList == null || macAddressList.size() <= 0)
        {
            throw new Exception("Failed to identify local deployment machine. (Failed to get mac addresses.)");
        }
        StringBuilder sb = new StringBuilder();
        for (String macAddress : macAddressList)
        {
            if (sb.length() == 0)
            {
                sb.append("[\"").append(macAddress).append("\"");
            }
            else
            {
                sb.append(",\"").append(macAddress).append("\"");
            }
        }
        if (sb.length() <= 0)
        {
            throw new Exception("Failed to identify local deployment machine. (Failed to get mac addresses.)");
        }
        sb.append("]");

        m_macAddresses = sb.toString().getBytes();

        // The credential file is requested only when it is absent, and later runs reuse it;
        // deleting rootDir/conf/.pem therefore forces a new login and a new request.
        m_pemFile = new File(rootDir, DIRECTORY_CONF+File.separator+FILE_PEM);
        if (!m_pemFile.exists())
        {
            createPEM(args);
        }
        // These checks run after the credential step, so a first run can log in and create the
        // file even when a name is then rejected. isAlphaNumeric accepts any Unicode letter or
        // digit and passes an empty name.
        if (!isAlphaNumeric(context))
            throw new Exception("The appName ["+context+"] must be alpha-numeric");
        if (!isAlphaNumeric(domain))
            throw new Exception("The domain ["+domain+"] must be alpha-numeric");

        if (!m_doSkipAuth && !validDomainContext(domain.toLowerCase(), context))
            throw new Exception("Invalid domain " + domain + " context " + context);

        // deploy() reports failure by returning false with m_reason set; this turns it into an
        // exception.
        if (!deploy())
        {
            throw new Exception("Failed to deploy : reason [" + m_reason +"]");
        }
        else
            System.out.println("***");
        // The announced address joins the domain, the FF_FABRIC_DOMAIN environment variable and
        // the context.
        System.out.println("*** Your app is now available at https://"+domain+"."+System.getenv("FF_FABRIC_DOMAIN") + "/"+context);
        System.out.println("***");
        System.out.println("*** Done");
        System.out.println("*******************");
    }

    /**
     * Takes the context first but prints the domain first, e.g. ('shop', 'acme') gives
     * [domainName: acme, appName: shop].
     */
    private String getDisplayName(String context, String domain)
    {
        return "[domainName: "+domain+", appName: "+context+"]";
    }

    /**
     * Packages the scaffolding into a war without deploying it; the names come from
     * ff-config/context.xml, as in the other build paths.
     */
    private void buildWar() throws Exception
    {
        File contextXml = new File(noServerAppConfigSubDir, "context.xml");
        assertFilesExist(contextXml);
        String context = XMLUtil.extractAttribute(contextXml, "context", "name");
        String domain = XMLUtil.extractAttribute(contextXml, "context", "domain");

        File warFile = buildWarFile(domain, context);
        System.out.println("*** Deployable file created successfully: "+warFile.toString());
    }

    /**
     * Builds the war from the scaffolding and copies it under its generated file name into
     * rootDir/queue, the sibling of the bin directory. Nothing here waits for the copy to be
     * consumed.
     */
    private void deploylocal() throws Exception
    {
        // get contextName / domainName
        File contextXml = new File(noServerAppConfigSubDir, "context.xml");
        assertFilesExist(contextXml);
        String context = XMLUtil.extractAttribute(contextXml, "context", "name");
        String domain = XMLUtil.extractAttribute(contextXml, "context", "domain");

        System.out.println("*******************");
        System.out.println("***");
        System.out.println("*** Deploying "+ getDisplayName(context, domain) + " to local ZenlaFen engine");

        File warFile = buildWarFile(domain, context);
        File queueDir = new File(noServerBinDir.getParentFile(), "queue");
        File queuedFile = new File(queueDir, warFile.getName());
        System.out.println("***");
        System.out.println("*** Deploying " + getDisplayName(context, domain) + " locally - copying to engine queue at " + queueDir.getAbsolutePath());
        FileUtil.copyFile(warFile, queuedFile);

        System.out.println("***");
        System.out.println("*** Done");
        System.out.println("*******************");
    }

    /**
     * Queues an existing war. The file must exist and hold both descriptors, its own context.xml
     * supplies the names that are printed, and it is copied to rootDir/queue under its original
     * name.
     */
    private void deploylocal(String war) throws Exception
    {
        // get contextName / domainName
        File warFile = new File(war);
        if(!warFile.exists()) {
            // args[1] is the same path that execute() passed in as war.
            throw new Exception ("War file not found [" + args[1] +"]");
        }

        if (!hasDescriptors(warFile))
            throw new Exception ("War file is missing either the 'context.xml' or 'zenlafen.xml' descriptor files");

        byte[] contextBytes = ZipUtil.extractFile(warFile, "context.xml");
        String context=XMLUtil.extractAttribute(contextBytes, "context", "name");
        String domain=XMLUtil.extractAttribute(contextBytes, "context", "domain");

        System.out.println("*******************");
        System.out.println("***");
        System.out.println("*** Deploying "+getDisplayName(context, domain)+" to local ZenlaFen engine");

        File queueDir = new File(noServerBinDir.getParentFile(), "queue");
        File queuedFile = new File(queueDir, warFile.getName());
        System.out.println("***");
        System.out.println("*** Deploying " + getDisplayName(context, domain) + " locally - copying to engine queue at " + queueDir.getAbsolutePath());
        FileUtil.copyFile(warFile, queuedFile);

        System.out.println("***");
        System.out.println("*** Done");
        System.out.println("*******************");
    }

    /**
     * Creates webapp, ff-config and ff-scripts under the app directory and renders index.html,
     * application.ffdl, context.xml and Auth.js from the bin templates with the names substituted.
     * Existing files are kept, so running it again only adds whatever is missing.
     */
    private void newapp(String appName, String domainName) throws IOException
    {
        noServerAppWebappSubDir = createDirectory(NO_SERVER_WEBAPP_SUB_DIR_NAME, noServerAppDir);
        copyTemplate("index.html", noServerBinDir, noServerAppWebappSubDir, appName, domainName);

        noServerAppConfigSubDir  = createDirectory(NO_SERVER_FF_CONFIG_SUB_DIR_NAME, noServerAppDir);
        copyTemplate("application.ffdl", noServerBinDir, noServerAppConfigSubDir, appName, domainName);
        copyTemplate("context.xml", noServerBinDir, noServerAppConfigSubDir, appName, domainName);

        noServerAppScriptsSubDir = createDirectory(NO_SERVER_FF_SCRIPTS_SUB_DIR_NAME, noServerAppDir);
        // An empty marker file; createNewFile leaves an existing one alone.
        new File(noServerAppScriptsSubDir, "PUT_YOUR_JAVASCRIPT_FILES_HERE").createNewFile();
        copyTemplate("Auth.js", noServerBinDir, noServerAppScriptsSubDir, appName, domainName);

        System.out.println("Successfully created ZenlaFen application scaffolding for application "+appName);
    }

    /**
     * Returns the child path when it already exists, even if it is a plain file, or after creating
     * it. Returns null when mkdir fails, for example because the parent is missing.
     */
    private File createDirectory(String dirName, File parentDir)
    {
        File file = new File(parentDir, dirName);
        if (!file.exists())
            return file.mkdir() ? file : null;
        return file;
    }

    /**
     * Reads template.<name> from srcDir and writes <name> into targetDir with APP_NAME and
     * APP_DOMAIN replaced literally, e.g. 'APP_NAME.APP_DOMAIN' with shop and acme becomes
     * 'shop.acme'. An existing target is never overwritten, and a missing template throws
     * FileNotFoundException. APP_NAME is replaced first, so an app name that contains APP_DOMAIN
     * is itself replaced in the second pass.
     */
    private void copyTemplate(String templatedFileName, File srcDir, File targetDir, String appName, String domainName) throws IOException
    {
        String fileName = "template."+templatedFileName;
        File srcFile = new File(srcDir, fileName);
        if (!srcFile.exists())
            throw new FileNotFoundException(srcFile.getAbsolutePath()+" not found");
        File targetFile = new File(targetDir, templatedFileName);
        if (targetFile.exists())
            return;
        targetFile.createNewFile();

        String srcText = FileUtil.readStringFromFile(srcFile).
                replace("APP_NAME",appName).
                replace("APP_DOMAIN", domainName);

        writeTextToFile(targetFile, srcText);
        System.out.println("Created "+templatedFileName+" from template");
    }

    /**
     * Copies the text into the file line by line through readLine, so CRLF, CR and LF all become
     * the platform separator and the last line always ends with one. An empty string yields an
     * empty file. The writer uses the platform charset and truncates any existing content.
     */
    private void writeTextToFile(File targetFile, String srcText) throws IOException
    {
        BufferedReader reader = new BufferedReader(new StringReader(srcText));
        BufferedWriter writer = new BufferedWriter(new FileWriter(targetFile));

        String line;

        while((line = reader.readLine()) != null)
        {
            writer.write(line);
            writer.newLine();
        }

        reader.close();
        writer.close();
    }


    /**
     * Printed on stderr for a missing or unknown command. It lists the command forms but leaves
     * out the argument lists of the cloud log and database commands.
     */
    private void usage()
    {
    	System.err.println("Usage:\n" +
                "\n\t General commands:\n\t\tffef update [release name]" +
                "\n\n\t Commands for NoServer apps:\n\t\tffef newapp <app name> <domain name> \n\t\t\tScaffolds a new NoServer backend" +
                "\n\t\tffef buildwar \n\t\t\tBuilds a deployable artifact from your NoServer scaffolding (to deploy to your ZenlaFen CIB) " +
                "\n\t\tffef deploylocal \n\t\t\tBuilds war file and deploys it to your local FF runtime " +
                "\n\t\tffef deployFFFabric \n\t\t\tBuilds war file and deploys it to cloud.example" +
                "\n\t\tffef getFFDL <metadata url> \n\t\t\tGets current FFDL from your application backend\n"+
                "\n\t Commands for Java / Ruby apps:\n\t\tffef getFFCloudLog \n\t\tffef createFFCloudDatabase \n\t\tffef fetchFFCloudDatabase }");
    }

    /**
     * Runs once when Main is loaded, before main(). It registers the release bean names so the
     * client's array queries can map results to Release and ReleaseArtifact, and it chooses the
     * shared prompt reader.
     */
    static
    {
        FFObjectMapper.registerClassNameForClazz(Release.class.getName(), "Release");        
        FFObjectMapper.registerClassNameForClazz(ReleaseArtifact.class.getName(), "ReleaseArtifact");        

        // System.console() is null when input or output is redirected; the fallback reader still
        // works, but readPassword then echoes the input.
        if(System.console() != null) {
            m_inputReader = new BufferedReader(System.console().reader());
        } else {
            m_inputReader = new BufferedReader(new InputStreamReader(System.in));
        }
    }

    /**
     * Credentials captured by the interactive login(), which getPEM sends in the credential
     * request. They stay empty when the client already reports a login.
     */
    private String m_username = "";
    private String m_password = "";


    /**
     * Prompts for the email and the password unless the client already reports a session. Each
     * prompt repeats until a non-empty line arrives; both values are then trimmed and used to log
     * in.
     */
    private void login() throws IOException, FFException, URISyntaxException
    {
        if (m_ff.isLoggedIn())
        {
            return;
        }

        m_username = "";
        m_password = "";

        System.out.println("ffef> Please enter the email you registered with.");
        System.out.print("ffef> ");
        String line = m_inputReader.readLine();
        while (line == null || line.length() <= 0)
        {
            System.out.println("ffef> You entered an invalid email. Please try again.");
            System.out.print("ffef> ");
            line = m_inputReader.readLine();
        }
        m_username = line.trim();
        System.out.println("ffef> Please enter the password you registered with. (Will not be echoed to screen)");
        System.out.print("ffef> ");
	    line = readPassword();
        while (line == null || line.length() <= 0)
        {
            System.out.println("ffef> You entered an invalid password. Please try again.");
            System.out.print("ffef> ");
		    line = readPassword();
        }
        m_password = line.trim();

        login(m_username, m_password);
    }

    /**
     * With a console, the password is read without echo and one '#' is printed for each character
     * typed. Without a console, it is read as an ordinary visible line from the shared reader.
     */
    private String readPassword() throws IOException
    {
        String line;
        if(System.console() == null) {
            line = m_inputReader.readLine();
        } else {
            char[] chars = System.console().readPassword();
            line = new String(chars);
            for(int i=0; i<chars.length; i++) {
                System.out.print('#');
            }
            System.out.println();
        }
        return line;
    }

    private boolean validDomainContext(String domainStr, String contextStr)
    {
        return true;
    }

    /**
     * Despite the name, it sends a POST with a JSON body and returns the full response body. A
     * non-200 answer is read from the error stream and thrown with the status code and that text.
     * Cleanup errors are ignored, so they cannot replace the result or the original exception.
     */
    private byte[] put(String uri, byte[] request) throws Exception
    {
        HttpURLConnection connection = null;
        OutputStream os = null;
        InputStream is = null;

        try
        {
            URL url = new URL(uri);
            connection = (HttpURLConnection)url.openConnection();

            // Prepare the output
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/json");
            // Content-Length is the byte count of the already-encoded request, so it matches what
            // is written.
            connection.setRequestProperty("Content-Length", Integer.toString(request.length));

            // Post
            os = connection.getOutputStream();
            os.write(request);

            // Read response information/headers
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                is = connection.getErrorStream();

                byte[] bytes = new byte[1024];
                int bytesRead = -1;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                while ((bytesRead = is.read(bytes)) != -1)
                {
                    baos.write(bytes, 0, bytesRead);
                }

                throw new Exception ("Failed to get PEM with statusCode "+connection.getResponseCode()+" - response was " + baos.toString());
            }
            else
            {
                is = connection.getInputStream();
                byte[] bytes = new byte[1024];
                int bytesRead = -1;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                while ((bytesRead = is.read(bytes)) != -1)
                {
                    baos.write(bytes, 0, bytesRead);
                }
                return baos.toByteArray();
            }
        }
        finally
        {
            try
            {
                if (connection != null)
                {
                    connection.disconnect();
                }

                if (os != null)
                {
                    os.close();
                }
                if (is != null)
                {
                    is.close();
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Uploads the war in one POST. The body is a two-byte big-endian length, the MAC JSON, a
     * second two-byte length, the credential bytes, then the war bytes up to the end of the body.
     * For example, 21 bytes of MAC JSON, a 1,200-byte credential and a 5,000,000-byte war give
     * Content-Length 2+21+2+1,200+5,000,000 = 5,001,225. Returns true on HTTP 200; otherwise
     * m_reason holds the error body or the exception message.
     */
    private boolean deploy()
    {
        HttpURLConnection connection = null;
        DataOutputStream dos = null;
        InputStream is = null;
        InputStream es = null;
        FileInputStream inWarFIS = null;
        FileInputStream inPemFIS = null;

        boolean didSucceed = true;

        try
        {
            URL url = new URL(m_httpsBaseUri+DEPLOYER_URI);
            connection = (HttpURLConnection)url.openConnection();

            // Prepare the output
            connection.setRequestMethod(HTTP_ACTION_POST);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty(HTTP_HEADER_CONTENT_TYPE, MIME_TYPE);
            connection.setRequestProperty(HTTP_HEADER_CONTENT_LENGTH, Long.toString(SHORT_LENGTH + m_macAddresses.length + SHORT_LENGTH + m_pemFile.length() + m_warFile.length()));

            // Post
            inWarFIS = new FileInputStream(m_warFile);
            inPemFIS = new FileInputStream(m_pemFile);
            // Both lengths are narrowed to short, so each prefix describes its data only while
            // that part is at most 32,767 bytes.
            short pemLength = (short) m_pemFile.length();
            short maLength = (short) m_macAddresses.length;
            dos = new DataOutputStream(connection.getOutputStream());
            dos.writeShort(maLength);
            dos.write(m_macAddresses, 0, m_macAddresses.length);
            dos.writeShort(pemLength);

            int bytesRead = 0;
            byte[] buffer = new byte[8196];
            long totalBytesToWrite = m_pemFile.length();
            long totalBytesRead = 0;
            // Copies exactly the file length recorded earlier, in chunks of up to 8,196 bytes.
            while (totalBytesRead < totalBytesToWrite)
            {
                bytesRead = inPemFIS.read(buffer, 0, buffer.length);
                dos.write(buffer, 0, bytesRead);
                totalBytesRead += bytesRead;
            }

            totalBytesToWrite = m_warFile.length();
            bytesRead = 0;
            totalBytesRead = 0;
            System.out.println();
            while (totalBytesRead < totalBytesToWrite)
            {
                bytesRead = inWarFIS.read(buffer, 0, buffer.length);
                dos.write(buffer, 0, bytesRead);
                totalBytesRead += bytesRead;
                // Progress prints only when the integer percent is a multiple of 10. For a
                // 100,000-byte war read in full 8,196-byte chunks, the percents run 8, 16, 24, 32,
                // 40, 49, 57, 65, 73, 81, 90, 98 and 100, so only 40, 90 and 100 are printed. Each
                // print starts with a carriage return so it overwrites the previous one on the
                // terminal.
                long percent = (long)(totalBytesRead * 100.0F / totalBytesToWrite);
                if (percent % 10 == 0)
                {
                    System.out.print("\r... % uploaded "+percent);
                }
            }

            System.out.println();

            System.out.println("... provisioning to cloud engine ... this will take a couple minutes");
            // Asking for the response code completes the request and waits for the server's
            // answer, which the message says may take minutes; the same call below returns the
            // cached code.
            System.out.println("Deployment response code : " + connection.getResponseCode());

            // Read response information/headers
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                didSucceed = false;
            }
            // On failure the error stream is drained into m_reason; the body of a successful
            // response is never read.
            if (!didSucceed)
            {
                try
                {
                    es = connection.getErrorStream();
                }
                catch(Exception e)
                {
                    m_reason = e.getMessage();
                    return false;
                }
            }
            if (!didSucceed)
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                while ((bytesRead = es.read(buffer)) != -1)
                {
                    baos.write(buffer, 0, bytesRead);
                }
                m_reason = new String(baos.toByteArray());
            }
        }
        catch(Exception e)
        {
            m_reason = e.getMessage();
            return false;
        }
        finally
        {
            // Each close is best-effort and any cleanup exception is discarded, so the return
            // value depends only on the outcome of the request.
            try
            {
                if (connection != null)
                {
                    connection.disconnect();
                }
                if (dos != null)
                {
                    dos.close();
                }
                if (is != null)
                {
                    is.close();
                }
                if (es != null)
                {
                    es.close();
                }
                if (inPemFIS != null)
                {
                    inPemFIS.close();
                }
                if (inWarFIS != null)
                {
                    inWarFIS.close();
                }
            }
            catch (Exception e)
            {
            }
        }
        return didSucceed;
    }

    /**
     * Sends deploy()'s MAC and credential header to m_uri, followed by the JSON request instead of
     * a war, and prints the success body to stdout. On failure m_reason holds the error body or
     * the exception message. m_uri must already point at the create address.
     */
    private boolean createDatabase(String request)
    {
        HttpURLConnection connection = null;
        DataOutputStream dos = null;
        InputStream is = null;
        InputStream es = null;
        FileInputStream inPemFIS = null;

        boolean didSucceed = true;

        try
        {
            URL url = new URL(m_uri);
            connection = (HttpURLConnection)url.openConnection();

            // Prepare the output
            connection.setRequestMethod(HTTP_ACTION_POST);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty(HTTP_HEADER_CONTENT_TYPE, MIME_TYPE);
            // request.length() counts characters while getBytes() writes encoded bytes, so the
            // declared length equals the body size only when every request character encodes to
            // one byte.
            connection.setRequestProperty(HTTP_HEADER_CONTENT_LENGTH, Long.toString(SHORT_LENGTH + m_macAddresses.length + SHORT_LENGTH + m_pemFile.length() + request.length()));

            // Post
            inPemFIS = new FileInputStream(m_pemFile);
            short pemLength = (short) m_pemFile.length();
            short maLength = (short) m_macAddresses.length;
            dos = new DataOutputStream(connection.getOutputStream());
            dos.writeShort(maLength);
            dos.write(m_macAddresses, 0, m_macAddresses.length);
            dos.writeShort(pemLength);

            int bytesRead = 0;
            byte[] buffer = new byte[8196];
            long totalBytesToWrite = m_pemFile.length();
            long totalBytesRead = 0;
            while (totalBytesRead < totalBytesToWrite)
            {
                bytesRead = inPemFIS.read(buffer, 0, buffer.length);
                dos.write(buffer, 0, bytesRead);
                totalBytesRead += bytesRead;
            }

            // The request follows the credential bytes directly with no length prefix, so it runs
            // to the end of the body.
            buffer = request.getBytes();
            dos.write(buffer, 0, buffer.length);

            System.out.println("... provisioning cloud database ... this will take a couple minutes");
            System.out.println("Provioning response code : " + connection.getResponseCode());

            // Read response information/headers
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                didSucceed = false;
            }
            if (!didSucceed)
            {
                try
                {
                    es = connection.getErrorStream();
                }
                catch(Exception e)
                {
                    m_reason = e.getMessage();
                    return false;
                }
            }
            if (!didSucceed)
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                while ((bytesRead = es.read(buffer)) != -1)
                {
                    baos.write(buffer, 0, bytesRead);
                }
                m_reason = new String(baos.toByteArray());
            }
            if (didSucceed)
            {
                try
                {
                    is = connection.getInputStream();
                }
                catch(Exception e)
                {
                    m_reason = e.getMessage();
                    return false;
                }
            }
            // The body of a 200 answer is printed as it is; this is how the tool shows the
            // server's result.
            if (didSucceed)
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                while ((bytesRead = is.read(buffer)) != -1)
                {
                    baos.write(buffer, 0, bytesRead);
                }
                System.out.println(new String(baos.toByteArray()));
            }
        }
        catch(Exception e)
        {
            m_reason = e.getMessage();
            return false;
        }
        finally
        {
            try
            {
                if (connection != null)
                {
                    connection.disconnect();
                }
                if (dos != null)
                {
                    dos.close();
                }
                if (is != null)
                {
                    is.close();
                }
                if (es != null)
                {
                    es.close();
                }
                if (inPemFIS != null)
                {
                    inPemFIS.close();
                }
            }
            catch (Exception e)
            {
            }
        }
        return didSucceed;
    }

    /**
     * Same exchange as createDatabase, sent to m_uri, which fetchFFCloudDatabase points at the
     * fetch address; the server's reply is printed on success.
     */
    private boolean fetchDatabase(String request)
    {
        HttpURLConnection connection = null;
        DataOutputStream dos = null;
        InputStream is = null;
        InputStream es = null;
        FileInputStream inPemFIS = null;

        boolean didSucceed = true;

        try
        {
            URL url = new URL(m_uri);
            connection = (HttpURLConnection)url.openConnection();

            // Prepare the output
            connection.setRequestMethod(HTTP_ACTION_POST);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty(HTTP_HEADER_CONTENT_TYPE, MIME_TYPE);
            connection.setRequestProperty(HTTP_HEADER_CONTENT_LENGTH, Long.toString(SHORT_LENGTH + m_macAddresses.length + SHORT_LENGTH + m_pemFile.length() + request.length()));

            // Post
            inPemFIS = new FileInputStream(m_pemFile);
            short pemLength = (short) m_pemFile.length();
            short maLength = (short) m_macAddresses.length;
            dos = new DataOutputStream(connection.getOutputStream());
            dos.writeShort(maLength);
            dos.write(m_macAddresses, 0, m_macAddresses.length);
            dos.writeShort(pemLength);

            int bytesRead = 0;
            byte[] buffer = new byte[8196];
            long totalBytesToWrite = m_pemFile.length();
            long totalBytesRead = 0;
            while (totalBytesRead < totalBytesToWrite)
            {
                bytesRead = inPemFIS.read(buffer, 0, buffer.length);
                dos.write(buffer, 0, bytesRead);
                totalBytesRead += bytesRead;
            }

            buffer = request.getBytes();
            dos.write(buffer, 0, buffer.length);

            System.out.println("... fetching cloud database information");
            System.out.println("Deployment response code : " + connection.getResponseCode());

            // Read response information/headers
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                didSucceed = false;
            }
            if (!didSucceed)
            {
                try
                {
                    es = connection.getErrorStream();
                }
                catch(Exception e)
                {
                    m_reason = e.getMessage();
                    return false;
                }
            }
            if (!didSucceed)
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                while ((bytesRead = es.read(buffer)) != -1)
                {
                    baos.write(buffer, 0, bytesRead);
                }
                m_reason = new String(baos.toByteArray());
            }
            if (didSucceed)
            {
                try
                {
                    is = connection.getInputStream();
                }
                catch(Exception e)
                {
                    m_reason = e.getMessage();
                    return false;
                }
            }
            if (didSucceed)
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                while ((bytesRead = is.read(buffer)) != -1)
                {
                    baos.write(buffer, 0, bytesRead);
                }
                System.out.println(new String(baos.toByteArray()));
            }
        }
        catch(Exception e)
        {
            m_reason = e.getMessage();
            return false;
        }
        finally
        {
            try
            {
                if (connection != null)
                {
                    connection.disconnect();
                }
                if (dos != null)
                {
                    dos.close();
                }
                if (is != null)
                {
                    is.close();
                }
                if (es != null)
                {
                    es.close();
                }
                if (inPemFIS != null)
                {
                    inPemFIS.close();
                }
            }
            catch (Exception e)
            {
            }
        }
        return didSucceed;
    }

    private boolean migrateApplication(String request)
    {
        HttpURLConnection connection = null;
        DataOutputStream dos = null;
        InputStream is = null;
        InputStream es = null;
        FileInputStream inPemFIS = null;

        boolean didSucceed = true;

        try
        {
            URL url = new URL(m_uri);
            connection = (HttpURLConnection)url.openConnection();

            // Prepare the output
            connection.setRequestMethod(HTTP_ACTION_POST);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty(HTTP_HEADER_CONTENT_TYPE, MIME_TYPE);
            connection.setRequestProperty(HTTP_HEADER_CONTENT_LENGTH, Long.toString(SHORT_LENGTH + m_macAddresses.length + SHORT_LENGTH + m_pemFile.length() + request.length()));

            // Post
            inPemFIS = new FileInputStream(m_pemFile);
            short pemLength = (short) m_pemFile.length();
            short maLength = (short) m_macAddresses.length;
            dos = new DataOutputStream(connection.getOutputStream());
            dos.writeShort(maLength);
            dos.write(m_macAddresses, 0, m_macAddresses.length);
            dos.writeShort(pemLength);

            int bytesRead = 0;
            byte[] buffer = new byte[8196];
            long totalBytesToWrite = m_pemFile.length();
            long totalBytesRead = 0;
            while (totalBytesRead < totalBytesToWrite)
            {
                bytesRead = inPemFIS.read(buffer, 0, buffer.length);
                dos.write(buffer, 0, bytesRead);
                totalBytesRead += bytesRead;
            }

            buffer = request.getBytes();
            dos.write(buffer, 0, buffer.length);

            System.out.println("... migrating application ... this will take a couple minutes");
            System.out.println("Migration response code : " + connection.getResponseCode());

            // Read response information/headers
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                didSucceed = false;
            }
            if (!didSucceed)
            {
                try
                {
                    es = connection.getErrorStream();
                }
                catch(Exception e)
                {
                    m_reason = e.getMessage();
                    return false;
                }
            }
            if (!didSucceed)
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                while ((bytesRead = es.read(buffer)) != -1)
                {
                    baos.write(buffer, 0, bytesRead);
                }
                m_reason = new String(baos.toByteArray());
            }
            if (didSucceed)
            {
                try
                {
                    is = connection.getInputStream();
                }
                catch(Exception e)
                {
                    m_reason = e.getMessage();
                    return false;
                }
            }
            if (didSucceed)
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                while ((bytesRead = is.read(buffer)) != -1)
                {
                    baos.write(buffer, 0, bytesRead);
                }
                System.out.println(new String(baos.toByteArray()));
            }
        }
        catch(Exception e)
        {
            m_reason = e.getMessage();
            return false;
        }
        finally
        {
            try
            {
                if (connection != null)
                {
                    connection.disconnect();
                }
                if (dos != null)
                {
                    dos.close();
                }
                if (is != null)
                {
                    is.close();
                }
                if (es != null)
                {
                    es.close();
                }
                if (inPemFIS != null)
                {
                    inPemFIS.close();
                }
            }
            catch (Exception e)
            {
            }
        }
        return didSucceed;
    }

    /**
     * Collects the distinct MAC strings of the non-loopback interfaces. Any exception yields null,
     * which every caller treats like an empty list and reports as a failure to identify the
     * machine.
     */
    private List<String> getMacAddresses()
    {
        try
        {
            List<NetworkInterface> networkInterfaceList = getNonLoopbackNetworkInterface();
            return obtainMacAddressFromAddress(networkInterfaceList);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Formats each interface's hardware address as upper-case hex pairs joined by '-', e.g. bytes
     * 00 1A 2B 3C 4D 5E give 00-1A-2B-3C-4D-5E, 17 characters, the builder's capacity. An
     * interface without a hardware address falls back to the interface that owns the local host
     * address. Duplicates are dropped, and the list keeps the order in which addresses were first
     * seen.
     */
    private List<String> obtainMacAddressFromAddress(List<NetworkInterface> networkInterfaceList)
            throws SocketException
    {
        List<String> macAddressList = new ArrayList<String>();
        Set<String> macAddressSet = new HashSet<String>();
        if (networkInterfaceList != null
                && networkInterfaceList.size() > 0)
        {
            for (NetworkInterface networkInterface : networkInterfaceList)
            {
                byte[] macAddress = networkInterface.getHardwareAddress();
                if (macAddress == null)
                {
                    try
                    {
                        // The fallback replaces the loop variable for this iteration only. A
                        // failed lookup is ignored, and the interface is skipped when no address
                        // results.
                        networkInterface = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
                    }
                    catch (Exception e)
                    {
                    }
                    if (networkInterface == null)
                        continue;

                    macAddress = networkInterface.getHardwareAddress();
                    if (macAddress == null)
                        continue;
                }
                StringBuilder stringBuilder = new StringBuilder(17);
                for (int i = 0; i < macAddress.length; i++)
                {
                    // %02X formats a negative byte as its unsigned value, so -85 prints as AB
                    // rather than with a sign.
                    stringBuilder.append(String.format("%02X%s", macAddress[i], (i < macAddress.length - 1) ? "-" : ""));
                }
                String ma = stringBuilder.toString();
                if (!macAddressSet.contains(ma))
                {
                    macAddressList.add(ma);
                    macAddressSet.add(ma);
                }
            }
        }
        return macAddressList;
    }

    /**
     * Keeps every interface that has no loopback address at all, including interfaces with no
     * addresses; a single loopback address excludes the whole interface.
     */
    private List<NetworkInterface> getNonLoopbackNetworkInterface()
            throws SocketException
    {
        List<NetworkInterface> networkInterfaceList = new ArrayList<NetworkInterface>();
        Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
        while (enumeration.hasMoreElements())
        {
            NetworkInterface networkInterface = enumeration.nextElement();
            Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();

            boolean isLoopbackInterface = false;
            while (inetAddresses.hasMoreElements())
            {
                InetAddress address = inetAddresses.nextElement();
                if (address.isLoopbackAddress())
                {
                    isLoopbackInterface = true;
                    break;
                }
            }

            if (isLoopbackInterface)
            {
                continue;
            }

            networkInterfaceList.add(networkInterface);
        }

        return networkInterfaceList;
    }

    /**
     * Uses Character.isLetterOrDigit, so letters from any script pass while '-', '_' and '.' fail.
     * An empty string returns true, and null throws.
     */
    private boolean isAlphaNumeric(String value)
    {
        char chars[] = value.toCharArray();
        boolean isAN = true;
        for (char aChar : chars)
        {
            if (!Character.isLetterOrDigit(aChar))
            {
                isAN = false;
                break;
            }
        }
        return isAN;
    }

    /**
     * Escapes quotes, backslashes and control characters for use inside a JSON string without
     * adding the surrounding quotes, e.g. a"b becomes a\"b.
     */
    private String jsonText(String value)
    {
        return new String(JsonStringEncoder.getInstance().quoteAsString(value));
    }

    /**
     * Registers the trusted host and the Domain and Application bean names before logging in. The
     * names are registered here because a class literal alone does not run those classes' static
     * initializers.
     */
    private void login(String email, String password) throws URISyntaxException, FFException
    {
        System.out.println("trusted host[" + m_trustedHost + "]");
        ZenlaFenBaseImpl.addTrustedHost(m_trustedHost);

        FFObjectMapper.registerClassNameForClazz(Domain.class.getName(), "Domain");
        FFObjectMapper.registerClassNameForClazz(Application.class.getName(), "Application");
        m_ff.login(email, password);
    }

    private Domain createDomain(String domainName) throws FFException, URISyntaxException
    {
        Domain domain = new Domain(domainName, domainName + " description");

        System.out.println("Creating domain " + domainName + "\n");
        m_ff.createObjAtUri(domain, "/Domain");
        m_ff.refreshObj(domain);
        System.out.println("Created domain! " + domain + "\n\tffUrl is " + m_ff.getMetaDataForObj(domain).getFfUrl() + "\n");

        return domain;
    }

    private Application createContext(Domain domain, String context) throws FFException, URISyntaxException
    {
        Application application = new Application(context, context + " description", domain);

        System.out.println("Creating application " + context + "\n");
        m_ff.createObjAtUri(application, "/Application");
        m_ff.refreshObj(application);
        System.out.println("Created application! " + application + "\n\tffUrl is " + m_ff.getMetaDataForObj(application).getFfUrl() + "\n");

        return application;
    }

    private boolean doesDomainExist(String domain) throws FFException, URISyntaxException
    {
        List<Object> matchingDomainNames = m_ff.getArrayFromExtension("doesDomainExist?domainFrag=" + domain);
        return matchingDomainNames.contains(domain);
    }

    private boolean doesContextExist(String domain, String context) throws FFException, URISyntaxException
    {
        List<Object> matches = m_ff.getArrayFromExtension("doesContextExist?domainFrag=" + domain + "&appFrag=" + context);

        return matches.contains(context);
    }

    /**
     * True only when both descriptor entries can be extracted and are non-empty; any extraction
     * exception counts as a missing entry.
     */
    private boolean hasDescriptors(File warFile)
    {
        try
        {
            byte[] bytes = ZipUtil.extractFile(warFile, "context.xml");
            if (bytes == null || bytes.length <= 0)
                return false;
            bytes = ZipUtil.extractFile(warFile, "zenlafen.xml");
            if (bytes == null || bytes.length <= 0)
                return false;
        }
        catch (Exception e)
        {
            return false;
        }
        return true;
    }

	/**
	 * First-use step: prints a banner, runs the interactive login, requests the credential bytes
	 * and writes them to configDir/.pem, the path m_pemFile points to. After the stream is closed,
	 * errors propagate to the caller; whenever the method completes, it returns true.
	 */
	private boolean createPEM(String[] args) throws Exception
	{
		System.out.println("\n\n");
		System.out.println("*************");
		System.out.println("*** First deployment - will create .pem file for use in this and subsequent deployments");

        // need to log in to get pem
        login();

		FileOutputStream fos = null;
		
		try
		{
			System.out.println("*** creating .pem ...");
	        byte[] pem = getPEM(args);
	        File pemFile = new File(configDir, FILE_PEM);
	        fos = new FileOutputStream(pemFile);
	        fos.write(pem);
	        fos.flush();
		}
		finally
		{
			try
			{
		        if (fos != null)
		        {
		        	fos.close();
		        }
			}
			catch (Exception e)
			{
			}
		}
		return true;
	}

    /**
     * Builds the credential request from the MAC list, an IPv4 address, the logged-in user's guid,
     * the prompted email and password, the install and home directories, the user name, and the OS
     * and Java properties. It serializes the request with Jackson and posts it to the pem2
     * deployer path. The response bytes are returned unchanged and become the .pem file.
     */
    public byte[] getPEM(String[] args) throws Exception
    {
        List<String> macAddressList = getMacAddresses();
        String ipAddress = getIPAddress();
        String homeDirectory = System.getProperty("user.home");
        String user = System.getProperty("user.name");
        String osName = System.getProperty("os.name");
        String osArch = System.getProperty("os.arch");
        String javaVersion = System.getProperty("java.version");
        String javaVendor = System.getProperty("java.vendor");

        PEM pem = new PEM();
        pem.setMacAddresses(macAddressList);
        pem.setGuid(m_ff.getLoggedInUser().getGuid());
        pem.setUsername(m_username);
        // When args[1] is --forceError, a fixed wrong password is sent in place of the prompted
        // one, and a notice is printed.
        if(args.length > 1 && "--forceError".equals(args[1])) {
            System.out.println("*** Sending an incorrect password");
            pem.setPassword("ThisIsNotTheCorrectPassword");
        } else {
            pem.setPassword(m_password);
        }
        pem.setIpAddress(ipAddress);
        // Backslashes become forward slashes, e.g. C:\x\y becomes C:/x/y.
        pem.setInstallDirectory(installDir.getAbsolutePath().replace('\\', '/'));
        pem.setHomeDirectory(homeDirectory.replace('\\', '/'));
        pem.setUser(user);
        pem.setOsName(osName);
        pem.setOsArch(osArch);
        pem.setJavaVersion(javaVersion);
        pem.setJavaVendor(javaVendor);

        // Jackson names the properties from the getters, so PEM's m_-prefixed fields appear as
        // guid, username, password and so on, and the MAC list appears as macAddresses.
        String request = new ObjectMapper().writeValueAsString(pem);

        return put(m_httpsBaseUri+DEPLOYER_URI_PEM, request.getBytes());
    }

    /**
     * Prefers the first IPv4 address of the first interface that has a non-loopback address, and
     * otherwise uses the local host's address. Any exception is printed and null is returned.
     */
    private String getIPAddress()
    {
        String ipAddress = null;
        try
        {
            NetworkInterface networkInterface = getNonLoopbackNetworkInterfaceIP();
            Inet4Address address = getInet4Address(networkInterface);
            if (address != null)
            {
                return address.getHostAddress();
            }
            ipAddress = InetAddress.getLocalHost().getHostAddress();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return ipAddress;
    }

    /**
     * Returns the first IPv4 address in the interface's enumeration order, or null for a null
     * interface or one with only IPv6 addresses.
     */
    private Inet4Address getInet4Address(NetworkInterface networkInterface)
    {
        if (networkInterface != null)
        {
            Enumeration<InetAddress> NICAddresses = networkInterface.getInetAddresses();
            while (NICAddresses.hasMoreElements())
            {
                InetAddress address = NICAddresses.nextElement();
                if (address instanceof Inet4Address)
                {
                    return (Inet4Address) address;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first interface that owns any non-loopback address, even if it also has a
     * loopback one; getNonLoopbackNetworkInterface, by contrast, drops such interfaces.
     */
    private NetworkInterface getNonLoopbackNetworkInterfaceIP()
            throws SocketException
    {
        Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
        while (enumeration.hasMoreElements())
        {
            NetworkInterface networkInterface = enumeration.nextElement();
            Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();

            while (inetAddresses.hasMoreElements())
            {
                InetAddress address = inetAddresses.nextElement();
                if (!address.isLoopbackAddress())
                {
                    return networkInterface;
                }
            }
        }
        return null;
    }

    /**
     * Downloads one app's log. It logs in unless FF_SKIP_AUTH is 'true', reads the instance tree
     * from the monitor over the http base, and collects a location for every engine whose name
     * starts with zenlafen-engine and that hosts the exact domain and context. One match downloads
     * directly, while several prompt for a choice. Any failure prints the stack trace and exits
     * the process with status 1.
     */
    private void getFFCloudLog(String[] args)
    {
        try
        {
            String domain = args[1];
            String context = args[2];
            String log = args[3];
            String target = null;
            if (args.length == 5)
                target = args[4];
            else
                target = "default";

            System.out.println("getFFCloudLog domain["+domain+"] context["+context+"] log["+log+"]");

            File logFile = new File(log);

            if (!m_doSkipAuth)
                login();

            InstanceStatus instanceStatus = getInstanceStatus();
            if (instanceStatus == null)
            {
                throw new Exception("Failed to connect with agent");
            }
            List<InstanceNode> instanceNodeList = instanceStatus.getInstanceNodes();
            // A null status and an empty instance list both mean the monitor returned nothing
            // usable.
            if (instanceNodeList == null || instanceNodeList.size() <= 0)
            {
                throw new Exception("Failed to connect with agent");
            }
            List<LocationNode> locationNodeList = new ArrayList<LocationNode>();
            for (InstanceNode instanceNode : instanceNodeList)
            {
                List<RootNode> rootNodeList = instanceNode.getRootNodes();
                if (rootNodeList == null || rootNodeList.size() <= 0)
                {
                    System.out.println("missing root nodes");
                    continue;
                }
                for (RootNode rootNode : rootNodeList)
                {
                    List<EngineNode> engineNodeList = rootNode.getEngineNodes();
                    if (engineNodeList == null || engineNodeList.size() <= 0)
                    {
                        continue;
                    }
                    for (EngineNode engineNode : engineNodeList)
                    {
                        if (!engineNode.getName().startsWith("zenlafen-engine"))
                        {
                            continue;
                        }
                        List<DomainNode> domainNodeList = engineNode.getDomainNodes();
                        if (domainNodeList == null || domainNodeList.size() <= 0)
                        {
                            continue;
                        }
                        for (DomainNode domainNode : domainNodeList)
                        {
                            // Domain and context names are compared with equals, so their case
                            // must match the monitor's names.
                            if (!domainNode.getName().equals(domain))
                            {
                                continue;
                            }
                            List<ContextNode> contextNodeList = domainNode.getContexts();
                            if (contextNodeList == null || contextNodeList.size() <= 0)
                            {
                                continue;
                            }
                            for (ContextNode contextNode : contextNodeList)
                            {
                                if (!contextNode.getName().equals(context))
                                {
                                    continue;
                                }

                                // Only the host and port are read back from the location when the
                                // download is requested.
                                LocationNode locationNode = new LocationNode(engineNode.getPort(), instanceNode.getHost(), engineNode.getRoot(), domain, context);
                                locationNodeList.add(locationNode);
                            }
                        }
                    }
                }
            }
            UriNode uriNode = null;
            if (locationNodeList.size() <= 0)
            {
                throw new Exception("Failed to find domain["+domain+"] context["+context+"]");
            }
            else if (locationNodeList.size() == 1)
            {
                LocationNode node = locationNodeList.get(0);
                uriNode = getUriNode(node.getHost(), node.getPort(), domain, context, target);
                createLogFile(uriNode, logFile);
                System.out.println("log file["+logFile.getAbsolutePath()+"] has been created");
            }
            else
            {
                // The choice is read through a new reader on standard input rather than through
                // the shared prompt reader.
                InputStreamReader isr = new InputStreamReader(System.in);
                BufferedReader br = new BufferedReader(isr);

                System.out.println("");
                System.out.println("Please select the location from which you want the log fetched[0]:");

                while (true)
                {
                    for (int ix=0; ix<locationNodeList.size(); ix++)
                    {
                        LocationNode ln = locationNodeList.get(ix);
                        System.out.println(ix+". " + ln.getHost() + ":"+ln.getPort());
                    }
                    String response = br.readLine();
                    // An empty reply picks entry 0, the default shown in the prompt; null input at
                    // end of stream also becomes 0.
                    if (response == null || response.length() <= 0)
                    {
                        response = "0";
                    }
                    int selection = 0;
                    try
                    {
                        selection = Integer.parseInt(response.trim());
                    }
                    catch(NumberFormatException nfe)
                    {
                        System.out.println("Invalid selection '"+response+"', please try again");
                        continue;
                    }
                    // Valid picks run from 0 to size-1; with three locations, '3' or '-1' reprints
                    // the list and asks again.
                    if (selection >= 0 && selection <= locationNodeList.size()-1)
                    {
                        // ready to create file
                        LocationNode node = locationNodeList.get(selection);
                        uriNode = getUriNode(node.getHost(), node.getPort(), domain, context, target);
                        createLogFile(uriNode, logFile);
                        System.out.println("log file["+logFile.getAbsolutePath()+"] has been created");
                        break;
                    }
                    System.out.println("Invalid selection '"+response+"', please try again");
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.println("ffef getFFCloudLog failed reason["+e.getMessage()+"]");
            System.exit(1);
        }
    }

    /**
     * Builds the create request, gathers MAC addresses, creates the credential file if it is
     * absent, validates the names and posts through createDatabase. The database fields are
     * escaped with jsonText. Domain and context are inserted raw, but the later alphanumeric
     * checks stop the upload for any value with characters JSON would need escaped. Failures print
     * the stack trace and exit with status 1.
     */
    private void createFFCloudDatabase(String[] args)
    {
        try
        {
            String domain = args[1];
            String context = args[2];
            String databaseName = args[3];
            String databaseUser = args[4];
            String databasePassword = args[5];
            String databaseEnv = args[6];
            String databaseAccess = args[7];

            String request = "{\"domain\":\""+domain+"\",\"context\":\""+context+"\",\"databaseName\":\""+jsonText(databaseName)+"\",\"databaseUserName\":\""+jsonText(databaseUser)+"\",\"databasePassword\":\""+jsonText(databasePassword)+"\",\"databaseEnv\":\""+jsonText(databaseEnv)+"\",\"databaseAccess\":\""+jsonText(databaseAccess)+"\"}";

            System.out.println("*******************");
            System.out.println("***");
            System.out.println("*** Creating cloud database["+ databaseName + "] for domain[" + domain + "] context[" + context + "]");
            
            // Set before createDatabase runs, because that method reads its target from m_uri.
            m_uri = m_httpsBaseUri+DEPLOYER_URI_DATABASE_CREATE;

            System.out.println("***");

            List<String> macAddressList = getMacAddresses();
            if (macAddressList == null || macAddressList.size() <= 0)
            {
                throw new Exception("Failed to identify local deployment machine. (Failed to get mac addresses.)");
            }
            StringBuilder sb = new StringBuilder();
            for (String macAddress : macAddressList)
            {
                if (sb.length() == 0)
                {
                    sb.append("[\"").append(macAddress).append("\"");
                }
                else
                {
                    sb.append(",\"").append(macAddress).append("\"");
                }
            }
            if (sb.length() <= 0)
            {
                throw new Exception("Failed to identify local deployment machine. (Failed to get mac addresses.)");
            }
            sb.append("]");

            m_macAddresses = sb.toString().getBytes();

            m_pemFile = new File(rootDir, DIRECTORY_CONF+File.separator+FILE_PEM);
            // Here createPEM prompts for a login even when FF_SKIP_AUTH is 'true', since only
            // getFFCloudLog and the deploy check read that flag.
            if (!m_pemFile.exists())
            {
                createPEM(args);
            }
            if (!isAlphaNumeric(context))
                throw new Exception("The appName ["+context+"] must be alpha-numeric");
            if (!isAlphaNumeric(domain))
                throw new Exception("The domain ["+domain+"] must be alpha-numeric");

            // Unlike the check in deployFFFabric, this one is not bypassed by FF_SKIP_AUTH.
            if (!validDomainContext(domain.toLowerCase(), context))
                throw new Exception("Invalid domain " + domain + " context " + context);

            if (!createDatabase(request))
            {
                throw new Exception("Failed to deploy : reason [" + m_reason +"]");
            }
            System.out.println("***");
            System.out.println("*** Done");
            System.out.println("*******************");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.println("ffef getFFCloudLog failed reason["+e.getMessage()+"]");
            System.exit(1);
        }
    }

    /**
     * Same flow as createFFCloudDatabase, sent to the fetch address and carrying only the domain,
     * context and database name; the remaining fields hold the fixed text ***. On success the
     * server's reply is printed.
     */
    private void fetchFFCloudDatabase(String[] args)
    {
        try
        {
            String domain = args[1];
            String context = args[2];
            String databaseName = args[3];

            String request = "{\"domain\":\""+domain+"\",\"context\":\""+context+"\",\"databaseName\":\""+jsonText(databaseName)+"\",\"databaseUserName\":\"***\",\"databasePassword\":\"***\",\"databaseEnv\":\"***\",\"databaseAccess\":\"***\"}";

            System.out.println("*******************");
            System.out.println("***");
            System.out.println("*** Fetching cloud database information for domain[" + domain + "] context[" + context + "] name["+ databaseName + "]");
            
            m_uri = m_httpsBaseUri+DEPLOYER_URI_DATABASE_FETCH;

            System.out.println("***");

            List<String> macAddressList = getMacAddresses();
            if (macAddressList == null || macAddressList.size() <= 0)
            {
                throw new Exception("Failed to identify local deployment machine. (Failed to get mac addresses.)");
            }
            StringBuilder sb = new StringBuilder();
            for (String macAddress : macAddressList)
            {
                if (sb.length() == 0)
                {
                    sb.append("[\"").append(macAddress).append("\"");
                }
                else
                {
                    sb.append(",\"").append(macAddress).append("\"");
                }
            }
            if (sb.length() <= 0)
            {
                throw new Exception("Failed to identify local deployment machine. (Failed to get mac addresses.)");
            }
            sb.append("]");

            m_macAddresses = sb.toString().getBytes();

            m_pemFile = new File(rootDir, DIRECTORY_CONF+File.separator+FILE_PEM);
            if (!m_pemFile.exists())
            {
                createPEM(args);
            }
            if (!isAlphaNumeric(context))
                throw new Exception("The appName ["+context+"] must be alpha-numeric");
            if (!isAlphaNumeric(domain))
                throw new Exception("The domain ["+domain+"] must be alpha-numeric");

            if (!validDomainContext(domain.toLowerCase(), context))
                throw new Exception("Invalid domain " + domain + " context " + context);

            if (!fetchDatabase(request))
            {
                throw new Exception("Failed to deploy : reason [" + m_reason +"]");
            }
            System.out.println("***");
            System.out.println("*** Done");
            System.out.println("*******************");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.println("ffef getFFCloudLog failed reason["+e.getMessage()+"]");
            System.exit(1);
        }
    }

    private void migrateFFApplication(String[] args)
    {
        try
        {
            String domain = args[1];
            String context = args[2];
            String doMigrateApp = args[3];
            String doMigrateData = args[4];

            String request = "{\"domain\":\""+domain+"\",\"context\":\""+context+"\",\"migrateApplication\":\""+doMigrateApp+"\",\"migrateData\":\""+doMigrateData+"\"}";

            System.out.println("*******************");
            System.out.println("***");
            System.out.println("*** Migrating application domain[" + domain + "] context[" + context + "] doMigrateApplication["+ doMigrateApp + "] doMigrateData["+doMigrateData+"]");
            
            m_uri = m_httpsBaseUri+DEPLOYER_URI_MIGRATE_APPLICATION;

            System.out.println("***");

            List<String> macAddressList = getMacAddresses();
            if (macAddressList == null || macAddressList.size() <= 0)
            {
                throw new Exception("Failed to identify local deployment machine. (Failed to get mac addresses.)");
            }
            StringBuilder sb = new StringBuilder();
            for (String macAddress : macAddressList)
            {
                if (sb.length() == 0)
                {
                    sb.append("[\"").append(macAddress).append("\"");
                }
                else
                {
                    sb.append(",\"").append(macAddress).append("\"");
                }
            }
            if (sb.length() <= 0)
            {
                throw new Exception("Failed to identify local deployment machine. (Failed to get mac addresses.)");
            }
            sb.append("]");

            m_macAddresses = sb.toString().getBytes();

            m_pemFile = new File(rootDir, DIRECTORY_CONF+File.separator+FILE_PEM);
            if (!m_pemFile.exists())
            {
                createPEM(args);
            }
            if (!isAlphaNumeric(context))
                throw new Exception("The appName ["+context+"] must be alpha-numeric");
            if (!isAlphaNumeric(domain))
                throw new Exception("The domain ["+domain+"] must be alpha-numeric");

            if (!validDomainContext(domain.toLowerCase(), context))
                throw new Exception("Invalid domain " + domain + " context " + context);

            if (!migrateApplication(request))
            {
                throw new Exception("Failed to deploy : reason [" + m_reason +"]");
            }
            System.out.println("***");
            System.out.println("*** Done");
            System.out.println("*******************");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.println("ffef getFFCloudLog failed reason["+e.getMessage()+"]");
            System.exit(1);
        }
    }

    /**
     * GETs the monitor's instance status from the http base and maps a 200 JSON body onto
     * InstanceStatus. A non-200 answer or an empty body returns null. Exceptions are rethrown as
     * new exceptions that carry only the message.
     */
    private InstanceStatus getInstanceStatus() throws Exception
    {
        HttpURLConnection connection = null;
        OutputStream os = null;
        InputStream is = null;
        InstanceStatus status = null;

        try
        {
            String uri = m_httpBaseUri+"/monitor/instance/status";
            URL url = new URL(uri);
            connection = (HttpURLConnection)url.openConnection();

            // Prepare the output
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.connect();

            byte[] bytes = new byte[1024];
            int bytesRead = -1;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // A non-200 body is read only to drain the stream; it is then discarded and null is
            // returned.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                is = connection.getErrorStream();
                while ((bytesRead = is.read(bytes)) != -1)
                {
                    baos.write(bytes, 0, bytesRead);
                }
            }
            else
            {
                is = connection.getInputStream();
                while ((bytesRead = is.read(bytes)) != -1)
                {
                    baos.write(bytes, 0, bytesRead);
                }
                if (baos.size() > 0)
                {
                    // Field visibility ANY lets Jackson fill private fields directly, and turning
                    // off FAIL_ON_UNKNOWN_PROPERTIES means extra fields in the server's JSON do
                    // not break parsing.
                    ObjectMapper mapper = new ObjectMapper().
                            setVisibility(org.codehaus.jackson.annotate.JsonMethod.FIELD, org.codehaus.jackson.annotate.JsonAutoDetect.Visibility.ANY);
                    mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                    status = mapper.readValue(baos.toByteArray(), InstanceStatus.class);
                }
            }
        }
        catch (Exception e)
        {
            throw new Exception(e.getMessage());
        }
        finally
        {
            try
            {
                if (connection != null)
                {
                    connection.disconnect();
                }

                if (os != null)
                {
                    os.close();
                }
                if (is != null)
                {
                    is.close();
                }
            }
            catch (Exception e)
            {
            }
        }
        return status;
    }

    private UriNode getUriNode(String host, String port, String domain, String context, String target) throws Exception
    {
        HttpURLConnection connection = null;
        OutputStream os = null;
        InputStream is = null;
        UriNode uriNode = null;

        try
        {
            String uri = m_httpBaseUri+"/monitor/log/download/"+host+"/"+port+"/"+domain+"/"+context+"/"+target;
            URL url = new URL(uri);
            connection = (HttpURLConnection)url.openConnection();

            // Prepare the output
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.connect();

            byte[] bytes = new byte[1024];
            int bytesRead = -1;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                is = connection.getErrorStream();
                while ((bytesRead = is.read(bytes)) != -1)
                {
                    baos.write(bytes, 0, bytesRead);
                }
                if (baos.size() > 0)
                {
                    throw new Exception(new String(baos.toByteArray()));
                }
                else
                {
                    throw new Exception("Failed to get instance node ... unknown error");
                }
            }
            else
            {
                is = connection.getInputStream();
                while ((bytesRead = is.read(bytes)) != -1)
                {
                    baos.write(bytes, 0, bytesRead);
                }
                if (baos.size() > 0)
                {
                    ObjectMapper mapper = new ObjectMapper().
                            setVisibility(org.codehaus.jackson.annotate.JsonMethod.FIELD, org.codehaus.jackson.annotate.JsonAutoDetect.Visibility.ANY);
                    mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                    uriNode = mapper.readValue(baos.toByteArray(), UriNode.class);
                }
            }
        }
        catch (Exception e)
        {
            throw new Exception(e.getMessage());
        }
        finally
        {
            try
            {
                if (connection != null)
                {
                    connection.disconnect();
                }

                if (os != null)
                {
                    os.close();
                }
                if (is != null)
                {
                    is.close();
                }
            }
            catch (Exception e)
            {
            }
        }
        return uriNode;
    }

    /**
     * Fetches the URI held by the node and streams a 200 body straight into logFile, replacing any
     * existing content. A non-200 answer throws before the file is opened, so no file is written
     * in that case. Exceptions are rethrown carrying only their message.
     */
    private void createLogFile(UriNode node, File logFile) throws Exception
    {
        HttpURLConnection connection = null;
        OutputStream os = null;
        InputStream is = null;
        FileOutputStream fos = null;

        try
        {
            String uri = node.getUri();
            URL url = new URL(uri);
            connection = (HttpURLConnection)url.openConnection();

            // Prepare the output
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.connect();

            byte[] bytes = new byte[8196];
            int bytesRead = -1;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                is = connection.getErrorStream();
                while ((bytesRead = is.read(bytes)) != -1)
                {
                    baos.write(bytes, 0, bytesRead);
                }
                if (baos.size() > 0)
                {
                    throw new Exception(new String(baos.toByteArray()));
                }
                else
                {
                    throw new Exception("Failed to get URI node ... unknown error");
                }
            }
            else
            {
                is = connection.getInputStream();
                fos = new FileOutputStream(logFile);
                while ((bytesRead = is.read(bytes)) != -1)
                {
                    fos.write(bytes, 0, bytesRead);
                }
                fos.flush();
            }
        }
        catch (Exception e)
        {
            throw new Exception(e.getMessage());
        }
        finally
        {
            try
            {
                if (connection != null)
                {
                    connection.disconnect();
                }

                if (os != null)
                {
                    os.close();
                }
                if (is != null)
                {
                    is.close();
                }
                if (fos != null)
                {
                    fos.close();
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Bean for an application record holding its context name, description, owning Domain and
     * three user groups. It is registered under the name Application both here and in login(email,
     * password).
     */
    public static class Application {
        private String context;
        private String description;
        private Domain domain;
        private FFUserGroup writeUser;
        private FFUserGroup readUser;
        private FFUserGroup inviteUser;

        static {
            // A class literal does not initialize the class, so this registration runs only when
            // an instance is created or another static member is first used.
            FFObjectMapper.registerClassNameForClazz(Application.class.getName(), "Application");
        }

        public Application(){}

        public Application(String context, String description, Domain domain) {
            this.context = context;
            this.description = description;
            this.domain = domain;
        }

        public String getContext() {
            return context;
        }

        public void setContext(String context) {
            this.context = context;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public Domain getDomain() {
            return domain;
        }

        public void setDomain(Domain domain) {
            this.domain = domain;
        }

        public FFUserGroup getWriteUser() {
            return writeUser;
        }

        public void setWriteUser(FFUserGroup writeUser) {
            this.writeUser = writeUser;
        }

        public FFUserGroup getReadUser() {
            return readUser;
        }

        public void setReadUser(FFUserGroup readUser) {
            this.readUser = readUser;
        }

        public FFUserGroup getInviteUser() {
            return inviteUser;
        }

        public void setInviteUser(FFUserGroup inviteUser) {
            this.inviteUser = inviteUser;
        }

        @Override
        public String toString() {
            return "Application{\n" +
                    "context='" + context + '\'' +
                    ", description='" + description + '\'' +
                    ", domain=" + domain +
                    ", writeUser=" + writeUser +
                    ", readUser=" + readUser +
                    ", inviteUser=" + inviteUser +
                    "\n}";
        }
    }

    /**
     * Bean for a domain record holding its name, description and three user groups, registered
     * under the name Domain.
     */
    public static class Domain {
        private String domain;
        private String description;
        private FFUserGroup writeUser;
        private FFUserGroup readUser;
        private FFUserGroup inviteUser;

        static {
            FFObjectMapper.registerClassNameForClazz(Domain.class.getName(), "Domain");
        }

        public Domain(){}

        public Domain(String domain, String description) {
            this.domain = domain;
            this.description = description;
        }

        public String getDomain() {
            return domain;
        }

        public void setDomain(String domain) {
            this.domain = domain;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public FFUserGroup getWriteUser() {
            return writeUser;
        }

        public void setWriteUser(FFUserGroup writeUser) {
            this.writeUser = writeUser;
        }

        public FFUserGroup getReadUser() {
            return readUser;
        }

        public void setReadUser(FFUserGroup readUser) {
            this.readUser = readUser;
        }

        public FFUserGroup getInviteUser() {
            return inviteUser;
        }

        public void setInviteUser(FFUserGroup inviteUser) {
            this.inviteUser = inviteUser;
        }

        @Override
        public String toString() {
            return "Domain{\n" +
                    "domain='" + domain + '\'' +
                    ", description='" + description + '\'' +
                    ", writeUser=" + writeUser +
                    ", readUser=" + readUser +
                    ", inviteUser=" + inviteUser +
                    "\n}";
        }
    }

    /**
     * Request bean serialized by getPEM. Jackson takes the property names from the getters rather
     * than from the m_-prefixed fields, and getPEM sets every field from local facts or the
     * prompted credentials.
     */
    public static class PEM
    {
        private String m_guid = null;
        private String m_username = null;
        private String m_password = null;
        private String m_ipAddress = null;
        private String m_installDirectory = null;
        private String m_homeDirectory = null;
        private String m_user = null;
        private List<String> m_macAddressList = null;
        private String m_osName = null;
        private String m_osArch = null;
        private String m_javaVersion = null;
        private String m_javaVendor = null;

        public String getGuid()
        {
            return m_guid;
        }

        public String getUsername()
        {
            return m_username;
        }

        public String getPassword()
        {
            return m_password;
        }

        public String getIpAddress()
        {
            return m_ipAddress;
        }

        public String getInstallDirectory()
        {
            return m_installDirectory;
        }

        public String getHomeDirectory()
        {
            return m_homeDirectory;
        }

        public String getUser()
        {
            return m_user;
        }

        public String getOsName()
        {
            return m_osName;
        }

        public String getOsArch()
        {
            return m_osArch;
        }

        public String getJavaVersion()
        {
            return m_javaVersion;
        }

        public String getJavaVendor()
        {
            return m_javaVendor;
        }

        public List<String> getMacAddresses()
        {
            return m_macAddressList;
        }

        public void setGuid(String param)
        {
            this.m_guid = param;
        }

        public void setUsername(String param)
        {
            this.m_username = param;
        }

        public void setPassword(String param)
        {
            this.m_password = param;
        }

        public void setIpAddress(String param)
        {
            this.m_ipAddress = param;
        }

        public void setInstallDirectory(String param)
        {
            this.m_installDirectory = param;
        }

        public void setHomeDirectory(String param)
        {
            this.m_homeDirectory = param;
        }

        public void setUser(String param)
        {
            this.m_user = param;
        }

        public void setOsName(String param)
        {
            this.m_osName = param;
        }

        public void setOsArch(String param)
        {
            this.m_osArch = param;
        }

        public void setJavaVersion(String param)
        {
            this.m_javaVersion = param;
        }

        public void setJavaVendor(String param)
        {
            this.m_javaVendor = param;
        }

        public void setMacAddresses(List<String> param)
        {
            this.m_macAddressList = param;
        }

        @Override
        public String toString() {
            return "PEM{" +
                    "m_guid='" + m_guid + '\'' +
                    ", m_username='" + m_username + '\'' +
                    ", m_password='" + m_password + '\'' +
                    ", m_ipAddress='" + m_ipAddress + '\'' +
                    ", m_installDirectory='" + m_installDirectory + '\'' +
                    ", m_homeDirectory='" + m_homeDirectory + '\'' +
                    ", m_user='" + m_user + '\'' +
                    ", m_macAddressList=" + m_macAddressList +
                    ", m_osName='" + m_osName + '\'' +
                    ", m_osArch='" + m_osArch + '\'' +
                    ", m_javaVersion='" + m_javaVersion + '\'' +
                    ", m_javaVendor='" + m_javaVendor + '\'' +
                    '}';
        }
    }
}
