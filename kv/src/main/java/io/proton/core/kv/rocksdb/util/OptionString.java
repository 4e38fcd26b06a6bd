package io.proton.core.kv.rocksdb.util;

import io.proton.shaded.com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * RocksDB option strings: {@code key=value;} pairs, where a value may be a nested
 * {@code {key=value;...}} group that keeps its braces and inner semicolons.
 */
public class OptionString {
    private OptionString() {
    }

    public static class Entry {
        public final String key;
        public final String value;

        private Entry(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public static class Parser {
        private Parser() {
        }

        /**
         * Keys and values are trimmed; the last pair may omit its semicolon. A pair without '=' or
         * with unbalanced braces throws IllegalArgumentException.
         */
        public static List<Entry> parse(String str) {
            List<Entry> entries = new ArrayList<>();
            int pos = 0;
            while (!str.substring(pos).trim().isEmpty()) {
                int eq = str.indexOf('=', pos);
                Preconditions.checkArgument(eq >= 0, "Missing '=' in option string at %s: %s", pos, str);
                int end = eq + 1;
                int depth = 0;
                for (; end < str.length() && (depth > 0 || str.charAt(end) != ';'); end++) {
                    if (str.charAt(end) == '{') {
                        depth++;
                    } else if (str.charAt(end) == '}') {
                        depth--;
                    }
                }
                Preconditions.checkArgument(depth == 0, "Unbalanced braces in option string: %s", str);
                entries.add(new Entry(str.substring(pos, eq).trim(), str.substring(eq + 1, end).trim()));
                pos = Math.min(end + 1, str.length());
            }
            return entries;
        }
    }
}
