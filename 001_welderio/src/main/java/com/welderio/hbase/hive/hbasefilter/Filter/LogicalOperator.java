package com.welderio.hbase.hive.hbasefilter.Filter;

import com.welderio.hbase.hive.hbasefilter.FilterTokenConvert;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Combines the two most recent filters on stackFilter into a FilterList; construction runs execute
 * at once.
 */
public class LogicalOperator extends AbsOperator {

    private static final Logger logger = LoggerFactory.getLogger(LogicalOperator.class);
    private String operator;
    private List<String> stackToken ;
    private List<AbsOperator> stackFilter;

    public LogicalOperator(String operator, List<String> stackToken, List<AbsOperator> stackFilter) {
        this.operator = operator;
        this.stackToken = stackToken;
        this.stackFilter = stackFilter;
        execute();
    }

    @Override
    public void execute() {
        logger.debug("LogicalOperatorFilter execute");
        FilterTokenConvert tokenConvert = new FilterTokenConvert();
        FilterTokenConvert.EnumLogicalToken enumOperator = tokenConvert.enumLogicalTokenConvert(operator);
        List<Filter> templist = null;
        FilterList.Operator op = null;

        // An unknown token converts to null, which cannot be switched on.
        if (enumOperator == null) {
            throw new UnsupportedOperationException(operator);
        }
        switch (enumOperator) {
            case AND:
                logger.debug("LogicalOperatorFilter execute and");
                op = FilterList.Operator.MUST_PASS_ALL;
                break;
            case OR:
                logger.debug("LogicalOperatorFilter execute or");
                op = FilterList.Operator.MUST_PASS_ONE;
                break;
            default:
                throw new UnsupportedOperationException(operator);
        }

        templist = new ArrayList<Filter>();
        // Needs at least two entries on stackFilter; the two inputs are taken off the stack, and
        // this operator is pushed in their place by the caller.
        templist.add(stackFilter.remove(stackFilter.size() - 2).getFilter());
        templist.add(stackFilter.remove(stackFilter.size() - 1).getFilter());
        // A null filter (such as that of 1 = 1) restricts nothing: AND keeps the other one, OR
        // restricts nothing either.
        if (templist.remove(null)) {
            this.setFilter(op == FilterList.Operator.MUST_PASS_ALL ? templist.get(0) : null);
            return;
        }
        // AND requires both sub-filters to pass; OR requires at least one.
        this.setFilter(new FilterList(op, templist));
    }
}
