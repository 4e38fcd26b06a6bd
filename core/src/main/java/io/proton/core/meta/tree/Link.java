package io.proton.core.meta.tree;

import java.util.Objects;

/**
 * A name under a parent directory, the lock key of a directory entry. Equal by both fields.
 */
public class Link {
  private final long parentId;
  private final String name;

  private Link(long parentId, String name) {
    this.parentId = parentId;
    this.name = name;
  }

  public static Link of(long parentId, String name) {
    return new Link(parentId, name);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Link)) {
      return false;
    }
    Link that = (Link) o;
    return parentId == that.parentId && Objects.equals(name, that.name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(parentId, name);
  }
}
