/*
 * Builds a query-backed DSContext for a view: it takes the configured select or union query and
 * rewrites every criterion whose string value holds a ${...} template with the value the
 * TemplateAPI resolves for the view. It then pairs the rewritten query with a new connection.
 * Resolution recurses through union halves, where, having and join criteria, derived select
 * columns and derived tables. Criteria are rebuilt as new objects, while the query objects around
 * them are edited in place. The connection is opened only after all templates resolve, so a
 * template failure never opens one.
 */
package com.zoho.yali.core.ds.mickey.query;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UnionQuery;
import com.zoho.yali.config.base.YaliConfig;
import com.zoho.yali.config.defs.SingleDsConfig;
import com.zoho.yali.core.ds.mickey.MickeyUtil;
import com.zoho.yali.core.ds.querytemplate.TemplateAPI;
import com.zoho.yali.core.view.DSContext;
import com.zoho.yali.core.view.DSContextException;
import com.zoho.yali.core.view.DSContextProvider;
import com.zoho.yali.core.view.ViewContext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

/**
 * Creates a QueryContext from the SingleDsConfig and ViewContext.
 */
public class QueryContextProvider implements DSContextProvider {

    private static final Logger LOG = Logger.getLogger(QueryContextProvider.class.getName());

    @Override
    public DSContext getDSContext(ViewContext viewCtx, YaliConfig dsConfig) throws DSContextException {
        // A config that is not a SingleDsConfig fails here with a ClassCastException before any
        // query work.
        SingleDsConfig singleDsConfig = (SingleDsConfig) dsConfig;
        // Throws IllegalArgumentException when neither a select nor a union query is configured.
        Query query = getQueryFromConfig(singleDsConfig);
        // Resolution edits the returned query object itself, so the QueryContext below receives
        // the already rewritten query.
        resolveAllTemplates(query, viewCtx, singleDsConfig);
        Connection connection = null;
        try {
            connection = MickeyUtil.getConnection();
            return new QueryContext(singleDsConfig, query, connection);
        } catch (Exception e) {
            // Any failure after the connection was obtained, including one from the QueryContext
            // constructor, closes it so it is not leaked. If closing also fails, the original
            // exception stays the cause and the close failure is attached as suppressed.
            try {
                if (connection !=null) {
                    connection.close();
                }
            } catch (SQLException ex) {
                DSContextException dsContextException = new DSContextException(String.format("Problem while closing the connection when constructing view: %s's DSContext", viewCtx.viewName()), e);
                dsContextException.addSuppressed(ex);
                throw dsContextException;
            }
            throw new DSContextException("Exception when trying to get connection", e);
        }
    }

    /**
     * Walks the query and all parts that can hold criteria or sub queries (union parts,
     * where, having and join criteria, derived columns and tables) and replaces the
     * templates in their criteria with the resolved values.
     */
    private void resolveAllTemplates(Query query, ViewContext viewContext, SingleDsConfig dsConfig) {
        // Both halves are resolved, and a half that is itself a union recurses again, so nested
        // unions of any depth are covered.
        if (query instanceof UnionQuery) {
            resolveAllTemplates(((UnionQuery)query).getRightQuery(), viewContext, dsConfig);
            resolveAllTemplates(((UnionQuery)query).getLeftQuery(), viewContext, dsConfig);
            return;
        }
        // Any query that is not a union is treated as a SelectQuery; another Query type would fail
        // with a ClassCastException.
        SelectQuery selectQuery = (SelectQuery) query;
        Criteria criteria = selectQuery.getCriteria();
        if (criteria != null) {
            selectQuery.setCriteria(getTemplateReplacedCriteria(selectQuery.getCriteria(), viewContext, dsConfig));
        }
        GroupByClause groupByClause = selectQuery.getGroupByClause();
        if (groupByClause != null) {
            Criteria havingCriteria = groupByClause.getCriteriaForHavingClause();
            if (havingCriteria != null) {
                // The group-by clause is rebuilt with the same columns, because only its having
                // criteria are replaced.
                selectQuery.setGroupByClause(new GroupByClause(groupByClause.getGroupByColumns(), getTemplateReplacedCriteria(havingCriteria, viewContext, dsConfig)));
            }
        }
        // Handle Join criteria
        for (Join join : selectQuery.getJoins()) {
            if(join.getCriteria() != null) {
                join.setCriteria(getTemplateReplacedCriteria(join.getCriteria(), viewContext, dsConfig));
            }
        }
        // Handle subQuery[derived column and table]
        List<Column> selectColumns = selectQuery.getSelectColumns();
        // Each derived column is removed and re-added at the same index, so column order and list
        // size are unchanged. For example, with columns [a, d1, b], d1 is taken out at index 1,
        // its subquery is resolved, and a new DerivedColumn with the same name goes back at index
        // 1.
        IntStream.range(0, selectColumns.size()).filter(i -> selectColumns.get(i) instanceof DerivedColumn).forEach(index -> {
            DerivedColumn derivedColumn = (DerivedColumn) selectColumns.get(index);
            selectQuery.removeSelectColumn(index);
            SelectQuery derivedSQ = derivedColumn.getSubQuery();
            resolveAllTemplates(derivedSQ, viewContext, dsConfig);
            selectQuery.addSelectColumn(new DerivedColumn(derivedColumn.getColumnName(), derivedSQ), index);
        });
        // Derived tables are not rebuilt; their subqueries are resolved in place.
        selectQuery.getDerivedTables().forEach(derivedTable -> resolveAllTemplates(derivedTable.getSubQuery(), viewContext, dsConfig));
    }

