/*
 * Turns the children of a sort clause node into sort column beans and stores them on the shared
 * criteria bean as either its order-by list or its sort-by list. Each child is resolved through
 * its post-order token list into column name tokens with the ASC and DESC markers removed. The
 * direction is then read from those markers. As a side effect, each sort column is also appended
 * to the bean's result columns, after any entries already there.
 */
package com.welderio.hive.ql.plan.criteria;

import com.welderio.hbase.coprocessor.bean.ColumnBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hive.ql.tree.parse.ResolveUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.ql.parse.ASTNode;

public class CollationTackler extends CriteriaTackler {
    
    private final static Log LOG = LogFactory.getLog(CollationTackler.class);
    public static final String ORDER_BY = "orderby";
    public static final String SORT_BY = "sortby";
    
    /**
     * Only ORDER_BY is tested. Any other value, SORT_BY included, stores the columns as sort-by,
     * and a null value makes tackle throw NullPointerException.
     */
    private String sortKind;

    public CollationTackler(CriteriaBean bean, ASTNode node, String sortKind) {
        super(bean, node);
        this.sortKind = sortKind;
    }

    @Override
    public void tackle() {
        List<ColumnBean> orderByColumn = new ArrayList<ColumnBean>();
        
        for(int i = 0 ; i<node.getChildCount() ; i++){
            orderByColumn.add(toColumnBean((ASTNode) node.getChild(i)));
            LOG.debug("add order by column: " + orderByColumn.get(i).getColumnName()+" ; sequence : " + orderByColumn.get(i).getSequence());
        }

        if (sortKind.equals(ORDER_BY)) {
            bean.setOrderByColumns(orderByColumn);
        } else {
            bean.setSortByColumns(orderByColumn);
        }
    }

    /**
     * Builds the sort column for one child node and also records the same name tokens as a new
     * result column of the bean.
     */
    private ColumnBean toColumnBean(ASTNode sortNode) {
        ColumnBean sortColumn = new ColumnBean();
        List<String> columnName = new ArrayList<String>();
        List<String> postOrderTree = new ArrayList<String>();
        ResolveUtil.getPostOrderTree(sortNode, postOrderTree);
        columnName = ResolveUtil.getColumnXpr(postOrderTree, bean);
        List<String> colName = new ArrayList<String>();
        for (String str : columnName) {
            // The sort markers are removed from the name tokens.
            if (!str.equals("TOK_TABSORTCOLNAMEASC") && !str.equals("TOK_TABSORTCOLNAMEDESC")) {
                colName.add(str);
            }
        }

        // The result column gets its own copy of the name list, so a later in-place change to one
        // list does not alter the other.
        List<String> columnNames = new ArrayList<String>(colName);
        ColumnBean resultColumnBean = new ColumnBean();
        resultColumnBean.setColumnName(columnNames);
        bean.getResultColumns().add(resultColumnBean);

        sortColumn.setColumnName(colName);

        // The markers are looked for in the unresolved post-order tokens, and ASC is tested first.
        // If neither marker is present, no sequence is set.
        if (postOrderTree.contains("TOK_TABSORTCOLNAMEASC")) {
            sortColumn.setSequence("ASC");
        } else if (postOrderTree.contains("TOK_TABSORTCOLNAMEDESC")) {
            sortColumn.setSequence("DESC");
        }

        return sortColumn;
    }
}
