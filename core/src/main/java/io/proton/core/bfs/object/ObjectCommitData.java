/*
 * Holds the key, upload id and uploaded parts of a multipart upload, kept until commitFile or
 * abortFile takes them.
 */
package io.proton.core.bfs.object;

import io.proton.common.object.Part;
import io.proton.core.bfs.CommitData;

import java.util.List;

/**
 * The open multipart upload of a file written without autoCommit.
 */
public class ObjectCommitData extends CommitData {
  private static final long serialVersionUID = 1L;

  private final String key;
  private final String uploadId;
  /**
   * Decoding admits only java.util, java.lang and io.proton classes, so the list and its Part
   * elements must be of those to be read back.
   */
  private final List<Part> parts;

  public ObjectCommitData(String key, String uploadId, List<Part> parts) {
    this.key = key;
    this.uploadId = uploadId;
    this.parts = parts;
  }

  public String key() {
    return key;
  }

  public String uploadId() {
    return uploadId;
  }

  public List<Part> parts() {
    return parts;
  }

  @Override
  public String toString() {
    return "ObjectCommitData{key=" + key + ", uploadId=" + uploadId + ", parts=" + parts + "}";
  }
}