    /**
     * Returns the Criteria with a ${template} value replaced by the value resolved
     * through the TemplateAPI with the configured template handler.
     * @param templateCriteria is the top level criteria to replace all the templates
     * with value. Compound criteria are handled recursively.
     * @return new Criteria checked for template on it's value and left/right criteria recursively.
     */
    protected Criteria getTemplateReplacedCriteria(Criteria templateCriteria, ViewContext viewContext, SingleDsConfig dsConfig) {
        Criteria leftCriteria = templateCriteria.getLeftCriteria();
        Criteria rightCriteria = templateCriteria.getRightCriteria();
        // A null left side marks a leaf criterion with a column, comparator and value; only a
        // String value can carry a template.
        if (leftCriteria == null) {
            Object value = templateCriteria.getValue();
            if (value instanceof String) {
                String trimmedValue = ((String) value).trim();
                int startIndex = trimmedValue.indexOf("${");
                int endIndex = trimmedValue.indexOf("}");
                // Only the first "${" and the first "}" are used. A value with either marker
                // missing, or with a "}" before the "${" such as "}${x}", is returned unchanged.
                if (startIndex < 0 || endIndex < 0 || startIndex > endIndex) {
                    return templateCriteria;
                }
                LOG.log(Level.FINEST, "Trimmed value is : {0}", trimmedValue);
                // For the value " ${user.id} ", trimming gives "${user.id}", with startIndex 0 and
                // endIndex 9, so the template is "user.id". Any text outside the braces is
                // dropped, because the resolved result replaces the whole value.
                String template = trimmedValue.substring(startIndex + 2, endIndex);
                Object result = TemplateAPI.getTemplateValue(template, dsConfig.templateHandler(), viewContext);
                LOG.log(Level.FINE, "Actual value is : {0} ", result);
                // The resolved result may be any object. Column, comparator and case sensitivity
                // are copied onto the new criterion, and negation is reapplied below.
                Criteria newRelCriteria = new Criteria((Column) templateCriteria.getColumn().clone(), result, templateCriteria.getComparator(), templateCriteria.isCaseSensitive());
                if(templateCriteria.isNegate()) {
                    newRelCriteria.negate();
                }
                return newRelCriteria;
            }
            return templateCriteria;
        }
        // A compound criterion is assumed to have a non-null right side whenever its left side is
        // set.
        Criteria newLeftCriteria = getTemplateReplacedCriteria(leftCriteria, viewContext, dsConfig);
        Criteria newRightCriteria = getTemplateReplacedCriteria(rightCriteria, viewContext, dsConfig);
        String operator = templateCriteria.getOperator();
        // Only the exact operator " AND ", with its spaces, rebuilds an AND; every other operator
        // is combined with OR. The negation of the compound is kept.
        Criteria newCriteria = operator.equals(" AND ") ? newLeftCriteria.and(newRightCriteria) : newLeftCriteria.or(newRightCriteria);
        if (templateCriteria.isNegate()) {
            newCriteria.negate();
        }
        return newCriteria;
    }

    protected Query getQueryFromConfig(SingleDsConfig dsConfig) {
        // When both queries are configured, the select query wins and the union query is ignored.
        if (dsConfig.mickeySelectQuery() != null && !dsConfig.mickeySelectQuery().isNull()) {
            return dsConfig.mickeySelectQuery().selectQuery();
        } else if (dsConfig.mickeyUnionQuery() != null && !dsConfig.mickeyUnionQuery().isNull()) {
            return dsConfig.mickeyUnionQuery().unionQuery();
        }
        throw new IllegalArgumentException("No query configured for the view.");
    }
}
