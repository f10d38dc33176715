/*
 * Subclasses perform login, fetch and create over their own transport, and report the outcome back
 * through setLoggedInUser and setMetaDataForObj. getArrayFromExtension turns an extension name
 * into a path and passes it on to getArrayFromUri.
 */
package com.zenlafen.ffef.impl;

import com.zenlafen.ffef.FFException;
import com.zenlafen.ffef.FFMetaData;
import com.zenlafen.ffef.FFUser;
import com.zenlafen.ffef.ZenlaFen;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

/**
 * What a ZenlaFen client keeps whatever its transport: the logged-in user, what the backend said of each object,
 * and the hosts whose certificates are taken for any host name.
 */
public abstract class ZenlaFenBaseImpl implements ZenlaFen
{
    /**
     * Shared by every client in the JVM, and read and written only through the two synchronized
     * static methods, which hold the class lock.
     */
    private static final Set<String> s_trustedHosts = new HashSet<String>();

    private FFUser m_loggedInUser = null;
    /**
     * An identity map, so two equal objects keep separate metadata, and an object whose equals or
     * hashCode changes still finds its entry.
     */
    private final Map<Object, FFMetaData> m_metaData = new IdentityHashMap<Object, FFMetaData>();

    public static synchronized void addTrustedHost(String host)
    {
        // Only the first host installs the JVM-wide verifier; later hosts just join the set, which
        // that verifier reads on each check.
        if (s_trustedHosts.isEmpty())
        {
            HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            // A name in the set passes without any check; any other name falls back to the
            // verifier that was the default before this one.
            HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) ->
                    isTrustedHost(hostname) || defaultVerifier.verify(hostname, session));
        }
        s_trustedHosts.add(host);
    }

    private static synchronized boolean isTrustedHost(String host)
    {
        return s_trustedHosts.contains(host);
    }

    public <T> List<T> getArrayFromExtension(String extension) throws FFException
    {
        // For example, "apps" becomes /ff/ext/apps, while "/ff/other" is used unchanged.
        return getArrayFromUri(extension.startsWith("/") ? extension : "/ff/ext/" + extension);
    }

    public boolean isLoggedIn()
    {
        return m_loggedInUser != null;
    }

    public FFUser getLoggedInUser()
    {
        return m_loggedInUser;
    }

    protected void setLoggedInUser(FFUser user)
    {
        m_loggedInUser = user;
    }

    /**
     * Null for any object that was never passed to setMetaDataForObj.
     */
    public FFMetaData getMetaDataForObj(Object obj)
    {
        return m_metaData.get(obj);
    }

    protected void setMetaDataForObj(Object obj, FFMetaData metaData)
    {
        m_metaData.put(obj, metaData);
    }
}
