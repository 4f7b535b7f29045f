package com.welderio.hive.ql.insert;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.visitor.SQLASTVisitorAdapter;
import com.welderio.hbase.coprocessor.bean.ColumnBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.TableBean;
import com.welderio.hive.ql.dml.DMLColonHash;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class InsertStatementVisitor.
 */
public class InsertStatementVisitor extends SQLASTVisitorAdapter {

    /** The criteria bean. */
    private CriteriaBean criteriaBean = new CriteriaBean();

    /** The column beans. */
    private List<ColumnBean> columnBeans = new ArrayList<ColumnBean>();

    /** The table name pending. */
    private boolean tableNamePending = true;

    /** The colon hash parser. */
    private DMLColonHash colonHashParser;

    /**
     * Instantiates a new insert statement visitor.
     * 
     * @param colonHashParser
     *            the colon hash parser
     */
    public InsertStatementVisitor(DMLColonHash colonHashParser) {
        this.colonHashParser = colonHashParser;
    }

    /* (non-Javadoc)
     * @see com.alibaba.druid.sql.visitor.SQLASTVisitorAdapter#visit(com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr)
     */
    /**
     * Table name and Column
     * 
     * @param column
     * @return boolean
     */
    public boolean visit(SQLIdentifierExpr column) {
        // The first identifier visited is taken as the table name; every one after it is a column,
        // in visit order.
        if (tableNamePending) {
            List<TableBean> tableBeans = new ArrayList<TableBean>();
            TableBean tableBean = new TableBean();
            String tableName = column.getName();
            tableBean.setTableName(tableName);
            tableBean.setTableAlias(tableName);
            tableBeans.add(tableBean);
            criteriaBean.setTableName(tableBeans);
            tableNamePending = false;
        } else {
            ColumnBean columnBean = new ColumnBean();
            List<String> columnNames = new ArrayList<String>();
            // Column names pass through the colon hash parser before they are stored.
            columnNames.add(colonHashParser.deParser(column.getName()));
            columnBean.setColumnName(columnNames);
            columnBeans.add(columnBean);
            // The same shared list is set again each time, so the criteria always holds every
            // column seen so far.
            criteriaBean.setResultColumns(columnBeans);
        }
        return true;
    }

    /**
     * Value
     * 
     * @param valuesClause
     * @return boolean
     */
    public boolean visit(SQLInsertStatement.ValuesClause valuesClause) {
        // The rows of several VALUES clauses are kept one after another.
        List<String> values = criteriaBean.getValues();
        for (SQLExpr value : valuesClause.getValues()) {
            // Every single quote is stripped, including any inside the value, e.g. 'it''s' becomes
            // its; the value gets back its colons.
            values.add(colonHashParser.deParser(value.toString().replace("\'", "")));
        }
        criteriaBean.setValues(values);
        return true;
    }

    /**
     * Gets the criteria bean.
     * 
     * @return the criteria bean
     */
    public CriteriaBean getCriteriaBean() {
        return this.criteriaBean;
    }

    /**
     * Sets the criteria bean.
     * 
     * @param criteriaBean
     *            the new criteria bean
     */
    public void setCriteriaBean(CriteriaBean criteriaBean) {
        this.criteriaBean = criteriaBean;
    }
}
