/*
 * Turns a postfix token list for a where clause into one HBase filter by feeding the tokens in
 * order to operator objects that share two stacks: stackToken for operands and stackFilter for
 * built operators. This loop pushes relational and logical operators after their constructors run,
 * while OtherOperator pushes itself when it builds a filter. The filter of the top stackFilter
 * entry is the result.
 */
package com.welderio.hbase.hive.hbasefilter;

import com.welderio.ResolveSymbolConstant;
import com.welderio.hbase.hive.hbasefilter.Filter.AbsOperator;
import com.welderio.hbase.hive.hbasefilter.Filter.LogicalOperator;
import com.welderio.hbase.hive.hbasefilter.Filter.OtherOperator;
import com.welderio.hbase.hive.hbasefilter.Filter.RelationalOperator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.filter.Filter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterClient {

    private static final Logger logger = LoggerFactory.getLogger(FilterClient.class);

    /**
     * Builds an HBase filter from the stack-ordered tokens of a where clause.
     * 
     * @return the filter of the last operator left on the filter stack.
     */
    public Filter GetFilters(List<String> tokenCollect, Map<String, String> metaDataType) {

        logger.info("FilterClient getFilter");
        List<String> stackToken = new ArrayList<String>();
        List<AbsOperator> stackFilter = new ArrayList<AbsOperator>();

        List<String> logicalToken = ResolveSymbolConstant.getLogicalToken();
        List<String> relationalToken = ResolveSymbolConstant.getRelationalToken();
        List<String> normalToken = ResolveSymbolConstant.getNormalToken();
        List<FilterTokenConvert.EnumNormalToken> nowWorkFunction = new ArrayList<FilterTokenConvert.EnumNormalToken>();
        AbsOperator filter = null;
        String temp = "";

        for (int i = 0; i < tokenCollect.size(); i++) {
            String token = tokenCollect.get(i);
            logger.debug(token);
            // Categories are tested in this order on the upper-cased token: normal, relational,
            // logical, then unary sign; anything else is an operand.
            if (normalToken.contains(token.toUpperCase())) {
                filter = new OtherOperator(token, stackToken, stackFilter, nowWorkFunction, metaDataType);
            } else if (relationalToken.contains(token.toUpperCase())) {
                filter = new RelationalOperator(token, stackToken, stackFilter, metaDataType);
                stackFilter.add(filter);
            } else if (logicalToken.contains(token.toUpperCase())) {
                filter = new LogicalOperator(token, stackToken, stackFilter);
                stackFilter.add(filter);
            } else if (token.toUpperCase().equals("+")) {
                // A sign is folded into the operand below it, so with 5 on top, - leaves -5; on an
                // empty stack get(-1) throws IndexOutOfBoundsException.
                temp = stackToken.get(stackToken.size() - 1);
                stackToken.remove(stackToken.size() - 1);
                temp = token + temp;
                stackToken.add(temp);
            } else if (token.toUpperCase().equals("-")) {
                temp = stackToken.get(stackToken.size() - 1);
                stackToken.remove(stackToken.size() - 1);
                temp = token + temp;
                stackToken.add(temp);
            } else {
                stackToken.add(token);
            }
        }

        // An empty stackFilter throws here, and the returned filter may be null, for example when
        // an OR had a null input.
        return stackFilter.get(stackFilter.size() - 1).getFilter();
    }
}
