/*
 * Processes a HAVING node in one of two ways. When its resolved post-order tokens contain no
 * aggregate token, the condition is merged into the bean's where condition with AND. The where
 * required columns and filter groups are then rebuilt through an internal WhereTackler over the
 * same bean. Otherwise, the having tree is flattened into post-order tokens in which each column
 * operand becomes C followed by its index in the bean's result columns, adding result columns as
 * needed. Those tokens are grouped and stored as the bean's having columns.
 */
package com.welderio.hive.ql.plan.criteria;

import com.welderio.ResolveSymbolConstant;
import com.welderio.hbase.coprocessor.bean.ColumnBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hive.ql.tree.parse.ResolveUtil;
import com.welderio.hive.ql.tree.parse.TreeNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.ql.parse.ASTNode;

public class HavingTackler extends CriteriaTackler {

    private final static Log LOG = LogFactory.getLog(HavingTackler.class);

    List<String> postOrderTokens = new ArrayList<String>();

    List<List<String>> havingColumns = new ArrayList<List<String>>();

    /**
     * Shares this tackler's bean and node. Only its getRequiredColumns and handleWhereCondition
     * are used, on the merged where token list.
     */
    private WhereTackler whereTackler;

    private ResolveUtil resolveUtil = new ResolveUtil();

    /**
     * Private copies of the shared symbol lists, used only for membership checks.
     */
    final List<String> betweenTokens = new ArrayList<String>(ResolveSymbolConstant.getBetweenToken());
    final List<String> nullTokens = new ArrayList<String>(ResolveSymbolConstant.getNullToken());
    final List<String> logicalTokens = new ArrayList<String>(ResolveSymbolConstant.getLogicalToken());
    final List<String> functionTokens = new ArrayList<String>(ResolveSymbolConstant.getFunctionToken());
    final List<String> keywordNullTokens = new ArrayList<String>(ResolveSymbolConstant.getKeyWordNullToken());
    final List<String> relationalTokens = new ArrayList<String>(ResolveSymbolConstant.getRelationalToken());
    final List<String> aggregateTokens = new ArrayList<String>(ResolveSymbolConstant.getAggregateToken());

    public HavingTackler(CriteriaBean bean, ASTNode node) {
        super(bean, node);
        whereTackler = new WhereTackler(bean, node);
    }

    @Override
    public void tackle() {
        List<String> checkPostTree = new ArrayList<String>();
        LOG.debug("start setHavingCondition step 1");
        resolveUtil.getWhereConditionPostOrderTree(super.node, postOrderTokens);
        LOG.debug("'not' token transformate:" + postOrderTokens);
        checkPostTree = ResolveUtil.getColumnXpr(postOrderTokens, super.bean);

        LOG.debug("result of step 1:" + checkPostTree);
        // A token counts as aggregate when its trimmed, upper-cased form is in the aggregate list.
        boolean hasAggregateColumn = false;
        for (String token : checkPostTree) {
            if (aggregateTokens.contains(token.trim().toUpperCase())) {
                hasAggregateColumn = true;
                break;
            }
        }

        // An empty token list also takes the having path, as does any condition containing an
        // aggregate.
        if ((!hasAggregateColumn) && (checkPostTree.size() > 0)) {
            setWhereFromHaving(checkPostTree);
        } else {
            TreeNode<String> havingTreeNode = resolveUtil.getReplaceTree(super.node);
            List<String> tokens = new ArrayList<String>();
            collectHavingTokens(havingTreeNode, tokens);
            havingColumns = groupHavingTokens(tokens);
            super.bean.setHavingColumns(havingColumns);
            LOG.debug("havingColumn:" + havingColumns);
        }
    }

