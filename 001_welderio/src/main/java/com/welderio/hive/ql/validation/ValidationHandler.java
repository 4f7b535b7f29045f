package com.welderio.hive.ql.validation;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.ql.parse.SemanticException;

/**
 * Base class of validation handlers.
 * Throws a SemanticException for an error; no response for the valid case.
 */
public abstract class ValidationHandler {
    protected Log log = LogFactory.getLog(this.getClass());

    protected void throwIfError(String errMsg) throws SemanticException {
        // Only an exactly empty string counts as success; a null message throws a
        // NullPointerException.
        if(!errMsg.equals("")){
            throw new SemanticException(errMsg);
        }
    }

    public abstract void validate() throws SemanticException;

    /**
     * Parts joined by UNION ALL are all taken. For example,
     * SELECT cf1:col1, cf2:col2 FROM ... UNION ALL SELECT cf3:col3, cf4:col4 FROM ...
     * The result for this def will be ["CF1:COL1", "CF2:COL2", "CF3:COL3", "CF4:COL4"]
     *
     * @return List<String> all column names list
     */
    public List<String> getOrigColumnExpr(String selectExpr){
        List<String> columnExprs = new ArrayList<String>();
        String columnExpr = this.extractSelectList(selectExpr);
        String[] columns = columnExpr.split(",");
        for (String col : columns) {
            columnExprs.add(col.trim());
        }

        return columnExprs;
    }

    /**
     * extract select list from upper-cased SQL query.
     *
     * @return String select list string, for example  " E.E1, E.E2  "
     */
    private String extractSelectList(String sql) {
        // Upper-casing first means split matches "union all" in any case, and the returned names
        // are upper-case.
        String[] parts = sql.toUpperCase().split("UNION ALL");

        String selectList = "";
        for (String part : parts) {
            // Compares by reference with the literal "", which holds only for the initial value;
            // parts are then joined with commas.
            selectList = (selectList == "") ? extractSelectPart(part) : selectList + "," + extractSelectPart(part);
        }

        return selectList;
    }

    /**
     * Substring "SELECT " and the first match of "FROM" to get the select list
     */
    private String extractSelectPart(String sql) {
        String selectList = "";
        // Takes the first SELECT and FROM in the part; a column name containing "FROM" cuts the
        // list short.
        int start = sql.indexOf("SELECT");
        int end = sql.indexOf("FROM");

        // A part without SELECT or FROM gives index -1 and substring throws.
        selectList = sql.substring(start, end);
        // Removes every "SELECT" occurrence, including any inside column names.
        selectList = selectList.replace("SELECT", "");

        return selectList;
    }
}
