/*
 * STAND-IN, not the real service: a small in-memory replacement for the ZenlaFen cloud that ffef talks to, for
 * machines that have none. It stands in for the console (login, releases), the deployer (pem2, deploy,
 * createDatabase, fetchDatabase), the monitor (instance status, log download) and the backend of each app deployed
 * to it (login, ff/metadata), all on one port of 127.0.0.1, plain HTTP.
 *
 *   java -cp 'target/lib/*' stubs/ZenlaFenCloudStub.java PORT [--releases DIR] EMAIL:PASSWORD...
 *
 * PORT 0 takes a free port; the first line printed names the port taken. DIR holds one folder a release, named by
 * the release, with release.properties (date=yyyy-MM-dd, description=..., and transfer=chunked to send its zip
 * with no Content-Length, as some file servers do) and a ZenlaFen_Runtime folder.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.codehaus.jackson.map.ObjectMapper;
import org.w3c.dom.Element;

public class ZenlaFenCloudStub
{
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String SESSION_COOKIE = "FFSESSION";
    private static final String RUNTIME_ARTIFACT = "FF_RUNTIME";
    private static final Pattern ARTIFACT_FILTER = Pattern.compile("/console/Release/([^/]+)/artifacts/\\(artifactName eq '(.*)'\\)");

    private final Map<String, String> m_passwords = new HashMap<>();
    private final Map<String, String> m_guids = new HashMap<>();
    private final Map<String, String> m_sessions = new HashMap<>();
    private final Map<String, Pem> m_pems = new HashMap<>();
    private final Map<String, App> m_apps = new LinkedHashMap<>();
    private final Map<String, Release> m_releases = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception
    {
        ZenlaFenCloudStub stub = new ZenlaFenCloudStub();
        for (int i = 1; i < args.length; i++)
        {
            if (args[i].equals("--releases"))
                stub.loadReleases(new File(args[++i]));
            else
                stub.addAccount(args[i].substring(0, args[i].indexOf(':')), args[i].substring(args[i].indexOf(':') + 1));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("ZenlaFen cloud stand-in listening on port " + server.getAddress().getPort());
    }

    private void addAccount(String email, String password)
    {
        m_passwords.put(email, password);
        m_guids.put(email, UUID.randomUUID().toString());
    }

    private void loadReleases(File dir) throws IOException
    {
        File[] folders = dir.listFiles(File::isDirectory);
        for (File folder : folders)
        {
            Properties properties = new Properties();
            try (InputStream is = new FileInputStream(new File(folder, "release.properties")))
            {
                properties.load(is);
            }
            try
            {
                Date date = new SimpleDateFormat("yyyy-MM-dd").parse(properties.getProperty("date"));
                m_releases.put(folder.getName(), new Release(folder, date, properties.getProperty("description"),
                        "chunked".equals(properties.getProperty("transfer"))));
            }
            catch (java.text.ParseException e)
            {
                throw new IOException("Bad date in " + folder, e);
            }
        }
    }

    private void handle(HttpExchange ex)
    {
        try
        {
            route(ex, ex.getRequestURI().getPath());
        }
        catch (Refusal r)
        {
            send(ex, r.m_status, "text/plain", r.getMessage().getBytes());
        }
        catch (Exception e)
        {
            send(ex, 500, "text/plain", e.toString().getBytes());
        }
        finally
        {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path) throws Exception
    {
        String[] parts = path.split("/");
        Matcher artifactFilter = ARTIFACT_FILTER.matcher(path);
        if (path.equals("/deployer/pem2"))
            pem(ex);
        else if (path.equals("/deployer/deploy"))
            deploy(ex);
        else if (path.equals("/deployer/createDatabase"))
            createDatabase(ex);
        else if (path.equals("/deployer/fetchDatabase"))
            fetchDatabase(ex);
        else if (path.equals("/monitor/instance/status"))
            sendJson(ex, instanceStatus(ex));
        else if (path.startsWith("/monitor/log/download/") && parts.length == 9)
            sendJson(ex, Map.of("uri", "http://" + ex.getRequestHeaders().getFirst("Host") + "/monitor/log/file/" + appLog(parts[6], parts[7], parts[8])));
        else if (path.startsWith("/monitor/log/file/") && parts.length == 7)
            send(ex, 200, "text/plain", String.join("\n", findApp(parts[4], parts[5]).m_log).concat("\n").getBytes());
        else if (path.equals("/console/ff/ext/getNewerRelease"))
            sendJson(ex, newerReleases(query(ex, "currentVersion"), query(ex, "artifactName"), ex));
        else if (artifactFilter.matches())
            sendJson(ex, artifacts(artifactFilter.group(1), artifactFilter.group(2), ex));
        else if (path.startsWith("/console/Release/") && parts.length == 4)
            sendJson(ex, m_releases.containsKey(parts[3]) ? List.of(release(parts[3], ex)) : List.of());
        else if (path.startsWith("/releases/") && parts.length == 4 && m_releases.containsKey(parts[2]))
            sendRuntimeZip(ex, parts[2]);
        else if (parts.length == 4 && parts[2].equals("ff") && parts[3].equals("login"))
            login(ex, parts[1]);
        else if (parts.length == 4 && parts[2].equals("ff") && parts[3].equals("metadata"))
            metadata(ex, parts[1]);
        else
            throw new Refusal(404, "No such resource " + path);
    }

    // --- console and app backends: login, sessions, ff/metadata

    private void login(HttpExchange ex, String backend) throws Exception
    {
        if (!backend.equals("console") && !m_apps.containsKey(backend))
            throw new Refusal(404, "No app " + backend);
        Map<?, ?> credentials = MAPPER.readValue(ex.getRequestBody(), Map.class);
        String user = checkAccount((String)credentials.get("username"), (String)credentials.get("password"));
        String token = UUID.randomUUID().toString();
        m_sessions.put(token, user);
        ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/");
        sendJson(ex, wire("FFUser", "guid", m_guids.get(user), "userName", user));
    }

    private String checkAccount(String user, String password) throws Refusal
    {
        if (user == null || password == null || !password.equals(m_passwords.get(user)))
            throw new Refusal(401, "Invalid username or password");
        return user;
    }

    private void metadata(HttpExchange ex, String appName) throws Exception
    {
        App app = m_apps.get(appName);
        if (app == null)
            throw new Refusal(404, "No app " + appName);
        String cookies = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
        Matcher session = Pattern.compile(SESSION_COOKIE + "=([^;\\s]+)").matcher(cookies);
        if (!session.find() || !m_sessions.containsKey(session.group(1)))
            throw new Refusal(401, "Not logged in");
        byte[] ffdl = warEntry(app.m_war, "WEB-INF/classes/resources/application.ffdl");
        if (ffdl == null)
            throw new Refusal(404, "The app " + appName + " has no application.ffdl");
        send(ex, 200, "text/plain", ffdl);
    }

    // --- deployer: PEMs, deployments, databases

    private void pem(HttpExchange ex) throws Exception
    {
        Map<?, ?> request = MAPPER.readValue(ex.getRequestBody(), Map.class);
        String user;
        try
        {
            user = checkAccount((String)request.get("username"), (String)request.get("password"));
        }
        catch (Refusal r)
        {
            throw new Refusal(401, "PEM refused: invalid username or password for [" + request.get("username") + "]");
        }
        byte[] key = new byte[48];
        new SecureRandom().nextBytes(key);
        String pem = "-----BEGIN ZENLAFEN DEPLOYER KEY-----\n" + Base64.getEncoder().encodeToString(key) + "\n-----END ZENLAFEN DEPLOYER KEY-----\n";
        m_pems.put(pem, new Pem(user, new HashSet<Object>((List<?>)request.get("macAddresses"))));
        send(ex, 200, "application/octet-stream", pem.getBytes());
    }

    /**
     * Reads a deployer body (short length, the MAC list as JSON, short length, the PEM, then the payload), checks
     * that this cloud issued the PEM to those MACs, and answers the payload with the PEM's user.
     */
    private Signed readSigned(HttpExchange ex) throws Exception
    {
        DataInputStream dis = new DataInputStream(ex.getRequestBody());
        byte[] macs = new byte[dis.readShort()];
        dis.readFully(macs);
        byte[] pemBytes = new byte[dis.readShort()];
        dis.readFully(pemBytes);
        Pem pem = m_pems.get(new String(pemBytes));
        if (pem == null)
            throw new Refusal(403, "Unknown PEM: it was not issued by this cloud");
        if (!pem.m_macs.equals(new HashSet<Object>((List<?>)MAPPER.readValue(macs, List.class))))
            throw new Refusal(403, "The PEM was issued to another machine");
        return new Signed(pem.m_user, dis.readAllBytes());
    }

    private void deploy(HttpExchange ex) throws Exception
    {
        Signed signed = readSigned(ex);
        byte[] contextXml = warEntry(signed.m_payload, "context.xml");
        if (contextXml == null)
            throw new Refusal(400, "The war holds no context.xml");
        Element context = (Element)DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(contextXml)).getElementsByTagName("context").item(0);
        if (context == null)
            throw new Refusal(400, "The war's context.xml has no context element");
        App app = m_apps.computeIfAbsent(context.getAttribute("name"), name -> new App());
        app.m_domain = context.getAttribute("domain");
        app.m_war = signed.m_payload;
        app.log("deployed war of " + signed.m_payload.length + " bytes for " + signed.m_user);
        send(ex, 200, "text/plain", ("Deployed " + app.m_domain + "/" + context.getAttribute("name")).getBytes());
    }

    private void createDatabase(HttpExchange ex) throws Exception
    {
        Signed signed = readSigned(ex);
        Map<?, ?> request = MAPPER.readValue(signed.m_payload, Map.class);
        App app = findApp((String)request.get("domain"), (String)request.get("context"));
        String name = (String)request.get("databaseName");
        if (app.m_databases.containsKey(name))
            throw new Refusal(409, "Database [" + name + "] already exists for domain[" + app.m_domain + "] context[" + request.get("context") + "]");
        Map<Object, Object> database = new LinkedHashMap<>(request);
        database.put("createdBy", signed.m_user);
        app.m_databases.put(name, database);
        app.log("created database " + name + " env " + request.get("databaseEnv") + " access " + request.get("databaseAccess") + " for " + signed.m_user);
        sendJson(ex, database);
    }

    private void fetchDatabase(HttpExchange ex) throws Exception
    {
        Signed signed = readSigned(ex);
        Map<?, ?> request = MAPPER.readValue(signed.m_payload, Map.class);
        App app = findApp((String)request.get("domain"), (String)request.get("context"));
        Object database = app.m_databases.get(request.get("databaseName"));
        if (database == null)
            throw new Refusal(404, "No database [" + request.get("databaseName") + "] for domain[" + app.m_domain + "] context[" + request.get("context") + "]");
        app.log("fetched database " + request.get("databaseName") + " for " + signed.m_user);
        sendJson(ex, database);
    }

    private App findApp(String domain, String context) throws Refusal
    {
        App app = m_apps.get(context);
        if (app == null || !app.m_domain.equals(domain))
            throw new Refusal(404, "No app deployed as domain[" + domain + "] context[" + context + "]");
        return app;
    }

    // --- monitor: one instance with one engine that runs every deployed app

    private Map<String, Object> instanceStatus(HttpExchange ex)
    {
        Map<String, List<Object>> contexts = new LinkedHashMap<>();
        for (Map.Entry<String, App> app : m_apps.entrySet())
            contexts.computeIfAbsent(app.getValue().m_domain, d -> new ArrayList<>()).add(Map.of("name", app.getKey()));
        List<Object> domainNodes = new ArrayList<>();
        for (Map.Entry<String, List<Object>> domain : contexts.entrySet())
            domainNodes.add(Map.of("name", domain.getKey(), "contexts", domain.getValue()));
        Map<String, Object> engine = Map.of("name", "zenlafen-engine-1", "port", String.valueOf(ex.getLocalAddress().getPort()),
                "root", "/zenlafen/engine-1", "domainNodes", domainNodes);
        Map<String, Object> instance = Map.of("host", ex.getLocalAddress().getAddress().getHostAddress(),
                "rootNodes", List.of(Map.of("engineNodes", List.of(engine))));
        return Map.of("instanceNodes", List.of(instance));
    }

    private String appLog(String domain, String context, String target) throws Refusal
    {
        findApp(domain, context);
        if (!target.equals("default"))
            throw new Refusal(404, "No log target [" + target + "] for domain[" + domain + "] context[" + context + "]");
        return domain + "/" + context + "/" + target;
    }

    // --- console: releases and their runtime

    private List<Object> newerReleases(String currentVersion, String artifactName, HttpExchange ex)
    {
        Release current = m_releases.get(currentVersion);
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, Release> release : m_releases.entrySet())
        {
            if (RUNTIME_ARTIFACT.equals(artifactName) && (current == null || release.getValue().m_date.after(current.m_date)))
                names.add(release.getKey());
        }
        names.sort((a, b) -> m_releases.get(b).m_date.compareTo(m_releases.get(a).m_date));
        List<Object> releases = new ArrayList<>();
        for (String name : names)
            releases.add(release(name, ex));
        return releases;
    }

    private Map<String, Object> release(String name, HttpExchange ex)
    {
        Release release = m_releases.get(name);
        return wire("Release", "guid", name, "releaseName", name, "releaseDescription", release.m_description,
                "releaseDate", release.m_date.getTime(), "releaseUrl", baseUrl(ex) + "/console/Release/" + name);
    }

    private List<Object> artifacts(String name, String artifactName, HttpExchange ex)
    {
        if (!m_releases.containsKey(name) || !artifactName.equals(RUNTIME_ARTIFACT))
            return List.of();
        return List.of(wire("ReleaseArtifact", "guid", name + "-" + RUNTIME_ARTIFACT, "releaseName", name,
                "artifactName", RUNTIME_ARTIFACT, "artifactDescription", "ZenlaFen runtime " + name,
                "artifactUrl", baseUrl(ex) + "/releases/" + name + "/runtime.zip"));
    }

    /**
     * The release's ZenlaFen_Runtime folder, zipped under a folder named by the release.
     */
    private byte[] runtimeZip(String name) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(baos))
        {
            addToZip(zos, new File(m_releases.get(name).m_folder, "ZenlaFen_Runtime"), name + "/ZenlaFen_Runtime/");
        }
        return baos.toByteArray();
    }

    private void sendRuntimeZip(HttpExchange ex, String name) throws IOException
    {
        byte[] zip = runtimeZip(name);
        if (!m_releases.get(name).m_chunked)
        {
            send(ex, 200, "application/zip", zip);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/zip");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream os = ex.getResponseBody())
        {
            os.write(zip);
        }
    }

    private void addToZip(ZipOutputStream zos, File dir, String prefix) throws IOException
    {
        zos.putNextEntry(new ZipEntry(prefix));
        for (File child : dir.listFiles())
        {
            if (child.isDirectory())
            {
                addToZip(zos, child, prefix + child.getName() + "/");
                continue;
            }
            zos.putNextEntry(new ZipEntry(prefix + child.getName()));
            try (InputStream is = new FileInputStream(child))
            {
                is.transferTo(zos);
            }
        }
    }

    // --- the wire: ffef's JSON form (an object names its class in "clazz"), plain text, zip entries

    private static Map<String, Object> wire(String clazz, Object... fieldsAndValues)
    {
        Map<String, Object> object = new LinkedHashMap<>();
        object.put("clazz", clazz);
        for (int i = 0; i < fieldsAndValues.length; i += 2)
            object.put((String)fieldsAndValues[i], fieldsAndValues[i + 1]);
        return object;
    }

    private static void sendJson(HttpExchange ex, Object value) throws IOException
    {
        send(ex, 200, "application/json", MAPPER.writeValueAsBytes(value));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body)
    {
        try
        {
            ex.getResponseHeaders().set("Content-Type", contentType);
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        }
        catch (IOException e)
        {
            System.err.println("Failed to answer " + ex.getRequestURI() + ": " + e);
        }
    }

    private static String query(HttpExchange ex, String name)
    {
        String query = ex.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&"))
        {
            if (pair.startsWith(name + "="))
                return pair.substring(name.length() + 1);
        }
        return null;
    }

    private static String baseUrl(HttpExchange ex)
    {
        return "http://" + ex.getRequestHeaders().getFirst("Host");
    }

    /**
     * The first entry named name, or, when name has no folder, the first whose file name it is.
     */
    private static byte[] warEntry(byte[] war, String name) throws IOException
    {
        ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(war));
        for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry())
        {
            if (entry.getName().equals(name) || (!name.contains("/") && entry.getName().endsWith("/" + name)))
                return zis.readAllBytes();
        }
        return null;
    }

    private static class Refusal extends Exception
    {
        private final int m_status;

        Refusal(int status, String reason)
        {
            super(reason);
            m_status = status;
        }
    }

    private static class Pem
    {
        private final String m_user;
        private final Set<Object> m_macs;

        Pem(String user, Set<Object> macs)
        {
            m_user = user;
            m_macs = macs;
        }
    }

    private static class Signed
    {
        private final String m_user;
        private final byte[] m_payload;

        Signed(String user, byte[] payload)
        {
            m_user = user;
            m_payload = payload;
        }
    }

    private static class App
    {
        private String m_domain;
        private byte[] m_war;
        private final List<String> m_log = new ArrayList<>();
        private final Map<String, Object> m_databases = new LinkedHashMap<>();

        void log(String line)
        {
            m_log.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + line);
        }
    }

    private static class Release
    {
        private final File m_folder;
        private final Date m_date;
        private final String m_description;
        private final boolean m_chunked;

        Release(File folder, Date date, String description, boolean chunked)
        {
            m_folder = folder;
            m_date = date;
            m_description = description;
            m_chunked = chunked;
        }
    }
}
