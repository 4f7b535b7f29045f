/*
 * Maps operator token strings to enum constants so that the operator classes can switch on them.
 * Each converter upper-cases its input, so word tokens match in any case, and returns null for a
 * token it does not know. Callers must handle that null before switching.
 */
package com.welderio.hbase.hive.hbasefilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterTokenConvert {

    private static final Logger logger = LoggerFactory.getLogger(FilterTokenConvert.class);

    /**
     * LogicalOperator turns AND into a MUST_PASS_ALL filter list and OR into a MUST_PASS_ONE list.
     */
    public enum EnumLogicalToken {

        AND, OR
    };

    public enum EnumRelationalToken {

        EQUAL, NOT_EQUAL, GREATER, GREATER_OR_EQUAL, LESS, LESS_OR_EQUAL
    };

    /**
     * Tokens that OtherOperator acts on. DONOTHING marks tokens it skips, and IS_NULL, IS_NOT_NULL
     * and BETWEEN also serve as the function kinds recorded until TOK_FUNCTION arrives.
     */
    public enum EnumNormalToken {

        DONOTHING, TOK_TABLE_OR_COL, SYM_DOT, FUNCTION, IS_NULL, 
        IS_NOT_NULL, BETWEEN, LIKE, RLIKE, REGEXP, NOTLIKE, 
        NOTRLIKE, NOTREGEXP
    };

    /**
     * The LO_ constants come from the single-character tokens &, |, ^ and ~.
     */
    public enum EnumArithmeticToken {

        PLUS, SUBTRACT, MULTIPLY, DIVISION, REMINDE, LO_AND,
        LO_OR, LO_XOR, LO_NOT
    };

    /**
     * Maps a logical operator token to its enum value.
     * 
     * @return the matching EnumLogicalToken, or null if the token is unknown.
     */
    public EnumLogicalToken enumLogicalTokenConvert(String operator) {
        logger.debug("FilterTokenConvert enumLogicalTokenConvert");
        operator = operator.toUpperCase();
        // Word and symbol forms are both accepted: and, AND and && all give AND.
        if (operator.equals("AND") || operator.equals("&&")) {
            return EnumLogicalToken.AND;
        } else if (operator.equals("OR") || operator.equals("||")) {
            return EnumLogicalToken.OR;
        }

        return null;
    }

    /**
     * Maps a relational operator token to its enum value.
     * 
     * @return the matching EnumRelationalToken, or null if the token is unknown.
     */
    public EnumRelationalToken enumRelationalTokenConvert(String operator) {
        logger.debug("FilterTokenConvert enumRelationalTokenConvert");
        operator = operator.toUpperCase();
        // <=> shares EQUAL with =, and != and <> both give NOT_EQUAL.
        if (operator.equals("=") || operator.equals("<=>")) {
            return EnumRelationalToken.EQUAL;
        } else if (operator.equals("!=") || operator.equals("<>")) {
            return EnumRelationalToken.NOT_EQUAL;
        } else if (operator.equals(">")) {
            return EnumRelationalToken.GREATER;
        } else if (operator.equals(">=")) {
            return EnumRelationalToken.GREATER_OR_EQUAL;
        } else if (operator.equals("<")) {
            return EnumRelationalToken.LESS;
        } else if (operator.equals("<=")) {
            return EnumRelationalToken.LESS_OR_EQUAL;
        }

        return null;
    }

    /**
     * Maps parser token names and keywords to the action OtherOperator takes, returning null for
     * anything unrecognised.
     */
    public EnumNormalToken enumNormalTokenConvert(String operator) {
        logger.debug("FilterTokenConvert enumNormalTokenConvert");
        operator = operator.toUpperCase();
        if (operator.equals("TOK_TABLE_OR_COL")) {
            return EnumNormalToken.TOK_TABLE_OR_COL;
        } else if (operator.equals("TOK_WHERE")) {
            return EnumNormalToken.DONOTHING;
        } else if (operator.equals("NOT")) {
            return EnumNormalToken.DONOTHING;
        } else if (operator.equals(".")) {
            return EnumNormalToken.SYM_DOT;
        } else if (operator.equals("TOK_FUNCTION")) {
            return EnumNormalToken.FUNCTION;
        } else if (operator.equals("TOK_ISNULL")) {
            return EnumNormalToken.IS_NULL;
        } else if (operator.equals("TOK_ISNOTNULL")) {
            return EnumNormalToken.IS_NOT_NULL;
        } else if (operator.equals("BETWEEN")) {
            return EnumNormalToken.BETWEEN;
        } else if (operator.equals("LIKE")) {
            return EnumNormalToken.LIKE;
        } else if (operator.equals("RLIKE")) {
            return EnumNormalToken.RLIKE;
        } else if (operator.equals("REGEXP")) {
            return EnumNormalToken.REGEXP;
        } else if (operator.equals("NOTLIKE")) {
            return EnumNormalToken.NOTLIKE;
        } else if (operator.equals("NOTRLIKE")) {
            return EnumNormalToken.NOTRLIKE;
        } else if (operator.equals("NOTREGEXP")) {
            return EnumNormalToken.NOTREGEXP;
        }

        return null;
    }

    /**
     * Maps an arithmetic operator token to its enum value.
     * 
     * @return the matching EnumArithmeticToken, or null if the token is unknown.
     */
    public EnumArithmeticToken enumArithmeticTokenConvert(String operator) {
        logger.debug("FilterTokenConvert enumArithmeticTokenConvert");
        // Upper-casing leaves these one-character symbols unchanged, so matching is exact.
        operator = operator.toUpperCase();
        if (operator.equals("+")) {
            return EnumArithmeticToken.PLUS;
        } else if (operator.equals("-")) {
            return EnumArithmeticToken.SUBTRACT;
        } else if (operator.equals("*")) {
            return EnumArithmeticToken.MULTIPLY;
        } else if (operator.equals("/")) {
            return EnumArithmeticToken.DIVISION;
        } else if (operator.equals("%")) {
            return EnumArithmeticToken.REMINDE;
        } else if (operator.equals("&")) {
            return EnumArithmeticToken.LO_AND;
        } else if (operator.equals("|")) {
            return EnumArithmeticToken.LO_OR;
        } else if (operator.equals("^")) {
            return EnumArithmeticToken.LO_XOR;
        } else if (operator.equals("~")) {
            return EnumArithmeticToken.LO_NOT;
        }

        return null;
    }
}
