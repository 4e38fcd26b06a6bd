/*
 * Pairs one block's byte range within a file with the data-server locations chosen to hold its
 * replicas. AssignUtils.assignFile produces these, and toBlockInfo turns one into a BlockInfo.
 */
package io.proton.core.meta.assign;

import io.proton.common.util.Range;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.BlockLocation;
import io.proton.shaded.com.google.common.base.MoreObjects;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class AssignInfo {
  private final Range range;
  private final List<BlockLocation> locations;

  private AssignInfo(Range range, List<BlockLocation> locations) {
    this.range = range;
    this.locations = locations;
  }

  public static AssignInfo of(Range range, List<BlockLocation> locations) {
    return new AssignInfo(range, locations);
  }

  public Range range() {
    return this.range;
  }

  /**
   * Callers get a read-only view, but the list passed to of is stored as given, not copied.
   */
  public List<BlockLocation> locations() {
    return Collections.unmodifiableList(locations);
  }

  /**
   * The range offset becomes the block offset, and the range length is cast to int for numBytes.
   * Locations keep their list order in the array.
   */
  public BlockInfo toBlockInfo() {
    return BlockInfo.builder()
        .offset(range().off())
        .numBytes((int)range().len())
        .locations(locations().toArray(new BlockLocation[0]))
        .build();
  }

  /**
   * Equality and hashing use both fields, and List equality is order-sensitive. The same servers
   * in a different order therefore compare unequal.
   */
  @Override
  public int hashCode() {
    return Objects.hash(range, locations);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof AssignInfo)) return false;
    AssignInfo that = (AssignInfo) o;
    return Objects.equals(range, that.range) && Objects.equals(locations, that.locations);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("range", range)
        .add("locations", locations)
        .toString();
  }
}
