package com.zenlafen.core.common.literals;

/**
 * Marker for classes that share the platform's literals; ffef's Main implements it and uses none of its members.
 */
public interface Literals
{
}
