package com.zenlafen.ffef;

/**
 * What a ZenlaFen backend said of an object it holds: the address of that object.
 */
public class FFMetaData
{
    private final String m_ffUrl;

    public FFMetaData(String ffUrl)
    {
        m_ffUrl = ffUrl;
    }

    public String getFfUrl()
    {
        return m_ffUrl;
    }
}
