/*
 * Stand-in for the platform's paging of a query: start index, batch size (-1 = all) and sort.
 */
package com.torneno.suiteapi.common.paging;

import java.util.List;

public class PagingInfo {
    private final int startIndex;
    private final int batchSize;
    private final List<SortInfo> sort;

    public PagingInfo(int startIndex, int batchSize) {
        this(startIndex, batchSize, List.of());
    }

    public PagingInfo(int startIndex, int batchSize, List<SortInfo> sort) {
        this.startIndex = startIndex;
        this.batchSize = batchSize;
        this.sort = sort;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public List<SortInfo> getSort() {
        return sort;
    }

    /** The same paging with a 0-based start index, from the 1-based one of a query. */
    public PagingInfo toZeroBased() {
        return new PagingInfo(startIndex - 1, batchSize, sort);
    }
}
