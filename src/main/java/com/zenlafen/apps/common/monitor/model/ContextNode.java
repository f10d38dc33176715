/*
 * A context node carries only a name, read through its getter.
 */
package com.zenlafen.apps.common.monitor.model;

public class ContextNode
{
    private String name;

    public String getName()
    {
        return name;
    }
}
