/*
 * Immutable typed key that carries a name, a default value, a parser and a printer. The static
 * factories pick the conversion for each value type. Conf looks up the name, returns the default
 * when the key is unset, and otherwise calls parse on the raw string. format derives a new key
 * with a templated name.
 */
package io.proton.common.conf;

import io.proton.shaded.com.google.common.base.Splitter;

import java.util.List;
import java.util.function.Function;

/**
 * A typed configuration key: its name, its default value and the conversion between the raw
 * string kept in {@link Conf} and the value.
 */
public final class ConfKey<T> {

    private final String key;
    private final T defaultValue;
    private final Function<String, T> parser;
    private final Function<T, String> printer;

    private ConfKey(String key, T defaultValue, Function<String, T> parser, Function<T, String> printer) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.parser = parser;
        this.printer = printer;
    }

    public static ConfKey<Integer> intKey(String key, int defaultValue) {
        // The numeric and boolean parsers trim first, so " 42 " reads as 42; a non-numeric value
        // throws NumberFormatException from parse, not when the key is built.
        return new ConfKey<>(key, defaultValue, s -> Integer.parseInt(s.trim()), String::valueOf);
    }

    public static ConfKey<Long> longKey(String key, long defaultValue) {
        return new ConfKey<>(key, defaultValue, s -> Long.parseLong(s.trim()), String::valueOf);
    }

    public static ConfKey<Double> doubleKey(String key, double defaultValue) {
        return new ConfKey<>(key, defaultValue, s -> Double.parseDouble(s.trim()), String::valueOf);
    }

    public static ConfKey<Boolean> boolKey(String key, boolean defaultValue) {
        // Boolean.parseBoolean gives false for anything but "true" in any case, so a misspelt
        // value reads as false instead of failing.
        return new ConfKey<>(key, defaultValue, s -> Boolean.parseBoolean(s.trim()), String::valueOf);
    }

    public static ConfKey<String> stringKey(String key, String defaultValue) {
        // String values are stored and returned untrimmed.
        return new ConfKey<>(key, defaultValue, Function.identity(), Function.identity());
    }

    /**
     * Comma separated, each item trimmed; an empty string is an empty list.
     */
    public static ConfKey<List<String>> listKey(String key, String... defaultValue) {
        // With no default arguments the default is an empty list. Example: " a, ,b" parses to [a,
        // b] and prints back as "a,b".
        return new ConfKey<>(key, List.of(defaultValue),
            s -> Splitter.on(',').trimResults().omitEmptyStrings().splitToList(s),
            v -> String.join(",", v));
    }

    public String key() {
        return key;
    }

    public T defaultValue() {
        return defaultValue;
    }

    public T parse(String raw) {
        return parser.apply(raw);
    }

    public String toString(T value) {
        return printer.apply(value);
    }

    /**
     * A templated key: same type and default, named {@code String.format(key(), args)}.
     */
    public ConfKey<T> format(Object... args) {
        // The new key shares this key's default, parser and printer.
        return new ConfKey<>(String.format(key, args), defaultValue, parser, printer);
    }

    @Override
    public String toString() {
        return key;
    }
}
