/*
 * Each public call builds a JSON request, sends it through send, and turns the reply back into
 * Java objects with FFObjectMapper. An IOException is rewrapped as an FFException with the same
 * message. send itself throws an FFException for any status other than 200, carrying the server's
 * error body. createObjAtUri records the reply's ffUrl against the object, and refreshObj needs
 * that record to know where to fetch the object again.
 */
package com.zenlafen.ffef.impl;

import com.zenlafen.ffef.FFException;
import com.zenlafen.ffef.FFMetaData;
import com.zenlafen.ffef.FFUser;
import com.zenlafen.ffef.json.FFObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

/**
 * A client of one ZenlaFen backend over HTTP, in FFObjectMapper's JSON form. A login goes to secureBaseUri, the rest
 * to baseUri. The session is a cookie kept JVM-wide, so that plain connections to the same host share it.
 */
public class ZenlaFenHttpImpl extends ZenlaFenBaseImpl
{
    private static final String LOGIN_URI = "/ff/login";

    private final URI m_baseUri;
    private final URI m_secureBaseUri;
    private final String m_appKey;
    private final boolean m_debug;

    /**
     * appKey, when not null, is sent with each request; debug prints each request to standard error.
     */
    public ZenlaFenHttpImpl(URI baseUri, URI secureBaseUri, String appKey, boolean debug)
    {
        m_baseUri = baseUri;
        m_secureBaseUri = secureBaseUri;
        m_appKey = appKey;
        m_debug = debug;
        // Locking on the class object stops two clients built at the same moment from both
        // installing a manager; a default handler set earlier is kept.
        synchronized (CookieHandler.class)
        {
            if (CookieHandler.getDefault() == null)
                CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        }
    }

    public void login(String userName, String password) throws FFException
    {
        // The credentials go as a JSON object with username and password fields, and the reply is
        // read as an FFUser.
        ObjectNode credentials = JsonNodeFactory.instance.objectNode();
        credentials.put("username", userName);
        credentials.put("password", password);
        try
        {
            // The user is set only when send and read both succeed, so a failed login leaves any
            // earlier user in place.
            setLoggedInUser(FFObjectMapper.read(send("POST", m_secureBaseUri, LOGIN_URI, credentials), FFUser.class));
        }
        catch (IOException e)
        {
            throw new FFException(e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getArrayFromUri(String uri) throws FFException
    {
        try
        {
            // Each element is decoded by its own clazz field, so one list may mix classes; the
            // cast is unchecked, so a wrong T only shows when an element is used.
            return (List<T>)FFObjectMapper.fromWireArray(send("GET", m_baseUri, uri, null));
        }
        catch (IOException e)
        {
            throw new FFException(e.getMessage(), e);
        }
    }

    public <T> T createObjAtUri(T obj, String uri) throws FFException
    {
        try
        {
            // The object is posted in wire form; apart from ffUrl, the reply's fields are not read
            // back into obj.
            JsonNode reply = send("POST", m_baseUri, uri, FFObjectMapper.toWire(obj));
            // path returns a missing node rather than null, so a reply without ffUrl stores
            // metadata with a null URL instead of throwing.
            setMetaDataForObj(obj, new FFMetaData(reply.path(FFObjectMapper.FIELD_FF_URL).getTextValue()));
            return obj;
        }
        catch (IOException e)
        {
            throw new FFException(e.getMessage(), e);
        }
    }

    public void refreshObj(Object obj) throws FFException
    {
        FFMetaData metaData = getMetaDataForObj(obj);
        // Only objects created through this client have an address to fetch them from.
        if (metaData == null)
            throw new FFException("Not held by the backend: " + obj);
        try
        {
            // The reply overwrites obj's fields in place rather than producing a new object.
            FFObjectMapper.readInto(send("GET", m_baseUri, metaData.getFfUrl(), null), obj);
        }
        catch (IOException e)
        {
            throw new FFException(e.getMessage(), e);
        }
    }

    private JsonNode send(String method, URI base, String uri, JsonNode body) throws FFException, IOException
    {
        // toUrl joins base and uri; this is where a malformed path fails, as an IOException.
        HttpURLConnection connection = (HttpURLConnection)toUrl(base, uri).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        // The app-key header is left out when no key was given.
        if (m_appKey != null)
            connection.setRequestProperty("X-FF-AppKey", m_appKey);
        if (m_debug)
            System.err.println(method + " " + connection.getURL());
        // A body turns on output and marks the request as JSON; the GET calls pass null and send
        // no body.
        if (body != null)
        {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream os = connection.getOutputStream();
            os.write(FFObjectMapper.write(body));
            os.close();
        }
        // getResponseCode sends the request and waits for the reply.
        int status = connection.getResponseCode();
        // Any status other than 200 is a failure, including other 2xx codes such as 201.
        if (status != HttpURLConnection.HTTP_OK)
            throw new FFException(readError(connection.getErrorStream(), status));
        InputStream is = connection.getInputStream();
        try
        {
            return FFObjectMapper.parse(is);
        }
        finally
        {
            is.close();
        }
    }

    private String readError(InputStream es, int status) throws IOException
    {
        // getErrorStream can return null, for example when the server sent no error body, so a
        // message naming the status is built instead.
        if (es == null)
            return "Request failed with status " + status;
        try
        {
            // The error body is decoded with the platform's default charset.
            return new String(es.readAllBytes());
        }
        finally
        {
            es.close();
        }
    }

    /**
     * base + uri, with what the uri holds that a URL may not (spaces, for one) encoded.
     */
    private URL toUrl(URI base, String uri) throws IOException
    {
        // The uri is split at its first question mark: "/ff/x y?a=1" gives the path "/ff/x y" and
        // the query "a=1".
        int queryStart = uri.indexOf('?');
        String path = queryStart < 0 ? uri : uri.substring(0, queryStart);
        String query = queryStart < 0 ? null : uri.substring(queryStart + 1);
        try
        {
            // base's path is prefixed by plain concatenation, so /api with /ff/login gives
            // /api/ff/login; base's own query and fragment are dropped, and the multi-argument
            // constructor quotes the space.
            return new URI(base.getScheme(), base.getAuthority(), base.getPath() + path, query, null).toURL();
        }
        catch (URISyntaxException e)
        {
            // Rewrapped, so callers only need to handle IOException.
            throw new IOException(e.getMessage(), e);
        }
    }
}
