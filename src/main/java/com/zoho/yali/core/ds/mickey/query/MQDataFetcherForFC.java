package com.zoho.yali.core.ds.mickey.query;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.zoho.mickey.api.DataTypeUtil;
import com.zoho.mickey.ds.Meta;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Logger;

/**
 * Variant of {@link MQDataFetcher} for FC
 *
 */
@Deprecated
public class MQDataFetcherForFC extends MQDataFetcher {

    /**
     * Separate from the parent's private logger and RelationalAPI fields, which this class cannot
     * see.
     */
    private static final Logger LOG = Logger.getLogger(MQDataFetcherForFC.class.getName());
    private final RelationalAPI relationalAPI = RelationalAPI.getInstance();

    /**
     * override {@link #checkAndStandardizeFieldMeta(Meta)}
     * so that EDT types are standardized to JDBC types as well.
     */
    @Override
    protected Meta checkAndStandardizeFieldMeta(Meta fieldMeta) {
        // Unlike the parent, EDT metas are standardized whether or not the code runs on SAS.
        if (!Meta.UNKNOWN.equals(fieldMeta) && !DataTypeUtil.isUDT(fieldMeta.dataType())) {
            fieldMeta = updateJDBCTypeInFieldMeta(fieldMeta);
        }
        return fieldMeta;
    }

    @Override
    protected DataSet execute(Query query, Connection conn) throws QueryConstructionException, SQLException {
        LOG.finer("Executing query : " + relationalAPI.getSelectSQL(query));
        // Same as the parent, but the rows are fetched 200 at a time.
        return relationalAPI.executeQuery(query, conn, 200);
    }
}
