/*
 * Extends LinkedHashMap, so iteration follows insertion order; the two extra fields are set only
 * through their setters and play no part in get, put or iteration.
 */
package app.absence;

import java.util.LinkedHashMap;

/**
 * Id to name map for pickers and the type-ahead, in insertion order, with the name of the
 * default entry and the key last picked.
 */
public class NamedIdMap<K, V> extends LinkedHashMap<K, V>
{
    private String defaultName;
    private K selectedKey;

    public void setDefaultName(String name)
        {
        this.defaultName = name;
        }

    public void select(K key)
        {
        this.selectedKey = key;
        }
}
