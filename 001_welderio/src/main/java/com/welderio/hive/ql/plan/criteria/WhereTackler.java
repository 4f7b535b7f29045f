/*
 * Reads a WHERE node's post-order tokens and stores three things on the criteria bean: the tokens
 * themselves, the sorted names of the columns they reference, and the filter groups built from
 * them. handleWhereCondition scans the tokens while keeping a stack of pending operands. Each
 * relational, logical, LIKE-style or function token closes a group made of itself followed by the
 * pending tokens. HavingTackler also calls getRequiredColumns and handleWhereCondition directly on
 * its merged token lists.
 */
package com.welderio.hive.ql.plan.criteria;

import com.welderio.ResolveSymbolConstant;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hive.ql.tree.parse.ResolveUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.ql.parse.ASTNode;

/**
 * Resolves the post-order tokens of a where condition into filter groups.
 */
public class WhereTackler extends CriteriaTackler {

    private final static Log LOG = LogFactory.getLog(WhereTackler.class);

    private ResolveUtil resolveUtil = new ResolveUtil();

    /**
     * Holds TOK_ISNULL, TOK_ISNOTNULL and BETWEEN markers until a TOK_FUNCTION closes them. It is
     * recreated at the start of each handleWhereCondition call.
     */
    private Stack<String> stackWhere;

    public WhereTackler(CriteriaBean bean, ASTNode node) {
        super(bean, node);
    }

    @Override
    public void tackle() {
        List<String> postOrder = new ArrayList<String>();
        resolveUtil.getWhereConditionPostOrderTree(node, postOrder);
        super.bean.setWhereCoditions(postOrder);
        super.bean.setWhereCoditionRequiredColumns(getRequiredColumns(postOrder));
        super.bean.setWhereConditionFilter(handleWhereCondition(postOrder));
        super.bean.setWhereCoditions(postOrder);
    }

    // Collects the referenced column names, sorted
    protected List<String> getRequiredColumns(List<String> postOrder) {
        LOG.debug("ResolveTokWhere getRequiredColumns");
        List<String> requiredColumns = new ArrayList<String>();

        // The map drops duplicate names, and the sort below gives natural String order whatever
        // the order of appearance.
        Map<String, String> columns = new HashMap<String, String>();
        String col = "";
        int length = postOrder.size();
        // In post-order a column name comes before TOK_TABLE_OR_COL, and t.c appears as t
        // TOK_TABLE_OR_COL c ., so at the dot the table name just recorded is removed and the
        // token before the dot is recorded. For example, a TOK_TABLE_OR_COL t TOK_TABLE_OR_COL c .
        // = yields [a, c]. A marker at index 0 would read index -1 and throw.
        for (int i = 0; i < length; i++) {
            String name = postOrder.get(i);
            if (name.equals("TOK_TABLE_OR_COL")) {
                col = postOrder.get(i - 1);
                columns.put(col, col);
            } else if (name.equals(".")) {
                columns.remove(col);
                col = postOrder.get(i - 1);
                columns.put(col, col);
            }
        }

        for (Map.Entry<String, String> entry : columns.entrySet()) {
            requiredColumns.add(entry.getValue());
        }
        Collections.sort(requiredColumns);

        return requiredColumns;
    }

