/*
 * An engine node holds its name, its port and its root, with the port kept as a string rather than
 * a number, and the list of domain nodes it serves.
 */
package com.zenlafen.apps.common.monitor.model;

import java.util.List;

public class EngineNode
{
    private String name;
    private String port;
    private String root;
    private List<DomainNode> domainNodes;

    public String getName()
    {
        return name;
    }

    public String getPort()
    {
        return port;
    }

    public String getRoot()
    {
        return root;
    }

    public List<DomainNode> getDomainNodes()
    {
        return domainNodes;
    }
}