    /**
     * Appends the having tokens to the where condition in post-order, so the result reads where
     * tokens, having tokens, AND, TOK_WHERE, root.
     */
    private void setWhereFromHaving(List<String> columns) {
        List<String> whereCondition = new ArrayList<String>();
        List<String> havingCondition = new ArrayList<String>();
        for (String column : columns) {
            // Splits table.column into where-style tokens but leaves numeric literals such as 1.5
            // or -.5 and string literals such as 'a.b' alone.
            if (ResolveUtil.isTableColumn(column)) {
                // t.c becomes t TOK_TABLE_OR_COL c ., the post-order shape that getRequiredColumns
                // and symDotOperator handle for a qualified column.
                String[] havingSplitColumn = column.split("\\.");
                havingCondition.add(havingSplitColumn[0]);
                havingCondition.add("TOK_TABLE_OR_COL");
                havingCondition.add(havingSplitColumn[1]);
                havingCondition.add(".");
            } else {
                havingCondition.add(column);
            }
        }

        // With no where condition, the comparison 1 = 1 in post-order becomes the left operand, so
        // the AND still has two operands. The where list must not be null.
        if (super.bean.getWhereCoditions().size() == 0) {
            String[] arrayColumn = { "1", "1", "=" };
            whereCondition.addAll(Arrays.asList(arrayColumn));
        } else {
            // Otherwise, the existing tokens are copied, leaving the bean's list unchanged, and
            // their last two tokens are dropped as the closing TOK_WHERE and root that are
            // appended again below. The list needs at least two tokens. For example, a
            // TOK_TABLE_OR_COL 1 > TOK_WHERE root plus having tokens b TOK_TABLE_OR_COL 2 < gives
            // a TOK_TABLE_OR_COL 1 > b TOK_TABLE_OR_COL 2 < AND TOK_WHERE root.
            whereCondition = new ArrayList<String>(super.bean.getWhereCoditions());
            whereCondition.remove(whereCondition.size() - 1);
            whereCondition.remove(whereCondition.size() - 1);
        }

        whereCondition.addAll(havingCondition);
        whereCondition.add("AND");
        whereCondition.add("TOK_WHERE");
        whereCondition.add("root");

        super.bean.setWhereCoditions(whereCondition);

        LOG.debug("set having to where condition:" + whereCondition);
        // Required columns and filter groups are recomputed from the merged list, replacing the
        // values previously stored on the bean.
        super.bean.setWhereCoditionRequiredColumns(whereTackler.getRequiredColumns(whereCondition));
        super.bean.setWhereConditionFilter(whereTackler.handleWhereCondition(whereCondition));
    }

    /**
     * Flattens the having tree into post-order tokens: children first, then the node's own text,
     * leaving out NOT, TOK_HAVING, ROOT and . in any case. The branch is chosen by the type of the
     * node itself, not its children. The function, relational and dot branches handle all children
     * at once and break, so only other nodes recurse child by child. A leaf adds just its own
     * text.
     */
    private void collectHavingTokens(TreeNode<String> node, List<String> tokens) {
        if (node != null) {
            for (int i = 0; i < node.getChild().size(); i++) {
                List<String> thisNode = new ArrayList<String>();
                // For a function node, the first child holds the function name.
                if (functionTokens.contains(node.getData().trim())) {
                    String function = node.getChild(0).getData().trim().toUpperCase();
                    // BETWEEN keeps its first two children as raw text and resolves each remaining
                    // child as an operand.
                    if (function.equals("BETWEEN")) {
                        tokens.add(node.getChild(0).getData());
                        tokens.add(node.getChild(1).getData());
                        for (int j = 2; j < node.getChild().size(); j++) {
                            thisNode = new ArrayList<String>();
                            tokens.addAll(collectOperands(node.getChild(j), thisNode, 0));
                        }
                    } else if (nullTokens.contains(function) || keywordNullTokens.contains(function)) {
                        function = node.getChild(0).getData().toUpperCase();
                        if (keywordNullTokens.contains(function)) {
                            function = function.equals("ISNOTNULL") ? "TOK_ISNOTNULL" : "TOK_ISNULL";
                        }
                        tokens.add(function);
                        thisNode = new ArrayList<String>();
                        tokens.addAll(collectOperands(node.getChild(1), thisNode, 1));
                    }

                    break;
                } else if (relationalTokens.contains(node.getData().trim())) {
                    for (int j = 0; j < node.getChild().size(); j++) {
                        thisNode = new ArrayList<String>();
                        tokens.addAll(collectOperands(node.getChild(j), thisNode, 0));
                    }
                    break;
                } else if (node.getData().trim().equals(".")) {
                    tokens.addAll(collectOperands(node, thisNode, 0));
                    break;
                } else {
                    collectHavingTokens(node.getChild(i), tokens);
                }
            }

            if ((!node.getData().trim().toUpperCase().equals("NOT"))
                    && (!node.getData().trim().toUpperCase().equals("TOK_HAVING"))
                    && (!node.getData().trim().toUpperCase().equals("ROOT")) && (!node.getData().trim().toUpperCase().equals("."))) {
                tokens.add(node.getData());
            }
            LOG.debug("checkPostTree:" + tokens);
        }
    }

