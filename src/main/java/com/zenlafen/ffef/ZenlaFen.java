package com.zenlafen.ffef;

import java.util.List;

/**
 * A client of one ZenlaFen backend. Paths are relative to the backend's base URI.
 */
public interface ZenlaFen
{
    /** An extension's reply; a name without a leading slash is under /ff/ext/. */
    <T> List<T> getArrayFromExtension(String extension) throws FFException;

    <T> List<T> getArrayFromUri(String uri) throws FFException;

    void login(String userName, String password) throws FFException;

    boolean isLoggedIn();

    FFUser getLoggedInUser();

    <T> T createObjAtUri(T obj, String uri) throws FFException;

    void refreshObj(Object obj) throws FFException;

    FFMetaData getMetaDataForObj(Object obj);
}
