package io.proton.common.conf;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Configuration: raw string values by key name. Typed access goes through {@link ConfKey}, which
 * parses the value or gives its default when the key is not set. Safe for concurrent use.
 */
public class Conf {

    private final Map<String, String> props;

    public Conf() {
        this(Collections.emptyMap());
    }

    public Conf(Map<String, String> props) {
        this.props = new ConcurrentHashMap<>(props);
    }

    public <T> T get(ConfKey<T> key) {
        String raw = props.get(key.key());
        return raw == null ? key.defaultValue() : key.parse(raw);
    }

    /**
     * The primary key's value if it was set explicitly, else the fallback's value or default.
     */
    public <T> T getOr(ConfKey<T> primary, ConfKey<T> fallback) {
        return props.containsKey(primary.key()) ? get(primary) : get(fallback);
    }

    public <T> Conf set(ConfKey<T> key, T value) {
        return set(key.key(), key.toString(value));
    }

    /**
     * The raw value, or null if the key is not set.
     */
    public String get(String name) {
        return props.get(name);
    }

    public Conf set(String name, String value) {
        props.put(name, value);
        return this;
    }

    public Conf copy() {
        return new Conf(props);
    }

    /**
     * A read-only view of the keys that are set.
     */
    public Map<String, String> unmodifiableMap() {
        return Collections.unmodifiableMap(props);
    }
}
