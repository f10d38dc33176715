/*
 * A checked exception for the client's failures, carrying a message and, optionally, the
 * underlying cause.
 */
package com.zenlafen.ffef;

public class FFException extends Exception
{
    public FFException(String message)
    {
        super(message);
    }

    public FFException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
