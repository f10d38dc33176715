/*
 * A domain node holds its name and the list of context nodes under it.
 */
package com.zenlafen.apps.common.monitor.model;

import java.util.List;

public class DomainNode
{
    private String name;
    private List<ContextNode> contexts;

    public String getName()
    {
        return name;
    }

    public List<ContextNode> getContexts()
    {
        return contexts;
    }
}
