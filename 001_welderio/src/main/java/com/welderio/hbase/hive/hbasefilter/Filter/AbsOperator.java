/*
 * Base for the operators that turn where-clause tokens into HBase filters: each subclass computes
 * a filter in execute and stores it with setFilter, and callers read it back through getFilter.
 */
package com.welderio.hbase.hive.hbasefilter.Filter;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.filter.Filter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbsOperator {

    private static final Logger logger = LoggerFactory.getLogger(AbsOperator.class);
    protected Filter filter;

    public Filter getFilter() {
        return filter;
    }

    protected void setFilter(Filter filter) {
        this.filter = filter;
    }

    public abstract void execute();

    /**
     * Splits a "family:qualifier" column name.
     * 
     * @return a list holding the column family and the qualifier.
     */
    protected List<String> getColumnInformation(String column) {
        logger.debug("AbsOperator getColumnInformation");
        List<String> list = new ArrayList<String>();
        // "cf:a" gives [cf, a] and ":key" gives ["", key]; a name without a colon makes colInfo[1]
        // throw ArrayIndexOutOfBoundsException.
        String[] colInfo = column.split(":");
        
        list.add(colInfo[0]);
        list.add(colInfo[1]);
        return list;
    }
}
