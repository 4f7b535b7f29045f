/*
 * Resolves one select or group-by expression node into a column bean whose name is the resolved
 * post-order token list of the node. Depending on the clause flag, the bean is then added to the
 * criteria bean as a group-by column or as the select column.
 */
package com.welderio.hive.ql.plan.criteria;

import com.welderio.hbase.coprocessor.bean.ColumnBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hive.ql.tree.parse.ResolveUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hive.ql.parse.ASTNode;

/**
 * Resolve TOK_SELEXPR and TOK_GROUPBY expressions.
 */
public class ExpressionTackler extends CriteriaTackler {
    
    public static final String GBY = "GBY";
    public static final String SEL = "SEL";
    
    private String clause;
    
    /**
     * Created once in the constructor and only ever appended to by tackle.
     */
    private List<String> tokens;
    
    public ExpressionTackler(CriteriaBean bean, ASTNode node,String clause) {
        super(bean, node);
        this.clause = clause;
        tokens = new ArrayList<String>();
    }

    @Override
    public void tackle() {
        ColumnBean column = new ColumnBean();

        if (node.getText().equals("TOK_SELEXPR")) {
            String name = node.getChild(0).getText();
            // An explicit alias is the second child. Otherwise a t.col expression takes its column
            // part and a bare column takes its own name, while any other expression gets no alias
            // here.
            if (node.getChildCount() == 2) {
                column.setAliasName(node.getChild(1).getText());
            } else {
                if (name.equals(".")) {
                    column.setAliasName(node.getChild(0).getChild(1).getText());
                } else if (name.equals("TOK_TABLE_OR_COL")) {
                    column.setAliasName(node.getChild(0).getChild(0).getText());
                }
            }
        }
        ResolveUtil.getPostOrderTree(node,tokens);

        column.setColumnName(ResolveUtil.getColumnXpr(tokens, bean));
        
        if(clause.equals(GBY)){
            bean.addGroupByColumn(column);
        } else {
            if (column.getAliasName() == null) {
                // An unnamed select expression is named from the current result column count: with
                // two result columns, the alias becomes _c2.
                column.setAliasName("_c" + bean.getResultColumns().size());
            }
            bean.setSelectColumn(column);
        }
    }

}
