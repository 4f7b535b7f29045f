/*
 * Builds the bean's table list from the query block's aliases, each entry pairing an alias with
 * its table name. It also stores the table meta data and marks the bean as a Hive table when any
 * listed table has an HBase mapping. With no aliases, the bean is left untouched.
 */
package com.welderio.hive.ql.plan.criteria;

import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.TableBean;
import com.welderio.hive.ql.plan.QueryBlock;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.ql.parse.ASTNode;

public class TableTackler extends CriteriaTackler {
    private final static Log LOG = LogFactory.getLog(TableTackler.class);

    private QueryBlock queryBlock;

    public TableTackler(CriteriaBean bean, ASTNode node, QueryBlock queryBlock) {
        super(bean, node);
        this.queryBlock = queryBlock;
    }

    @Override
    public void tackle() {
        // resolve from clause
        List<TableBean> tables = new ArrayList<TableBean>();
        for (String alias : queryBlock.getTableAliases()) {
            TableBean tableBean = new TableBean();
            tableBean.setTableAlias(alias);
            tableBean.setTableName(queryBlock.getTabNameForAlias(alias));
            tables.add(tableBean);
            // The same growing list is stored again on each pass, so afterwards the bean holds
            // every table. The flag is only ever set to true here.
            bean.setTableName(tables);
            for (TableBean tb : bean.getTableName()) {
                String hbaseTableName = queryBlock.getHBaseTableMapping().get(tb.getTableName());
                if (hbaseTableName != null) {
                    bean.setIsHiveTable(true);
                    break;
                }
            }
            bean.setMetaDataType(queryBlock.getMultiTableMeta());
        }
    }

}
