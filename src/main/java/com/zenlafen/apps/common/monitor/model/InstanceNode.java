/*
 * An instance node names its host and lists the root nodes running on it.
 */
package com.zenlafen.apps.common.monitor.model;

import java.util.List;

public class InstanceNode
{
    private String host;
    private List<RootNode> rootNodes;

    public String getHost()
    {
        return host;
    }

    public List<RootNode> getRootNodes()
    {
        return rootNodes;
    }
}