    /**
     * Mode 0 converts the operand to a column index only when it references a column, so literals
     * keep their own tokens; mode 1 always converts. The returned list may be a different object
     * from the one passed in.
     */
    private List<String> collectOperands(TreeNode<String> node, List<String> tokens, int mode) {
        resolveUtil.getTreeNodePostOrder(node, tokens);
        switch (mode) {
        case 0:
            // tokens Columns is like TOK_TABLE_OR_COL ColumnName
            if (tokens.contains("TOK_TABLE_OR_COL")) {
                tokens = ResolveUtil.getColumnXpr(tokens, bean);
                replaceWithColumnIndex(tokens);
            }
            break;
        case 1:
            tokens = ResolveUtil.getColumnXpr(tokens, bean);
            replaceWithColumnIndex(tokens);
            break;
        }
        return tokens;
    }

    /**
     * Matches the resolved name list against each result column by list equality and takes the
     * first match; with no match, a copy is appended as a new result column. The list is then
     * rewritten in place to C and the index. With two result columns, a match on the second gives
     * C 1, and no match gives C 2.
     */
    private void replaceWithColumnIndex(List<String> tokens) {
        int columnIndex = -1;
        for (int k = 0; k < bean.getResultColumns().size(); k++) {
            List<String> columnName = bean.getResultColumns().get(k).getColumnName();
            if (tokens.equals(columnName)) {
                columnIndex = k;
                break;
            }
        }
        // The copy is needed because the list is emptied below; without it, the new result column
        // would hold the emptied list.
        List<String> insertResultColumn = new ArrayList<String>(tokens);
        if (columnIndex == -1) {
            ColumnBean havingColumnBean = new ColumnBean();
            havingColumnBean.setColumnName(insertResultColumn);
            bean.getResultColumns().add(havingColumnBean);
            LOG.debug("add havingcolumn to resultcolumn:" + insertResultColumn);
            columnIndex = bean.getResultColumns().size() - 1;
        }
        String[] arrayColumn = { "C", String.valueOf(columnIndex) };
        tokens.removeAll(tokens);
        tokens.addAll(Arrays.asList(arrayColumn));
        LOG.debug("convert havingcolumn '" + insertResultColumn + "' to column index:" + tokens);
    }

    /**
     * Groups the flat tokens. C and its index form one group. A between or null token starts a
     * group that runs until isOperandEnd says it ends. Any other token is a group of its own. For
     * example, C 0 5 > becomes [C, 0], [5], [>].
     */
    private List<List<String>> groupHavingTokens(List<String> postOrder) {
        List<List<String>> groupColumn = new ArrayList<List<String>>();
        String columnName = "";
        List<String> columnList = new ArrayList<String>();
        // having [`mychard`+`number`] AND [`mychard`+`number`] OR
        // [`_c1`+`_c2`] AND [`_c1`+`_c2`]
        for (int i = 0; i < postOrder.size(); i++) {
            columnName = postOrder.get(i);
            List<String> havingColumn = new ArrayList<String>();
            // The check ignores case. A C at the very end has no index to read and throws
            // IndexOutOfBoundsException.
            if (columnName.toUpperCase().equals("C")) {
                havingColumn.add(postOrder.get(i));
                havingColumn.add(postOrder.get(i + 1));
                groupColumn.add(havingColumn);
                i++;
                continue;
            } else if (betweenTokens.contains(columnName.trim().toUpperCase()) || nullTokens.contains(columnName.trim().toUpperCase())) {
                for (int j = i; j < postOrder.size(); j++) {
                    havingColumn.add(postOrder.get(j));
                    if (isOperandEnd(postOrder, j)) {
                        groupColumn.add(havingColumn);
                        // Setting i to the group's last position lets the loop resume after it.
                        // The final token always ends a group, so the inner loop always adds its
                        // group.
                        i = j;
                        break;
                    }
                }
                continue;
            }
            havingColumn.add(columnName);
            groupColumn.add(havingColumn);
        }
        return groupColumn;
    }

    /**
     * A group ends at the last token, before a logical token compared upper-cased, or at a
     * function token followed by a between token, a null token or C, these compared as written.
     */
    private boolean isOperandEnd(List<String> postOrder, int i) {
        boolean end = false;
        String token = postOrder.get(i);
        if (i == (postOrder.size() - 1)) {
            end = true;
        } else if (i + 1 <= (postOrder.size() - 1)) {
            String nextToken = postOrder.get(i + 1);
            if (logicalTokens.contains(nextToken.toUpperCase())) // AND OR
            {
                end = true;
            } else if (functionTokens.contains(token)) {
                if(betweenTokens.contains(nextToken) || nullTokens.contains(nextToken) || nextToken.equals("C")){
                    end = true;
                }
            }
        }
        return end;
    }

}