    public List<List<String>> handleWhereCondition(List<String> checkPostTree) {
        LOG.debug("ResolveTokWhere handleWhereCondition");
        List<List<String>> filterGroups = new ArrayList<List<String>>();
        Stack<String> processWhereCondition = new Stack<String>();
        stackWhere = new Stack<String>();
        List<String> operators = ResolveSymbolConstant.getLogicalToken();
        List<String> relationalToken = ResolveSymbolConstant.getRelationalToken();
        List<String> other = ResolveSymbolConstant.getNormalToken();
        try {
            for (String token : checkPostTree) {
                LOG.debug("handleWhereCondition token : " + token);
                // The normal list is checked first, so a token in both it and another list is
                // handled as a normal token. Relational and logical tokens close a group in the
                // same way.
                if (other.contains(token.toUpperCase())) {
                    handleOtherToken(token, processWhereCondition, filterGroups);
                } else if (relationalToken.contains(token.toUpperCase())) {
                    handleRelationalToken(token, processWhereCondition, filterGroups);
                } else if (operators.contains(token.toUpperCase())) {
                    handleRelationalToken(token, processWhereCondition, filterGroups);
                } else if (token.toUpperCase().equals("NOT")) {
                    // NOT is skipped
                } else {
                    // Anything unrecognised, such as a column name or literal, waits on the stack
                    // as an operand.
                    processWhereCondition.push(token);
                }
            }

            // Removes the last pending token. Any exception, including this pop on an empty stack,
            // is rethrown unchecked, so no partial groups are returned.
            processWhereCondition.pop();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return filterGroups;
    }

    /**
     * The group is the operator followed by the pending tokens from bottom to top of the stack.
     * For example, a TOK_TABLE_OR_COL 5 > gives [>, a, TOK_TABLE_OR_COL, 5], and a following AND
     * with nothing pending gives [AND].
     */
    private void handleRelationalToken(String token, Stack<String> processWhereCondition, List<List<String>> filterGroups) {
        LOG.debug("ResolveTokWhere tokenHandler");
        List<String> operandsTokenHandler = new ArrayList<String>();
        if (!processWhereCondition.isEmpty()) {
            operandsTokenHandler = new ArrayList<String>(processWhereCondition);
        }
        operandsTokenHandler.add(0, token);
        processWhereCondition.clear();
        filterGroups.add(operandsTokenHandler);

    }

    private void handleOtherToken(String token, Stack<String> processWhereCondition, List<List<String>> filterGroups) {
        LOG.debug("ResolveTokWhere tokenHandlerOther");
        String upper = token.toUpperCase();
        // TOK_TABLE_OR_COL is kept as an operand, while the null and between markers are set aside
        // for the TOK_FUNCTION that closes them. TOK_WHERE, NOT and any other normal token add
        // nothing.
        if (upper.equals("TOK_TABLE_OR_COL")) {
            processWhereCondition.push(upper);
        } else if (upper.equals(".")) {
            symDotOperator(processWhereCondition);
        } else if (upper.equals("TOK_ISNULL")) {
            stackWhere.push(upper);
        } else if (upper.equals("TOK_ISNOTNULL")) {
            stackWhere.push(upper);
        } else if (upper.equals("BETWEEN")) {
            stackWhere.push(upper);
        } else if (upper.equals("LIKE")) {
            handleLikeToken(upper, processWhereCondition, filterGroups);
        } else if (upper.equals("RLIKE")) {
            handleLikeToken(upper, processWhereCondition, filterGroups);
        } else if (upper.equals("REGEXP")) {
            handleLikeToken(upper, processWhereCondition, filterGroups);
        } else if (upper.equals("NOTLIKE")) {
            handleLikeToken(upper, processWhereCondition, filterGroups);
        } else if (upper.equals("NOTRLIKE")) {
            handleLikeToken(upper, processWhereCondition, filterGroups);
        } else if (upper.equals("NOTREGEXP")) {
            handleLikeToken(upper, processWhereCondition, filterGroups);
        } else if (upper.equals("TOK_FUNCTION")) {
            kwFunction(upper, processWhereCondition, filterGroups);
        } else if (upper.equals("TOK_WHERE")) {

        } else if (upper.equals("NOT")) {

        }
    }

    /**
     * Rewrites t TOK_TABLE_OR_COL c on the stack into c TOK_TABLE_OR_COL, bottom to top, dropping
     * the table name; this is the same pair an unqualified column c leaves. Fewer than three
     * pending tokens throws EmptyStackException.
     */
    private void symDotOperator(Stack<String> processWhereCondition) {
        LOG.debug("ResolveTokWhere symDotOperator");
        String operand2 = processWhereCondition.pop();
        String operand1 = processWhereCondition.pop();
        processWhereCondition.pop();
        processWhereCondition.push(operand2);
        processWhereCondition.push(operand1);
    }

    /**
     * LIKE, RLIKE, REGEXP and their NOT forms close a group the same way relational operators do.
     */
    private void handleLikeToken(String token, Stack<String> processWhereCondition, List<List<String>> filterGroups) {
        LOG.debug("ResolveTokWhere kwLikeOperator");
        List<String> kwLikeOperator = new ArrayList<String>(processWhereCondition);
        kwLikeOperator.add(0, token);
        processWhereCondition.clear();
        filterGroups.add(kwLikeOperator);
    }

    /**
     * The group starts with the most recently set-aside marker rather than TOK_FUNCTION. For
     * example, a saved TOK_ISNULL with a and TOK_TABLE_OR_COL pending gives [TOK_ISNULL, a,
     * TOK_TABLE_OR_COL]. With no saved marker, the pop throws EmptyStackException.
     */
    private void kwFunction(String token, Stack<String> processWhereCondition, List<List<String>> filterGroups) {
        LOG.debug("ResolveTokWhere kwLikeOperator");
        List<String> functionGroup = new ArrayList<String>(processWhereCondition);
        functionGroup.add(0, stackWhere.pop());
        processWhereCondition.clear();
        filterGroups.add(functionGroup);
    }
}
