/*
 * Wraps a loose key/value document in an insertion-ordered map with string keys, and reads and
 * writes a few known keys through typed accessors. newInstance copies every entry of the given
 * map, and mapRepresentation returns a fresh copy, so callers never hold the internal map.
 */
package com.prirero.android.models;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The activated person's document ("_id" = the person id; "first_name", "last_name", ...), with
 * the keys of the activation added; scripts and templates see it as "actpax".
 */
public class ActivatedPerson implements Serializable {

    private final LinkedHashMap<String, Object> properties = new LinkedHashMap<>();

    public static ActivatedPerson newInstance(Map<?, ?> document) {
        ActivatedPerson person = new ActivatedPerson();
        if (document != null) {
            for (Map.Entry<?, ?> entry : document.entrySet()) {
                // Keys become strings through String.valueOf, so a null key is stored as "null",
                // and two keys with the same string form collapse into one entry holding the later
                // value.
                person.properties.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        return person;
    }

    public Map<String, Object> mapRepresentation() {
        return new LinkedHashMap<>(properties);
    }

    public String getId() {
        Object id = properties.get("_id");
        return id != null ? id.toString() : null;
    }

    public void setId(String id) {
        properties.put("_id", id);
    }

    public String getFullName() {
        Object first = properties.get("first_name");
        Object last = properties.get("last_name");
        StringBuilder name = new StringBuilder();
        if (first != null) name.append(first);
        // The space is added only when a first name came before; for example "Ana" and "Ruiz" give
        // "Ana Ruiz", only "Ruiz" gives "Ruiz", and neither gives "".
        if (last != null) name.append(name.length() > 0 ? " " : "").append(last);
        return name.toString();
    }

    public String getServerAuthKey() {
        return (String) properties.get("auth_key");
    }

    public void setServerAuthKey(String serverAuthKey) {
        properties.put("auth_key", serverAuthKey);
    }

    public String getPrivateKey() {
        return (String) properties.get("private_key");
    }

    public void setPrivateKey(String privateKey) {
        properties.put("private_key", privateKey);
    }
}
