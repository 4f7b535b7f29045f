/*
 * Turns a parsed UPDATE statement into a CriteriaBean holding the table name, one column bean and
 * one value per SET item, and, when a WHERE clause exists, its conditions and the identifiers met
 * in it. The visitor's fields fill up while child nodes are visited. endVisit of the statement
 * runs after its children, so the collected identifier names are complete when it copies them into
 * the bean. Callers read the result through getCriteriaBean once the statement has been visited.
 */
package com.welderio.hive.ql.update;

import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.statement.SQLUpdateSetItem;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;
import com.alibaba.druid.sql.visitor.SQLASTVisitorAdapter;
import com.welderio.hbase.coprocessor.bean.ColumnBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.TableBean;
import com.welderio.hive.ql.dml.DMLColonHash;
import com.welderio.hive.ql.tree.parse.ResolveUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.ParseDriver;

/**
 * Visits an UPDATE statement and collects it into a criteria bean.
 */
public class UpdateStatementVisitor extends SQLASTVisitorAdapter {
    private DMLColonHash colonHash;
    private CriteriaBean criteriaBean = new CriteriaBean();
    private List<String> columnNames = new ArrayList<String>();
    /**
     * Never reset, so every identifier visited after the first binary expression is collected,
     * including those in any later clause.
     */
    private boolean binaryOpSeen = false;

    public UpdateStatementVisitor(DMLColonHash colonHash) {
        this.colonHash = colonHash;
    }

    /**
     * Collects identifier names once a binary expression has been visited
     */
    public void endVisit(SQLIdentifierExpr x) {
        if (binaryOpSeen) {
            columnNames.add(colonHash.deParser(x.getName()));
        }
    }

    public boolean visit(SQLBinaryOpExpr x) {
        // Returning true keeps visiting the operands, so identifiers inside this expression are
        // collected as well.
        binaryOpSeen = true;
        return true;
    }

    /**
     * Then parser SQL to criteria Bean
     *
     * @param sqlUpdateStatement the UPDATE statement
     */
    public void endVisit(SQLUpdateStatement sqlUpdateStatement) {
        try {
            //Setting Table
            String tableName = sqlUpdateStatement.getTableName().toString();
            List<TableBean> listTableBean = new ArrayList<TableBean>();
            TableBean tableBean = new TableBean();
            tableBean.setTableName(tableName);
            tableBean.setTableAlias(tableName);
            listTableBean.add(tableBean);
            criteriaBean.setTableName(listTableBean);

            //Setting UPDATE SET
            List<ColumnBean> listColumnBean = new ArrayList<ColumnBean>();
            List<String> listColumnData = new ArrayList<String>();
            for (SQLUpdateSetItem sqlUpdateSetItem : sqlUpdateStatement.getItems()) {
                ColumnBean columnBean = new ColumnBean();
                // Name and alias come from the same deParser call on the column text, so they are
                // always equal.
                String columnName = colonHash.deParser(sqlUpdateSetItem.getColumn().toString());
                columnBean.setColumnName(Arrays.asList(columnName));
                String aliasName = colonHash.deParser(sqlUpdateSetItem.getColumn().toString());
                columnBean.setAliasName(aliasName);
                listColumnBean.add(columnBean);

                // All single quotes are stripped, including ones inside the value, e.g. 'it''s'
                // becomes "its"; the value gets back its colons.
                String data = colonHash.deParser(sqlUpdateSetItem.getValue().toString().replace("'", ""));
                listColumnData.add(data);
            }
            criteriaBean.setResultColumns(listColumnBean);
            criteriaBean.setValues(listColumnData);

            //Setting Where
            if (sqlUpdateStatement.getWhere() != null) {
                String whereString = sqlUpdateStatement.getWhere().toString();
                // The WHERE text is wrapped in a SELECT on the same table so the Hive parser can
                // read the condition.
                String sql = "SELECT * FROM " + tableName + " WHERE " + whereString;

                //Parser SQL then add all where condition
                ParseDriver pd = new ParseDriver();
                ASTNode ast = pd.parse(sql);
                ResolveUtil resolveUtil = new ResolveUtil();
                // Walks child 0, then child 1, then child 2 of the parse tree to reach the WHERE
                // node of that SELECT, so this depends on the exact tree shape of the built query.
                ASTNode whereNode = (ASTNode) ast.getChild(0).getChild(1).getChild(2);
                List<String> where = new ArrayList<String>();
                resolveUtil.getWhereConditionPostOrderTree(whereNode, where);

                List<String> newOrigCols = new ArrayList<String>();
                for (String e : where) {
                    // Each condition term has its apostrophes removed through removeApostrophe
                    // before deParser is applied, in the order the post-order walk yields them.
                    newOrigCols.add(colonHash.deParser(colonHash.removeApostrophe(e)));
                }
                criteriaBean.setWhereCoditions(newOrigCols);
                // Where conditions and columns are set only when a WHERE clause exists; without
                // one this method leaves both unset.
                criteriaBean.setWhereColumns(columnNames);
            }
        } catch (Exception e) {
            // Any failure, including a parse error from ParseDriver, surfaces unchecked.
            throw new RuntimeException(e);
        }
    }

    public CriteriaBean getCriteriaBean() {
        return criteriaBean;
    }

    public void setCriteriaBean(CriteriaBean criteriaBean) {
        this.criteriaBean = criteriaBean;
    }
}
