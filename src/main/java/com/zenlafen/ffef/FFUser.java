package com.zenlafen.ffef;

/**
 * The user that a ZenlaFen login opened a session for.
 */
public class FFUser
{
    private String guid;

    public String getGuid()
    {
        return guid;
    }
}
