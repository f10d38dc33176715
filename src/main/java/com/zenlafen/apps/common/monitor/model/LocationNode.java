package com.zenlafen.apps.common.monitor.model;

/**
 * Where a domain's context runs: an engine's port on a host, and that engine's root.
 */
public class LocationNode
{
    private final String port;
    private final String host;
    private final String root;
    private final String domain;
    private final String context;

    public LocationNode(String port, String host, String root, String domain, String context)
    {
        this.port = port;
        this.host = host;
        this.root = root;
        this.domain = domain;
        this.context = context;
    }

    public String getHost()
    {
        return host;
    }

    public String getPort()
    {
        return port;
    }
}
