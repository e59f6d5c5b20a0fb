// Stand-in for Unity Ads metadata (not served here): values set are committed into one static map a run can read back.
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MetaData {
    private static final Map<String, Object> committedValues = new HashMap<>();
    private final Map<String, Object> values = new HashMap<>();

    public MetaData(Context context) {
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public void commit() {
        committedValues.putAll(values);
    }

    // The live map: a test may clear it.
    public static Map<String, Object> getCommittedValues() {
        return committedValues;
    }
}
