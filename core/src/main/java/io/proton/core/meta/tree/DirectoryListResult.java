/*
 * Holds one page of listed inodes plus whether more entries remained after the page. Pages are cut
 * from an iterator by a limit, and last() yields the final entry, which a caller can pass back as
 * the next page's marker.
 */
package io.proton.core.meta.tree;

import io.proton.core.meta.store.INodeInfo;
import io.proton.shaded.com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

public class DirectoryListResult {
  private final List<INodeInfo> inodes;
  private final boolean hasMore;

  private DirectoryListResult(List<INodeInfo> inodes, boolean hasMore) {
    // A null list is stored as an empty list.
    this.inodes = inodes == null ? Collections.emptyList() : inodes;
    this.hasMore = hasMore;
  }

  public static DirectoryListResult of() {
    return new DirectoryListResult(Collections.emptyList(), false);
  }

  public static DirectoryListResult of(INodeInfo one) {
    return new DirectoryListResult(Collections.singletonList(one), false);
  }

  public static DirectoryListResult of(List<INodeInfo> inodes, boolean hasMore) {
    return new DirectoryListResult(inodes, hasMore);
  }

  public static DirectoryListResult of(Iterator<INodeInfo> iterator, int limit) {
    List<INodeInfo> inodes = Lists.newArrayList();
    // At most limit entries are taken. With three entries and limit 2, two are kept and hasMore is
    // true. With limit 3, hasMore is false. With limit 0, nothing is kept and hasMore is true if
    // any entry exists.
    while (iterator.hasNext() && inodes.size() < limit) {
      inodes.add(iterator.next());
    }
    return new DirectoryListResult(inodes, iterator.hasNext());
  }

  public List<INodeInfo> inodes() {
    return inodes;
  }

  public boolean hasMore() {
    return hasMore;
  }

  public Optional<INodeInfo> last() {
    return !inodes.isEmpty() ? Optional.of(inodes.get(inodes.size() - 1)) : Optional.empty();
  }
}
