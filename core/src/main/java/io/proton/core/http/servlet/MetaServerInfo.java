/*
 * Holds one set of meta-server status values, built through the nested Builder and turned into
 * bytes by serialize, which passes the whole object to a JSON codec shared by every instance. The
 * Builder collects the fields a caller may set, and build hands them by position to the
 * ten-argument constructor along with version details read from VersionInfo. The class offers only
 * getters, with no setters. Equality and hashing cover all ten fields, so two snapshots match only
 * when every value, including the version details, is the same.
 */
package io.proton.core.http.servlet;

import io.proton.common.VersionInfo;
import io.proton.common.util.JsonCodec;
import io.proton.common.util.Serializer;
import io.proton.shaded.com.google.common.base.MoreObjects;

import java.io.IOException;
import java.util.Objects;

/**
 * JSON snapshot of meta server status, served by MetaServerInfoServlet.
 */
public class MetaServerInfo implements Serializer {

  private static final JsonCodec<MetaServerInfo> CODEC = new JsonCodec<>(MetaServerInfo.class);

  private long startTime;
  private String status;
  private String version;
  private String revision;
  private String user;
  private String date;
  private float cacheRatio;
  private String role;
  private String metaServerAddress;
  private String webUrl;

  /**
   * This constructor leaves startTime and cacheRatio at 0 and the strings at null, unlike the
   * Builder's -1 defaults. An object made here therefore never equals one built with nothing set.
   */
  public MetaServerInfo() {

  }

  /**
   * The argument order must match the positional call in Builder.build.
   */
  public MetaServerInfo(long startTime, String status, String version, String revision,
                        String user, String date, float cacheRatio, String role,
                        String metaServerAddress, String webUrl) {
    this.startTime = startTime;
    this.status = status;
    this.version = version;
    this.revision = revision;
    this.user = user;
    this.date = date;
    this.cacheRatio = cacheRatio;
    this.role = role;
    this.metaServerAddress = metaServerAddress;
    this.webUrl = webUrl;
  }

  public long startTime() {
    return startTime;
  }

  public String status() {
    return status;
  }

  public String version() {
    return version;
  }

  public String revision() {
    return revision;
  }

  public String user() {
    return user;
  }

  public String date() {
    return date;
  }

  public float cacheRatio() {
    return cacheRatio;
  }

  public String role() {
    return role;
  }

  public String metaServerAddress() {
    return metaServerAddress;
  }

  public String webUrl() {
    return webUrl;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("startTime", startTime)
        .add("status", status)
        .add("version", version)
        .add("revision", revision)
        .add("user", user)
        .add("date", date)
        .add("cacheRatio", cacheRatio)
        .add("role", role)
        .add("metaServerAddress", metaServerAddress)
        .add("webUrl", webUrl)
        .toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Nothing is cached, so each call encodes the current field values again. Any IOException from
   * the codec reaches the caller.
   */
  public byte[] serialize() throws IOException {
    return CODEC.toBytes(this);
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, keeping the two consistent.
    return Objects.hash(startTime, status, version, revision, user,
        date, cacheRatio, role, metaServerAddress, webUrl);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // A null argument fails the instanceof test and returns false. A subclass instance passes it
    // and is then compared field by field.
    if (!(o instanceof MetaServerInfo)) {
      return false;
    }
    MetaServerInfo that = (MetaServerInfo) o;
    // Objects.equals boxes the primitives. For cacheRatio, Float.equals treats NaN as equal to NaN
    // and 0.0f as different from -0.0f.
    return Objects.equals(startTime, that.startTime) &&
        Objects.equals(status, that.status) &&
        Objects.equals(version, that.version) &&
        Objects.equals(revision, that.revision) &&
        Objects.equals(user, that.user) &&
        Objects.equals(date, that.date) &&
        Objects.equals(cacheRatio, that.cacheRatio) &&
        Objects.equals(role, that.role) &&
        Objects.equals(metaServerAddress, that.metaServerAddress) &&
        Objects.equals(webUrl, that.webUrl);
  }

  /**
   * Version, revision, user and date cannot be set here. build always fills them from VersionInfo.
   * Unset numbers default to -1 and unset strings to null.
   */
  public static class Builder {
    /**
     * The value -1 marks a start time that was never set. A caller that sets -1 itself produces
     * the same snapshot as one that did not set it.
     */
    private long startTime = -1;
    private String status = null;
    /**
     * An unset ratio is -1 rather than 0, so a ratio of 0 stays distinct from a missing one.
     */
    private float cacheRatio = -1;
    private String role = null;
    private String metaServerAddress = null;
    private String webUrl = null;

    public Builder() {
    }

    public Builder setStartTime(long startTime) {
      this.startTime = startTime;
      return this;
    }

    public Builder setStatus(String status) {
      this.status = status;
      return this;
    }

    public Builder setCacheRatio(float cacheRatio) {
      this.cacheRatio = cacheRatio;
      return this;
    }

    public Builder setRole(String role) {
      this.role = role;
      return this;
    }

    public Builder setMetaServerAddress(String metaServerAddress) {
      this.metaServerAddress = metaServerAddress;
      return this;
    }

    public Builder setWebUrl(String webUrl) {
      this.webUrl = webUrl;
      return this;
    }

    /**
     * Example: with only setStatus called, the result has startTime -1, cacheRatio -1, null role,
     * address and URL, and the version fields from VersionInfo.
     */
    public MetaServerInfo build() {
      // VersionInfo is read on every build, not cached in the builder.
      return new MetaServerInfo(startTime, status, VersionInfo.version(),
          VersionInfo.revision(), VersionInfo.user(), VersionInfo.date(),
          cacheRatio, role, metaServerAddress, webUrl);
    }
  }
}
