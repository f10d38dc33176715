/*
 * A uri node carries one URI string, read through its getter.
 */
package com.zenlafen.apps.common.monitor.model;

public class UriNode
{
    private String uri;

    public String getUri()
    {
        return uri;
    }
}
