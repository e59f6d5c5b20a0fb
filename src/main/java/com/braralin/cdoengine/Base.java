/*
 * Converts Java lists and maps, recursively, into native array and dictionary handles built by the
 * cdoengine library, and frees those handles again. toArray and toDictionary each allocate a
 * native container, then pass every element to a type-specific native adder, recursing into nested
 * List and Map values so a whole tree becomes native handles. The value types handled cover every
 * type JsonConverter.read returns. A returned handle is released with freeArray or freeDictionary.
 */
package com.braralin.cdoengine;

import java.util.List;
import java.util.Map;

public class Base {
    /**
     * Null and false both become 0 and true becomes 1, and a Double is narrowed to float, so 0.1
     * arrives as the nearest float. Elements of any other type, such as Float or Short, are
     * skipped without a trace.
     */
    public static long toArray(List list) {
        long array = ArrayAlloc();
        for (Object obj : list) {
            if (obj == null) {
                ArrayAddLast(array, 0);
            } else if (obj instanceof Boolean) {
                ArrayAddLast(array, ((Boolean)obj)? 1:0);
            } else if (obj instanceof Integer) {
                ArrayAddLast(array, (Integer)obj);
            } else if (obj instanceof Long) {
                ArrayAddLast(array, (Long)obj);
            } else if (obj instanceof Double) {
                ArrayAddLast(array, ((Double)obj).floatValue());
            } else if (obj instanceof String) {
                ArrayAddLast(array, (String)obj);
            } else if (obj instanceof List) {
                ArrayAddArrayLast(array, toArray((List)obj));
            } else if (obj instanceof Map) {
                ArrayAddDictionaryLast(array, toDictionary((Map)obj));
            }
        }
        return array;
    }

    public static void freeArray(long array) {
        ArrayFree(array);
    }

    public static long toDictionary(Map map) {
        long dictionary = DictionaryAlloc();
        // Every key must be a String, or the casts below throw ClassCastException. Values are
        // mapped by the same rules as in toArray.
        for (Object k : map.keySet()) {
            Object v = map.get(k);
            if (v == null) {
                DictionarySet(dictionary, (String)k, 0);
            } else if (v instanceof Boolean) {
                DictionarySet(dictionary, (String)k, ((Boolean)v)? 1:0);
            } else if (v instanceof Integer) {
                DictionarySet(dictionary, (String)k, (Integer)v);
            } else if (v instanceof Long) {
                DictionarySet(dictionary, (String)k, (Long)v);
            } else if (v instanceof Double) {
                DictionarySet(dictionary, (String)k, ((Double)v).floatValue());
            } else if (v instanceof String) {
                DictionarySet(dictionary, (String)k, (String)v);
            } else if (v instanceof List) {
                DictionarySetArray(dictionary, (String)k, toArray((List)v));
            } else if (v instanceof Map) {
                DictionarySetDictionary(dictionary, (String)k, toDictionary((Map)v));
            }
        }
        return dictionary;
    }

    public static void freeDictionary(long dictionary) {
        DictionaryFree(dictionary);
    }


    static {
        // Loads the libraries when the class initializes, so the native declarations below can
        // bind; openal is loaded before cdoengine.
        System.loadLibrary("openal");
        System.loadLibrary("cdoengine");
    }

    static native long ArrayAlloc();

    static native void ArrayFree(long array);

    static native void ArrayAddArrayLast(long array, long value);

    static native void ArrayAddDictionaryLast(long array, long value);

    static native void ArrayAddLast(long array, long value);

    static native void ArrayAddLast(long array, float value);

    static native void ArrayAddLast(long array, String value);

    static native long DictionaryAlloc();

    static native void DictionaryFree(long dictionary);

    static native void DictionarySet(long array, String key, long value);

    static native void DictionarySet(long array, String key, float value);

    static native void DictionarySet(long array, String key, String value);

    static native void DictionarySetArray(long array, String key, long value);

    static native void DictionarySetDictionary(long array, String key, long value);
}
