/** Stand-in for the persistence library: query objects, their SQL over JDBC, and rows as records. */
module AdvPersWithRecords {
    requires transitive java.sql;
    exports com.adventnet.db.api;
    exports com.adventnet.ds.query;
    exports com.adventnet.persistence;
    exports com.zoho.mickey.api;
    exports com.zoho.mickey.ds;
}
