package com.welderio.hive.ql.validation;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hive.ql.parse.SemanticException;

public class ValidateColumnFamilyAdapter extends ValidationHandler {
    private String selectExpr = null;
    private List<String> columnExprs = new ArrayList<String>();

    public ValidateColumnFamilyAdapter(String selectExpr) {
        this.selectExpr = selectExpr;
        // Parsing happens once at construction; later changes to selectExpr are not seen.
        parseColumnExprs();
    }

    /**
     * Check column type consistency, i.e. once a column family qualified column
     * is present, the columns of the select command must be all Hive columns or
     * all HBase columns ("*" counts as HBase column).
     *
     * <pre>
     * SELECT mycol1, mycol2 FROM mytable;   // OK, contains only Hive columns
     * SELECT c1:mycol1, c2:mycol2 FROM mytable;   // OK, contains only HBase columns
     * SELECT mycol1, cf1:mycol1, mycol2 FROM mytable;   // Not OK, contains both Hive column and HBase columns
     * </pre>
     *
     * @return String identifies whether error or not, empty string means no error
     */
    private String checkColumnTypeConsistency() {
        log.debug("checkColumnType");

        String errMsg = "";


        int hbaseColsAmount = 0;
        int totalColAmount = columnCount();
        // Set as soon as any column contains ":", i.e. a family-qualified column is present.
        boolean hasFamilyColumn = false;

        for (String colString : columnExprs) {
            // "*" is counted as an HBase column, but on its own it does not trigger the check.
            if (colString.trim().contains(":") || colString.trim().equals("*")) {
                hbaseColsAmount++;
            }
            if (colString.trim().contains(":")) {
                hasFamilyColumn = true;
            }
        }

        if (hasFamilyColumn) {
            // Mixed counts, e.g. 1 HBase column of 3, produce the error; zero or all pass.
            if (hbaseColsAmount == 0 || hbaseColsAmount == totalColAmount) {
                // OK
            } else {
                errMsg = "column of select command must be all Hive column or all HBase column";
            }
        }

        return errMsg;
    }

    /**
     * Column family names are not checked yet.
     *
     * @return always an empty string
     */
    private String checkColumnFamilyNames() {
        return "";
    }


    /**
     * Entry point of all checks.
     */
    @Override
    public void validate() throws SemanticException {

        throwIfError(checkColumnTypeConsistency());
        // Checks run in order; the first non-empty message throws and stops the rest.
        throwIfError(checkColumnFamilyNames());


    }

    private void parseColumnExprs() {
        this.columnExprs = this.getOrigColumnExpr(this.selectExpr);
    }

    private int columnCount() {
        return this.columnExprs.size();
    }

}
