package io.proton.core.meta.client;

import io.proton.core.entity.FileStatus;

import java.util.List;

/**
 * One page of a listing: its entries, whether more follow, and the marker to ask for them.
 */
public class ListResponse {
    private final List<FileStatus> results;
    private final boolean hasMore;
    private final String nextMarker;

    private ListResponse(List<FileStatus> results, boolean hasMore, String nextMarker) {
        this.results = results;
        this.hasMore = hasMore;
        this.nextMarker = nextMarker;
    }

    public static ListResponse of(List<FileStatus> results, boolean hasMore, String nextMarker) {
        return new ListResponse(results, hasMore, nextMarker);
    }

    public List<FileStatus> results() {
        return results;
    }

    public boolean hasMore() {
        return hasMore;
    }

    public String nextMarker() {
        return nextMarker;
    }
}
