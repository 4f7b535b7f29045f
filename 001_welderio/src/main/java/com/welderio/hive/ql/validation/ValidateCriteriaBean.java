package com.welderio.hive.ql.validation;

import com.welderio.hbase.coprocessor.bean.ColumnBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;

import org.apache.hadoop.hive.ql.parse.SemanticException;

public class ValidateCriteriaBean extends ValidationHandler {

    private CriteriaBean criteriaBean = new CriteriaBean();

    public ValidateCriteriaBean(CriteriaBean criteriaBean) {
        this.criteriaBean = criteriaBean;
    }

    /**
     * Group Key's regular expression
     *
     * @return error message, or an empty string when valid
     */
    private String checkGroupByColumns() {
        String errMsg = "";

        // checkGroupByColumns is not called from validate.
        for (ColumnBean columnBean : criteriaBean.getGroupByColumns()) {
            for (String key : columnBean.getColumnName()) {
                // Allows only ASCII letters and digits, so "cf:col" or "a_b" fails.
                if (!key.matches(ValidateRegExpression.regExpressionNormalString)) {
                    errMsg = "'Group By' column express must be aA>zZ-0->9 ";
                    break;
                }
            }
            // Stops at the first failing column so the message is reported once.
            if (!errMsg.equals("")) {
                break;
            }
        }

        return errMsg;
    }

    /**
     * No additional rules are checked yet.
     *
     * @return always an empty string
     */
    private String checkAdditionalRules() {
        return "";
    }

    private String checkSelectColumns() {
        return "";
    }


    /**
     * Entry point of all checks.
     */
    @Override
    public void validate() throws SemanticException {

        // Both checks return empty strings, so validate never throws here.
        throwIfError(checkAdditionalRules());
        throwIfError(checkSelectColumns());


    }

}
