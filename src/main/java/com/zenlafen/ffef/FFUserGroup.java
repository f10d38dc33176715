package com.zenlafen.ffef;

/**
 * A group of users that may write, read or invite on a Domain or Application; ffef only carries it.
 */
public class FFUserGroup
{
}
