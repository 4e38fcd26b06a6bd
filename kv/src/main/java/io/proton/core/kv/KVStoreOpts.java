/*
 * Holds settings for creating a KVStore: the implementation class name used by KVStoreFactory,
 * column family names, the RocksDB data directory, the options string, and per-column-family
 * option strings. Instances come only from Builder, which starts from defaults and requires
 * implClass at build time.
 */
package io.proton.core.kv;

import io.proton.common.util.PathUtils;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.collect.Lists;
import io.proton.shaded.com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class KVStoreOpts {
    private final String implClass;
    private final List<String> columnFamilies;
    private final String rocksDBDataDir;
    private final String rocksDBOptions;
    private final Map<String, String> rocksDBCfOptions;

    private KVStoreOpts(String implClass,
                        List<String> columnFamilies,
                        String rocksDBDataDir,
                        String rocksDBOptions,
                        Map<String, String> rocksDBCfOptions) {
        this.implClass = implClass;
        this.columnFamilies = columnFamilies;
        this.rocksDBDataDir = rocksDBDataDir;
        this.rocksDBOptions = rocksDBOptions;
        this.rocksDBCfOptions = rocksDBCfOptions;
    }

    public String implClass() {
        return implClass;
    }

    public List<String> columnFamilies() {
        return columnFamilies;
    }

    public String rocksDBDataDir() {
        return rocksDBDataDir;
    }

    public String rocksDBOptions() {
        return rocksDBOptions;
    }

    /**
     * Returns null for a column family that has no options added through addRocksDBCfOptions.
     */
    public String rocksDBCfOptions(String cf) {
        return rocksDBCfOptions.get(cf);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String implClass;
        private final List<String> columnFamilies = Lists.newArrayList();
        /**
         * The default directory comes from PathUtils.defaultDir; rocksDBDataDir replaces it.
         */
        private String rocksDBDataDir = PathUtils.defaultDir("KVStore-RocksDB");
        /**
         * Semicolon-separated key=value pairs in RocksDB's option-string form. rocksDBOptions
         * replaces the whole string rather than merging, so a caller that changes one setting must
         * repeat any others it still wants.
         */
        private String rocksDBOptions = "create_if_missing=true;" +
                "create_missing_column_families=true;" +
                "max_background_jobs=4;" +
                "max_open_files=-1;" +
                "stats_dump_period_sec=0;";
        private final Map<String, String> rocksDBCfOptions = Maps.newHashMap();

        public Builder implClass(String implClass) {
            this.implClass = implClass;
            return this;
        }

        /**
         * Appends to names already added, so repeated calls accumulate.
         */
        public Builder columnFamilies(List<String> columnFamilies) {
            this.columnFamilies.addAll(columnFamilies);
            return this;
        }

        public Builder rocksDBDataDir(String rocksDBDataDir) {
            this.rocksDBDataDir = rocksDBDataDir;
            return this;
        }

        public Builder rocksDBOptions(String rocksDBOptions) {
            this.rocksDBOptions = rocksDBOptions;
            return this;
        }

        /**
         * A second call for the same column family replaces its earlier options.
         */
        public Builder addRocksDBCfOptions(String cf, String options) {
            rocksDBCfOptions.put(cf, options);
            return this;
        }

        public KVStoreOpts build() {
            // Throws NullPointerException if implClass was never set; the other fields keep their
            // defaults.
            Preconditions.checkNotNull(implClass, "KVStore implementation class cannot be null.");
            return new KVStoreOpts(implClass, columnFamilies, rocksDBDataDir, rocksDBOptions, rocksDBCfOptions);
        }
    }
}
