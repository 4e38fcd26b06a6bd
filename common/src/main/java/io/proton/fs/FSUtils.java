package io.proton.fs;

import io.proton.common.conf.Conf;

import org.apache.hadoop.conf.Configuration;

public final class FSUtils {

    private FSUtils() {
    }

    /**
     * A Hadoop configuration holding every entry set in conf.
     */
    public static Configuration toHadoopConf(Conf conf) {
        Configuration hadoopConf = new Configuration();
        conf.unmodifiableMap().forEach(hadoopConf::set);
        return hadoopConf;
    }
}
