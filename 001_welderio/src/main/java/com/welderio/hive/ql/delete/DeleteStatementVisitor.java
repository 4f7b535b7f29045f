/*
 * Walks a Druid DELETE statement tree and fills a CriteriaBean with the table, the WHERE
 * conditions and the WHERE column names. Druid calls visit on each binary expression before its
 * operands. It calls endVisit on the statement after its children, so the column list is complete
 * by the time endVisit(SQLDeleteStatement) attaches it. Read the result with getCriteriaBean after
 * the statement has accepted this visitor.
 */
package com.welderio.hive.ql.delete;

import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.visitor.SQLASTVisitorAdapter;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.TableBean;
import com.welderio.hive.ql.dml.DMLColonHash;
import com.welderio.hive.ql.tree.parse.ResolveUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.ParseDriver;

public class DeleteStatementVisitor extends SQLASTVisitorAdapter {

	private CriteriaBean criteriaBean;
	private DMLColonHash dmlColonHash;
	private List<String> whereColumns;
	/**
	 * Turns true at the first binary expression and never resets, so identifiers visited from then
	 * on are recorded.
	 */
	private boolean binaryOpSeen = false;

	public DeleteStatementVisitor(DMLColonHash dmlColonHash) {
		criteriaBean = new CriteriaBean();
		this.dmlColonHash = dmlColonHash;
		whereColumns = new ArrayList<String>();
	}

	@Override
	public void endVisit(SQLIdentifierExpr x) {

		if (binaryOpSeen) {
			whereColumns.add(dmlColonHash.deParser(x.getName()));
		}

	}

	@Override
	public boolean visit(SQLBinaryOpExpr x) {

		SQLBinaryOperator op = x.getOperator();

		if (op == SQLBinaryOperator.Equality || op == SQLBinaryOperator.NotEqual
				|| op == SQLBinaryOperator.GreaterThan || op == SQLBinaryOperator.GreaterThanOrEqual
				|| op == SQLBinaryOperator.LessThan || op == SQLBinaryOperator.LessThanOrEqual) {

			String str = x.getLeft().toString();
			// A quote in the left operand means a literal sits there, so "'x' = name" is rejected.
			boolean isColumnName = str.indexOf("'") < 0;	

			if (!isColumnName) {
				throw new RuntimeException("where column name error!");
			}

		}

		// Set for every binary operator, including AND and OR, which skip the check above.
		binaryOpSeen = true;

		return true;

	}

	public void endVisit(SQLDeleteStatement x) {

		try {

			List<TableBean> tableBeans = new ArrayList<TableBean>();
			TableBean tableBean = new TableBean();

			String tableName = x.getTableName().toString();
			tableBean.setTableName(tableName);
			tableBean.setTableAlias(tableName);
			tableBeans.add(tableBean);

			criteriaBean.setTableName(tableBeans);

			if (x.getWhere() != null) {

				String sql = x.getWhere().toString();
				// The WHERE text is wrapped in a SELECT so Hive's parser can produce a tree for
				// it.
				sql = "SELECT * FROM " + tableName + " WHERE " + sql;

				ParseDriver parseDriver = new ParseDriver();
				ASTNode tree = parseDriver.parse(sql);

				ResolveUtil resolveUtil = new ResolveUtil();
				// For this SELECT shape the WHERE subtree sits at this fixed child path.
				ASTNode whereNode = (ASTNode) tree.getChild(0).getChild(1).getChild(2);

				List<String> selectConditions = new ArrayList<String>();
				List<String> cloneSelectConditions = new ArrayList<String>();

				resolveUtil.getWhereConditionPostOrderTree(whereNode, selectConditions);

				for (String condition : selectConditions) {
					condition = this.dmlColonHash.removeApostrophe(condition);
					cloneSelectConditions.add(dmlColonHash.deParser(condition));
				}

				criteriaBean.setWhereCoditions(cloneSelectConditions);
				// Where columns are attached only when a WHERE exists.
				criteriaBean.setWhereColumns(whereColumns);

			}

		} catch (Exception e) {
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
