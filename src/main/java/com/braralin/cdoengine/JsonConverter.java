/*
 * Parses UTF-8 JSON into plain Java values and writes such values back as JSON text, using
 * Android's streaming JsonReader and JsonWriter. read recurses over the token stream and builds
 * ArrayList, HashMap, Boolean, Long, Double or String values, with JSON null becoming Java null.
 * writeObject, writeCollection and writeMap recurse the other way. Both entry points print an
 * IOException and swallow it, so a failure shows up only as a null result or an empty string.
 */
package com.braralin.cdoengine;

import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsonConverter {
    /**
     * Returns null both for malformed input and for a document whose top-level value is JSON null.
     */
    static public Object toJsonObject(byte[] buf) {
        Object object = null;

        try {
            InputStream in = new ByteArrayInputStream(buf);
            JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
            object = read(reader);
            reader.close();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return object;
    }

    static public Object toJsonObject(String s) {
        Object object = null;

        try {
            // The String is first turned into UTF-8 bytes, so both overloads parse through the
            // same path.
            object = toJsonObject(s.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return object;
    }

    static public Object read(JsonReader reader) throws IOException {
        Object object = null;

        // Each call consumes exactly one complete value, so the array and object loops call read
        // once per element.
        switch (reader.peek()) {
            case BEGIN_ARRAY: {
                List<Object> array = new ArrayList<Object>();
                reader.beginArray();
                while (reader.hasNext()) {
                    array.add(read(reader));
                }
                reader.endArray();
                object = array;
            }
            break;
            case BEGIN_OBJECT: {
                Map<String, Object> map = new HashMap<String, Object>();
                reader.beginObject();
                while (reader.hasNext()) {
                    // Keys go into a HashMap, so their order is lost and a repeated key keeps only
                    // its last value.
                    map.put(reader.nextName(), read(reader));
                }
                reader.endObject();
                object = map;
            } break;
            case BOOLEAN: {
                object = reader.nextBoolean();
            } break;
            case NULL: {
                reader.nextNull();
            } break;
            case NUMBER: {
                // Numbers are read as text and tried as Long first. "42" gives Long 42, while
                // "4.5" or "1e3" fail that parse, print a stack trace and become Double 4.5 or
                // 1000.0. If the double parse also fails, the value is Integer 0.
                String s = reader.nextString();
                try
                {
                    object = Long.parseLong(s);
                } catch( NumberFormatException e1 ) {
                    e1.printStackTrace();
                    try
                    {
                        object = Double.parseDouble(s);
                    } catch(NumberFormatException e2) {
                        e2.printStackTrace();
                        object = 0;
                    }
                }
            } break;
            case STRING: {
                object = reader.nextString();
            }
            break;
        }

        return object;
    }

    /**
     * Returns an empty string if writing fails; a null object yields the text null.
     */
    static public String toJsonString(Object object) {
        String text = "";
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "utf-8"));
            writeObject(writer, object);
            writer.flush();
            writer.close();

            text = out.toString("utf-8");
            out.close();
        }catch (IOException e) {
            e.printStackTrace();
        }

        return text;
    }

    static public void writeObject(JsonWriter writer, Object object) throws IOException {
        // Collections become arrays and maps become objects. Any other non-null object that is not
        // a Number or Boolean is written as a JSON string of its toString.
        if(object instanceof Collection) {
            writeCollection(writer, (Collection)object);
        }
        else if(object instanceof Map) {
            writeMap(writer, (Map)object);
        }
        else if(object instanceof Number) {
            writer.value((Number)object);
        }
        else if(object instanceof Boolean) {
            writer.value(((Boolean)object).booleanValue());
        }
        else if(object != null) {
            writer.value(object.toString());
        }
        else {
            writer.nullValue();
        }
    }

    static public void writeCollection(JsonWriter writer, Collection collection) throws IOException {
        writer.beginArray();
        for(Object object : collection) {
            writeObject(writer, object);
        }
        writer.endArray();
    }

    static public void writeMap(JsonWriter writer, Map<String, Object> map) throws IOException {
        writer.beginObject();
        for(String key : map.keySet()) {
            Object object  = map.get(key);
            // name returns the writer itself, so the value is written right after its key.
            writeObject(writer.name(key), object);
        }
        writer.endObject();
    }
}
