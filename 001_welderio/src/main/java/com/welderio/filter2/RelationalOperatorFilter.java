/*
 * Turns one relational comparison from a token list into an HBase filter and stores it through
 * setFilter while the object is being constructed. execute reads the two operands from the end of
 * tokens, where a TOK_TABLE_OR_COL marker means the token before it is a column reference, and
 * parseCompareOp maps the operator string to a CompareOp through FilterTokenConvert. A column
 * compared with a literal becomes a RowFilter for ":key" and a SingleColumnValueFilter otherwise,
 * with the literal encoded by HareDataType. A comparison between two columns yields a null filter.
 */
package com.welderio.filter2;

import com.welderio.hbase.coprocessor.datatype.HareDataType;
import com.welderio.filter.FilterTokenConvert;

import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.filter.BinaryComparator;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.RowFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelationalOperatorFilter extends AbsOperator {
    private static final Logger LOG = LoggerFactory.getLogger(RelationalOperatorFilter.class);

    private String operator;
    private List<String> tokens;
    private List<AbsOperator> operands;
    /**
     * Maps a column reference such as "cf:a" to the type name HareDataType uses to encode a
     * literal compared with that column; may be null.
     */
    private Map<String , String> columnTypes;

    /**
     * execute runs last, after every field is assigned, so the filter is already set when the
     * constructor returns.
     */
    public RelationalOperatorFilter(String operator, List<String> tokens, List<AbsOperator> operands, Map<String , String> columnTypes) {
        this.operator = operator;
        this.tokens = tokens;
        this.operands = operands;
        this.columnTypes = columnTypes;
        execute();
    }

    @Override
    public void execute() {
        LOG.debug("RelationalOperatorFilter execute");
        // Operands are read backwards from the last token. Example: tokens ending in "10", "cf:a",
        // "TOK_TABLE_OR_COL" give column1 = "cf:a" as a column, and index drops by two to reach
        // "10", so column2 = "10" as a literal.
        int index = tokens.size() - 1;
        String column1, column2;
        int operand1IsColumn = 0, operand2IsColumn = 0;
        if (tokens.get(index).equals("TOK_TABLE_OR_COL")) {
            column1 = tokens.get(index - 1);
            operand1IsColumn = 1;
            index -= 2;
        } else {
            column1 = tokens.get(index--);
            operand2IsColumn = 0;
        }
        // index now points just before operand 1, and the same marker check decides whether
        // operand 2 is a column; two column operands need at least four tokens, since each reads
        // the token before its marker.
        if(tokens.get(index).equals("TOK_TABLE_OR_COL")) {
            column2 = tokens.get(index - 1);
            operand2IsColumn = 1;
        } else {
            column2 = tokens.get(index);
        }


        CompareFilter.CompareOp compareOp = parseCompareOp(operator);
        Filter filter = null;
        // For a column against a literal, a column read from the end of the list gets the mirrored
        // operator (a "<" becomes GREATER), while a column from the earlier position keeps the
        // operator unchanged. If neither operand is a column, none of the inner branches applies
        // and filter stays null.
        if(operand1IsColumn == 0 || operand2IsColumn ==0 ) {
            if(operand1IsColumn == 1 && operand2IsColumn == 0) {
                filter = compositeOneColumnOneValueFilter(column1 , column2 , convertCompareOp(compareOp));
            } else if(operand1IsColumn == 0 && operand2IsColumn == 1) {
                filter = compositeOneColumnOneValueFilter(column2 , column1 , compareOp);
            }else if(operand1IsColumn != 0 || operand2IsColumn != 0) {
                throw new UnsupportedOperationException();
            }
        }
        else {
            // Both operands are columns, so the earlier one is passed first.
            filter = compositeTwoColumnFilter(column2, column1, compareOp);
        }
        setFilter(filter);
    }

    /**
     * Each of the six relational tokens maps to the CompareOp of the same name; any other token
     * throws UnsupportedOperationException carrying the operator text.
     */
    private CompareFilter.CompareOp parseCompareOp(String operator) {
        LOG.debug("RelationalOperatorFilter getCompareOp");
        FilterTokenConvert convert = new FilterTokenConvert();
        FilterTokenConvert.RelationalToken relationalToken = convert.toRelationalToken(operator);
        CompareFilter.CompareOp compareOp = null;
        switch (relationalToken) {
            case EQUAL:
                LOG.debug("RelationalOperatorFilter execute EQUAL ");
                compareOp =  CompareFilter.CompareOp.EQUAL;
                break;
            case NOT_EQUAL:
                LOG.debug("RelationalOperatorFilter execute NOT_EQUAL ");
                compareOp = CompareFilter.CompareOp.NOT_EQUAL;
                break;

            case GREATER:
                LOG.debug("RelationalOperatorFilter execute GREATER ");
                compareOp =  CompareFilter.CompareOp.GREATER;
                break;

            case GREATER_OR_EQUAL:
                LOG.debug("RelationalOperatorFilter execute GREATER_OR_EQUAL ");
                compareOp =  CompareFilter.CompareOp.GREATER_OR_EQUAL;
                break;

            case LESS:
                LOG.debug("RelationalOperatorFilter execute LESS ");
                compareOp =  CompareFilter.CompareOp.LESS;
                break;

            case LESS_OR_EQUAL:
                LOG.debug("RelationalOperatorFilter execute LESS_OR_EQUAL ");
                compareOp =  CompareFilter.CompareOp.LESS_OR_EQUAL;
                break;
            default:
                throw new UnsupportedOperationException(operator);
        }
        return compareOp;
    }

    /**
     * Mirrors an operator for swapped operands: EQUAL and NOT_EQUAL stay the same, LESS and
     * GREATER trade places, and so do the two OR_EQUAL forms. On these enum constants, compareTo
     * == 0 holds only for the same constant.
     */
    private CompareFilter.CompareOp convertCompareOp(CompareFilter.CompareOp reverseOp) {
        LOG.debug("RelationalOperatorFilter convertCompareOp");
        CompareFilter.CompareOp compareOp = null;
        if(reverseOp.compareTo(CompareFilter.CompareOp.EQUAL) == 0 )
            compareOp = CompareFilter.CompareOp.EQUAL;
        else if(reverseOp.compareTo(CompareFilter.CompareOp.NOT_EQUAL) == 0)
            compareOp = CompareFilter.CompareOp.NOT_EQUAL;
        else if(reverseOp.compareTo(CompareFilter.CompareOp.LESS) == 0)
            compareOp = CompareFilter.CompareOp.GREATER;
        else if(reverseOp.compareTo(CompareFilter.CompareOp.LESS_OR_EQUAL) == 0)
            compareOp = CompareFilter.CompareOp.GREATER_OR_EQUAL;
        else if(reverseOp.compareTo(CompareFilter.CompareOp.GREATER) == 0)
            compareOp = CompareFilter.CompareOp.LESS;
        else if(reverseOp.compareTo(CompareFilter.CompareOp.GREATER_OR_EQUAL) == 0)
            compareOp = CompareFilter.CompareOp.LESS_OR_EQUAL;
        else
            throw new UnsupportedOperationException("Unvalid compareOp : " + reverseOp);
        return compareOp;
    }

    private Filter compositeOneColumnOneValueFilter(String columnRef, String value, CompareFilter.CompareOp compareOp) {
        LOG.debug("RelationalOperatorFilter compositeOneColumnOneValueFilter");
        Filter filter = null;
        String columnFamily= "", columnQualifier = "";
        List<String> columnFamilyAndColumnQualifier = null;
        HareDataType hareDataType = null;
        byte[] byteValue = null;
        hareDataType = new HareDataType();
        // The literal's bytes come from HareDataType using the type name listed for columnRef;
        // when there is no type map at all, the java.lang.String type name is used instead.
        if(columnTypes != null) {
            byteValue = hareDataType.toByteArray(columnTypes.get(columnRef), value);
        } else {
            byteValue = hareDataType.toByteArray(String.class.getName(), value);
        }
        // ":key" stands for the row key, so each row's key is compared through a BinaryComparator
        // rather than a cell value.
        if(columnRef.equals(":key")) {
            columnFamily = columnQualifier = ":key";
            filter = new RowFilter(compareOp,
                    new BinaryComparator(byteValue));
        } else {
            // getColumnInformation returns family at element 0 and qualifier at element 1.
            // setFilterIfMissing(true) below makes rows that lack this column get dropped instead
            // of passing.
            columnFamilyAndColumnQualifier = getColumnInformation(columnRef);
            columnFamily = columnFamilyAndColumnQualifier.get(0);
            columnQualifier = columnFamilyAndColumnQualifier.get(1);
            filter = new SingleColumnValueFilter(Bytes.toBytes(columnFamily),
                    Bytes.toBytes(columnQualifier),
                    compareOp,
                    byteValue);
            ((SingleColumnValueFilter) filter).setFilterIfMissing(true);
        }

        return filter;
    }

    /**
     * Both references go through getColumnInformation, ":key" included, before the operator check
     * below.
     */
    private Filter compositeTwoColumnFilter(String columnRef1, String columnRef2, CompareFilter.CompareOp compareOp) {
        LOG.debug("RelationalOperatorFilter compositeOneColumnOneValueFilter");
        String columnFamily1 ="",
                columnFamily2 = "",
                columnQualifier1 = "",
                columnQualifier2 = "";
        Filter filter = null;
        List<String> columnFamilyAndColumnQualifier = null;
        columnFamilyAndColumnQualifier = getColumnInformation(columnRef1);
        columnFamily1 = columnFamilyAndColumnQualifier.get(0);
        columnQualifier1 = columnFamilyAndColumnQualifier.get(1);
        columnFamilyAndColumnQualifier = getColumnInformation(columnRef2);
        columnFamily2 = columnFamilyAndColumnQualifier.get(0);
        columnQualifier2 = columnFamilyAndColumnQualifier.get(1);
        if(!columnRef1.equals(":key") && columnRef2.equals(":key")) {
            // only checks that the operator can be converted; the result is not used
            convertCompareOp(compareOp);
        }
        // no filter is built for a comparison between two columns
        return filter;
    }



}
