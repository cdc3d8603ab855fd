package com.zoho.yali.core.ds.mickey;

import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;

/** Stand-in for the view framework's helpers from a view's config to its query. */
public final class Config2QueryUtil {

    private Config2QueryUtil() {
    }

    /** A copy of the union whose branches, at every depth, are deep clones. */
    public static UnionQuery getDeepClonedUQ(UnionQuery unionQuery) {
        UnionQuery clone = new UnionQueryImpl(deepClone(unionQuery.getLeftQuery()), deepClone(unionQuery.getRightQuery()), unionQuery.isRetainDuplicateRows());
        unionQuery.getSortColumns().forEach(clone::addSortColumn);
        clone.setRange(unionQuery.getRange());
        return clone;
    }

    private static Query deepClone(Query query) {
        return query instanceof UnionQuery ? getDeepClonedUQ((UnionQuery) query) : ((SelectQuery) query).deepClone();
    }
}
