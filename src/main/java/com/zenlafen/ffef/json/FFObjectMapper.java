package com.zenlafen.ffef.json;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

/**
 * The JSON form that a ZenlaFen backend and its clients share. A body is JSON; an object is a JSON object whose
 * field "clazz" is its class's wire name and, in a reply, whose field "ffUrl" is its address; a list is a JSON array;
 * plain values stay plain.
 */
public class FFObjectMapper
{
    public static final String FIELD_CLASS = "clazz";
    public static final String FIELD_FF_URL = "ffUrl";

    private static final Map<String, String> s_wireNames = new HashMap<String, String>();
    private static final Map<String, String> s_javaClassNames = new HashMap<String, String>();
    private static final ObjectMapper s_mapper = new ObjectMapper()
            .configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static synchronized void registerClassNameForClazz(String javaClassName, String wireName)
    {
        s_wireNames.put(javaClassName, wireName);
        s_javaClassNames.put(wireName, javaClassName);
    }

    public static synchronized JsonNode toWire(Object obj)
    {
        JsonNode node = s_mapper.valueToTree(obj);
        String wireName = s_wireNames.get(obj.getClass().getName());
        if (wireName != null && node.isObject())
            ((ObjectNode)node).put(FIELD_CLASS, wireName);
        return node;
    }

    /**
     * An object of the class registered for its wire name, or the plain value.
     */
    public static synchronized Object fromWire(JsonNode node) throws IOException
    {
        String javaClassName = node.isObject() ? s_javaClassNames.get(node.path(FIELD_CLASS).getTextValue()) : null;
        try
        {
            Class<?> clazz = javaClassName == null ? Object.class : Class.forName(javaClassName);
            return s_mapper.readValue(node, clazz);
        }
        catch (ClassNotFoundException e)
        {
            throw new IOException("No class " + javaClassName, e);
        }
    }

    public static List<Object> fromWireArray(JsonNode node) throws IOException
    {
        List<Object> list = new ArrayList<Object>();
        for (JsonNode element : node)
            list.add(fromWire(element));
        return list;
    }

    public static <T> T read(JsonNode node, Class<T> clazz) throws IOException
    {
        return s_mapper.readValue(node, clazz);
    }

    public static void readInto(JsonNode node, Object obj) throws IOException
    {
        s_mapper.updatingReader(obj).readValue(node);
    }

    public static JsonNode parse(InputStream is) throws IOException
    {
        return s_mapper.readTree(is);
    }

    public static byte[] write(JsonNode node) throws IOException
    {
        return s_mapper.writeValueAsBytes(node);
    }
}
