/*
 * Handles the tokens that are neither relational nor logical in a postfix where-clause stream,
 * sharing stackToken, stackFilter and nowWorkFunction with FilterClient. Column names, aliases and
 * function markers are kept on stackToken. When a LIKE-family operator or a TOK_FUNCTION token
 * arrives, the operands already pushed are read from the top of stackToken and turned into an
 * HBase filter. An object that builds a filter stores it and pushes itself onto stackFilter, where
 * a later logical operator picks it up. nowWorkFunction remembers which function (IS NULL, IS NOT
 * NULL or BETWEEN) a later TOK_FUNCTION completes, and the constructor runs execute at once, so
 * the stacks change as soon as the object is created.
 */
package com.welderio.hbase.hive.hbasefilter.Filter;

import com.welderio.hbase.coprocessor.datatype.HareDataType;
import com.welderio.hbase.hive.hbasefilter.FilterTokenConvert;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.filter.BinaryComparator;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterBase;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.NullComparator;
import org.apache.hadoop.hbase.filter.RegexStringComparator;
import org.apache.hadoop.hbase.filter.RowFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OtherOperator extends AbsOperator {

    private static final Logger logger = LoggerFactory.getLogger(OtherOperator.class);
    private String operator;
    /**
     * Operand stack shared with FilterClient; in this class handlers read from its end, and only
     * the SYM_DOT case removes entries.
     */
    private List<String> stackToken;
    /**
     * Shared result stack; an operator adds itself here only after it has set a filter.
     */
    private List<AbsOperator> stackFilter;
    /**
     * Shared record of function kinds seen so far; the FUNCTION case reads its last entry to
     * choose the filter builder.
     */
    private List<FilterTokenConvert.EnumNormalToken> nowWorkFunction;
    /**
     * Column name to type-name map used by BETWEEN to encode its bounds; when it is null the
     * bounds are encoded as strings.
     */
    private Map<String, String> metaDataType;

    public OtherOperator(String operator, List<String> stackToken, List<AbsOperator> stackFilter, List<FilterTokenConvert.EnumNormalToken> nowWorkFunction, Map<String, String> metaDataType) {
        this.operator = operator;
        this.stackToken = stackToken;
        this.stackFilter = stackFilter;
        this.nowWorkFunction = nowWorkFunction;
        this.metaDataType = metaDataType;
        execute();
    }

    @Override
    public void execute() {
        logger.debug("OtherOperator execute");
        FilterTokenConvert tokenConvert = new FilterTokenConvert();
        FilterTokenConvert.EnumNormalToken function = null;
        FilterTokenConvert.EnumNormalToken enumOtherOperator = tokenConvert.enumNormalTokenConvert(operator);

        switch (enumOtherOperator) {
            // IS_NULL, IS_NOT_NULL and BETWEEN only open a function: the token is pushed as an
            // operand and the kind is recorded, and the filter is built later when TOK_FUNCTION
            // arrives after the arguments.
            case IS_NULL:
                stackToken.add(operator);
                nowWorkFunction.add(FilterTokenConvert.EnumNormalToken.IS_NULL);
                break;
            case IS_NOT_NULL:
                stackToken.add(operator);
                nowWorkFunction.add(FilterTokenConvert.EnumNormalToken.IS_NOT_NULL);
                break;
            case BETWEEN:
                stackToken.add(operator);
                nowWorkFunction.add(FilterTokenConvert.EnumNormalToken.BETWEEN);
                break;
            // TOK_WHERE and NOT convert to DONOTHING, so neither stack changes.
            case DONOTHING:
                return;
            // Handlers expect this marker directly above the column name it labels and read the
            // name one position below it.
            case TOK_TABLE_OR_COL:
                stackToken.add(operator);
                break;
            case SYM_DOT:
                symDotOperator();
                break;
            case LIKE:
                logger.info("OtherOperator execute LIKE");
                likeOperator(FilterTokenConvert.EnumNormalToken.LIKE);
                break;
            case RLIKE:
                logger.info("OtherOperator execute RLIKE");
                likeOperator(FilterTokenConvert.EnumNormalToken.RLIKE);
                break;
            case REGEXP:
                logger.info("OtherOperator execute REGEXP");
                likeOperator(FilterTokenConvert.EnumNormalToken.REGEXP);
                break;
            case NOTLIKE:
                logger.info("OtherOperator execute NOTLIKE");
                likeOperator(FilterTokenConvert.EnumNormalToken.NOTLIKE);
                break;
            case NOTRLIKE:
                logger.info("OtherOperator execute NOTRLIKE");
                likeOperator(FilterTokenConvert.EnumNormalToken.NOTRLIKE);
                break;
            case NOTREGEXP:
                logger.info("OtherOperator execute NOTREGEXP");
                likeOperator(FilterTokenConvert.EnumNormalToken.NOTREGEXP);
                break;
            case FUNCTION:
                logger.info("OtherOperator execute FUNCTION");
                // The arguments are already on stackToken; the most recently recorded function
                // kind decides which builder runs.
                function = nowWorkFunction.get(nowWorkFunction.size() - 1);
                switch (function) {
                    case IS_NULL:
                        logger.info("OtherOperator execute IS_NULL");
                        isNullOperator(true);
                        break;
                    case IS_NOT_NULL:
                        logger.info("OtherOperator execute IS_NOT_NULL");
                        isNullOperator(false);
                        break;
                    case BETWEEN:
                        logger.info("OtherOperator execute BETWEEN");
                        betweenOperator();
                        break;
                    default:
                        throw new UnsupportedOperationException(operator);
                }
                break;
            default:
                throw new UnsupportedOperationException(operator);
        }
    }

    /**
     * Collapses an alias-qualified reference: with the stack ending in alias, TOK_TABLE_OR_COL,
     * column, it removes those three entries and pushes column then TOK_TABLE_OR_COL, so the
     * result looks like an unqualified column. Example: [t, TOK_TABLE_OR_COL, cf:a] becomes [cf:a,
     * TOK_TABLE_OR_COL]. If the entry below the top is not the marker, it throws and names the top
     * three tokens.
     */
    private void symDotOperator() {
        logger.debug("OtherOperator execute symDotOperator ");

        int stackTokenSize = stackToken.size();

        if (!stackToken.get(stackTokenSize - 2).equals(FilterTokenConvert.EnumNormalToken.TOK_TABLE_OR_COL.name())) {
            throw new UnsupportedOperationException("Error alias : " + stackToken.get(stackTokenSize - 1)
                    + " " + stackToken.get(stackTokenSize - 2) + " " + stackToken.get(stackTokenSize - 3) + " ");
        }
        String columnName = stackToken.get(stackTokenSize - 1);
        String token = stackToken.get(stackTokenSize - 2);
        String tableAlias = stackToken.get(stackTokenSize - 3);

        // Each removal shrinks the list by one, so the three calls take the last entry, then the
        // new last, then the new last again: exactly the top three.
        stackToken.remove(stackTokenSize - 1);
        stackToken.remove(stackTokenSize - 2);
        stackToken.remove(stackTokenSize - 3);

        stackToken.add(columnName);
        stackToken.add(token);
    }

    /**
     * Builds the filter for IS NULL (isNull true) or IS NOT NULL (false). The operand is read from
     * the top of stackToken without removing it. When the top is the column marker, the column is
     * the entry below it. Otherwise the top itself is taken as a literal value, and that case is
     * rejected.
     */
    private void isNullOperator(boolean isNull) {
        logger.debug("OtherOperator execute isNullOperator ");
        String columnfamily = "";
        String qualifier = "";
        boolean isTableOrColumn = false;
        String expr1 = null;
        List<String> columnInfoList = null;
        SingleColumnValueFilter filter = null;

        String token = stackToken.get(stackToken.size() - 1);

        if (token.equals("TOK_TABLE_OR_COL")) {
            isTableOrColumn = true;
            expr1 = stackToken.get(stackToken.size() - 2);
        } else {
            isTableOrColumn = false;
            expr1 = token;
        }

        // The HBase row key always has a value, so a null check on it is rejected.
        if (expr1.equals(":key")) {
            throw new UnsupportedOperationException("HBase rowkey always have value.");
        }

        if (isTableOrColumn) {
            // "cf:a" gives family cf and qualifier a.
            columnInfoList = this.getColumnInformation(expr1);
            columnfamily = columnInfoList.get(0);
            qualifier = columnInfoList.get(1);

            // IS NULL keeps rows that lack the column, IS NOT NULL rows that have it;
            // NullComparator finds every stored value non-null.
            filter = new SingleColumnValueFilter(Bytes.toBytes(columnfamily), Bytes.toBytes(qualifier),
                    isNull ? CompareFilter.CompareOp.EQUAL : CompareFilter.CompareOp.NOT_EQUAL, new NullComparator());
            filter.setFilterIfMissing(!isNull);
            setFilter(filter);
            // Only a successful build pushes this operator; both exceptions are thrown before
            // stackFilter changes.
            stackFilter.add(this);
        } else {
            throw new UnsupportedOperationException("Not support 'value' is null clause");
        }

    }

    /**
     * Builds a regex filter for LIKE, RLIKE, REGEXP and their NOT forms. The stack must end with
     * the column name, TOK_TABLE_OR_COL and then the pattern literal, and stackIndex walks down
     * over them without removing anything. A column used as the pattern, or a literal on the left
     * side, throws UnsupportedOperationException.
     */
    private void likeOperator(FilterTokenConvert.EnumNormalToken operator) {
        logger.debug("OtherOperator execute likeOperator ");
        String expr1 = null;
        String expr2 = null;
        String columnfamily = "";
        String qualifier = "";

        List<String> columnInfoList = null;
        FilterBase filter1 = null;
        CompareFilter.CompareOp op = null;
        String regexUseFunction = "matcher";
        boolean isTableOrColumn1 = false;
        boolean isTableOrColumn2 = false;

        // stackIndex starts at the top (the pattern) and moves down to the column marker and then
        // to the column name.
        int stackIndex = stackToken.size() - 1;
        if (stackToken.get(stackIndex).equals("TOK_TABLE_OR_COL")) {
            isTableOrColumn2 = true;
            stackIndex--;
            expr2 = stackToken.get(stackIndex);
            stackIndex--;
            throw new UnsupportedOperationException();
        } else {
            isTableOrColumn2 = false;
            expr2 = stackToken.get(stackIndex);
            stackIndex--;
        }

        if (stackToken.get(stackIndex).equals("TOK_TABLE_OR_COL")) {
            isTableOrColumn1 = true;
            stackIndex--;
            expr1 = stackToken.get(stackIndex);
            stackIndex--;

            columnInfoList = this.getColumnInformation(expr1);
            columnfamily = columnInfoList.get(0);
            qualifier = columnInfoList.get(1);

            // A literal that starts with a quote loses its first and last characters, so 'ab_%'
            // becomes ab_%.
            if (expr2.substring(0, 1).equals("'")) {
                expr2 = expr2.substring(1, expr2.length() - 1);
            }
            switch (operator) {
                case LIKE:
                    regexUseFunction = "matcher";
                    op = CompareFilter.CompareOp.EQUAL;
                    // SQL wildcards become regex, with % replaced first: ab_% becomes ab_.*? and
                    // then ab..*?, where . matches one character and .*? any run.
                    expr2 = expr2.replace("%", ".*?").replace("_", ".");
                    expr2 = expr2.replace("[", "[").replace("]", "]").replace("^", "^");
                    break;
                case RLIKE:
                    // The find forms leave the pattern unanchored, so it may match anywhere in the
                    // value.
                    regexUseFunction = "find";
                    op = CompareFilter.CompareOp.EQUAL;
                    expr2 += ".*?";
                    break;
                case REGEXP:
                    regexUseFunction = "find";
                    op = CompareFilter.CompareOp.EQUAL;
                    break;
                case NOTLIKE:
                    regexUseFunction = "matcher";
                    // The NOT forms differ only in NOT_EQUAL, which keeps rows whose value the
                    // pattern does not match.
                    op = CompareFilter.CompareOp.NOT_EQUAL;
                    expr2 = expr2.replace("%", ".*?").replace("_", ".");
                    expr2 = expr2.replace("[", "[").replace("]", "]").replace("^", "^");
                    break;
                case NOTRLIKE:
                    regexUseFunction = "find";
                    op = CompareFilter.CompareOp.NOT_EQUAL;
                    expr2 += ".*?";
                    break;
                case NOTREGEXP:
                    regexUseFunction = "find";
                    op = CompareFilter.CompareOp.NOT_EQUAL;
                    break;
                default:
                    break;
            }

            // RegexStringComparator finds the pattern anywhere in the value, so "matcher" (the whole
            // value must match) anchors it.
            if (regexUseFunction.equals("matcher")) {
                // ab..*? becomes ^(?:ab..*?)$; the non-capturing group keeps an alternation such
                // as a|b entirely inside both anchors.
                expr2 = "^(?:" + expr2 + ")$";
            }
            // On the row key, a RowFilter tests the key itself. Any other column uses a
            // SingleColumnValueFilter whose filterIfMissing drops rows that lack that column.
            if (expr1.equals(":key")) {
                filter1 = new RowFilter(op, new RegexStringComparator(expr2));
            } else {
                filter1 = new SingleColumnValueFilter(Bytes.toBytes(columnfamily), Bytes.toBytes(qualifier), op,
                        new RegexStringComparator(expr2));
                ((SingleColumnValueFilter) filter1).setFilterIfMissing(true);
            }
            setFilter(filter1);
            stackFilter.add(this);

        } else {
            isTableOrColumn1 = false;
            expr1 = stackToken.get(stackIndex);
            stackIndex--;
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Builds BETWEEN and NOT BETWEEN filters. Reading without removal, the stack must end with the
     * boolean token, the column name, TOK_TABLE_OR_COL, the lower bound and the upper bound. If
     * the entry at size-3 is not the marker, it throws.
     */
    private void betweenOperator() {
        logger.debug("OtherOperator execute betweenOperator ");
        String upper = null;
        String lower = null;
        String expr3 = null;
        String booleanTok = null;
        String columnfamily = "";
        String qualifier = "";
        byte[] compareValue1 = null;
        byte[] compareValue2 = null;
        List<String> columnInfoList = null;
        FilterBase filter1 = null;
        FilterBase filter2 = null;

        upper = stackToken.get(stackToken.size() - 1);
        lower = stackToken.get(stackToken.size() - 2);
        expr3 = stackToken.get(stackToken.size() - 3);

        /*
         * KW_FALSE marks a BETWEEN clause (both bounds must pass);
         * KW_TRUE marks NOT BETWEEN (either side outside the bounds passes).
         */
        if (expr3.equals("TOK_TABLE_OR_COL")) {
            expr3 = stackToken.get(stackToken.size() - 4);
            booleanTok = stackToken.get(stackToken.size() - 5);
            columnInfoList = this.getColumnInformation(expr3);
            columnfamily = columnInfoList.get(0);
            qualifier = columnInfoList.get(1);

            // Bounds are encoded by HareDataType with the column's type name from metaDataType, or
            // with the String class name when no map was given. A column missing from a non-null
            // map passes null as the type name.
            HareDataType hareDataType = new HareDataType();
            if (metaDataType != null) {
                compareValue1 = hareDataType.toByteArray(metaDataType.get(expr3), lower);
                compareValue2 = hareDataType.toByteArray(metaDataType.get(expr3), upper);

            } else {
                compareValue1 = hareDataType.toByteArray(String.class.getName(), lower);
                compareValue2 = hareDataType.toByteArray(String.class.getName(), upper);
            }

            List<Filter> filters = new ArrayList<Filter>();
            FilterList filterlist = null;

            // BETWEEN 10 AND 20 becomes value >= bytes(10) AND value <= bytes(20), with both
            // bounds inclusive.
            if (booleanTok.equals("KW_FALSE")) {
                if (expr3.equals(":key")) {
                    // BinaryComparator compares the row key's bytes lexicographically with the
                    // encoded bounds.
                    filter1 = new RowFilter(CompareFilter.CompareOp.GREATER_OR_EQUAL, new BinaryComparator(compareValue1));
                    filter2 = new RowFilter(CompareFilter.CompareOp.LESS_OR_EQUAL, new BinaryComparator(compareValue2));
                    filters.add(filter1);
                    filters.add(filter2);
                } else {
                    // The byte-array constructor compares the cell value's raw bytes with the
                    // encoded bound.
                    filter1 = new SingleColumnValueFilter(
                            Bytes.toBytes(columnfamily), Bytes.toBytes(qualifier),
                            CompareFilter.CompareOp.GREATER_OR_EQUAL, compareValue1);
                    filter2 = new SingleColumnValueFilter(
                            Bytes.toBytes(columnfamily), Bytes.toBytes(qualifier),
                            CompareFilter.CompareOp.LESS_OR_EQUAL, compareValue2);
                    ((SingleColumnValueFilter) filter1).setFilterIfMissing(true);
                    filters.add(filter1);
                    ((SingleColumnValueFilter) filter2).setFilterIfMissing(true);
                    filters.add(filter2);
                }
                filterlist = new FilterList(FilterList.Operator.MUST_PASS_ALL, filters);
            } else if (booleanTok.equals("KW_TRUE")) {
                // NOT BETWEEN 10 AND 20 becomes value < bytes(10) OR value > bytes(20), so either
                // side outside the range passes.
                if (expr3.equals(":key")) {
                    filter1 = new RowFilter(CompareFilter.CompareOp.LESS, new BinaryComparator(compareValue1));
                    filter2 = new RowFilter(CompareFilter.CompareOp.GREATER, new BinaryComparator(compareValue2));
                    filters.add(filter1);
                    filters.add(filter2);
                } else {
                    filters = new ArrayList<Filter>();
                    filter1 = new SingleColumnValueFilter(
                            Bytes.toBytes(columnfamily), Bytes.toBytes(qualifier),
                            CompareFilter.CompareOp.LESS, compareValue1);
                    filter2 = new SingleColumnValueFilter(
                            Bytes.toBytes(columnfamily), Bytes.toBytes(qualifier),
                            CompareFilter.CompareOp.GREATER, compareValue2);
                    ((SingleColumnValueFilter) filter1).setFilterIfMissing(true);
                    filters.add(filter1);
                    ((SingleColumnValueFilter) filter2).setFilterIfMissing(true);
                    filters.add(filter2);
                }
                filterlist = new FilterList(FilterList.Operator.MUST_PASS_ONE, filters);
            }

            // If the boolean token is neither KW_FALSE nor KW_TRUE, filterlist is still null, and
            // this operator is pushed with a null filter, which LogicalOperator treats as
            // restricting nothing.
            setFilter(filterlist);
            stackFilter.add(this);
        } else {
            throw new UnsupportedOperationException();
        }
    }

}
