/*
 * Builds one HBase filter from a single binary comparison when the object is constructed. Operands
 * are read from the tail of the token list, where a column name is followed by a TOK_TABLE_OR_COL
 * marker and a literal value stands alone. For a column-versus-value comparison, the value is
 * encoded to bytes by HareDataType using the column's type from metaDataType, or as a String when
 * no map is given. The row key ":key" gets a RowFilter and any other column gets a
 * SingleColumnValueFilter. The result is handed to setFilter.
 */
package com.welderio.hbase.hive.hbasefilter.Filter;

import com.welderio.hbase.coprocessor.datatype.HareDataType;
import com.welderio.hbase.hive.hbasefilter.FilterTokenConvert;

import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.filter.BinaryComparator;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.RowFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelationalOperator extends AbsOperator{
	private static final Logger logger = LoggerFactory.getLogger(RelationalOperator.class);
	
	private String operator;
	private List<String> stackToken;
	private List<AbsOperator> stackFilter;
	/**
	 * Maps a column name as it appears in the tokens to the type name given to HareDataType; it
	 * may be null.
	 */
	private Map<String, String> metaDataType;
	
	/**
	 * All fields must be assigned before execute runs, because execute reads them to build the
	 * filter eagerly.
	 */
	public RelationalOperator(String operator,List<String> stackToken,List<AbsOperator> stackFilter,Map<String,String> metaDataType)
	{
		this.operator = operator;
		this.stackToken = stackToken;
		this.stackFilter = stackFilter;
		this.metaDataType = metaDataType;
		execute();
	}
	@Override
	public void execute()
	{
		logger.debug("RelationalOperatorFilter execute");
		//Have 3 type ( column = value) ,(value = column) , (column = column)
		
		String expr1 ="";
		String expr2 ="";
		boolean isTableOrColumn1 = false;
		boolean isTableOrColumn2 = false;
		//create filter
		int stackIndex = stackToken.size() - 1;
		if (stackToken.get(stackIndex).equals("TOK_TABLE_OR_COL"))
		{
			stackIndex--;
			isTableOrColumn2 = true;
			expr2 = stackToken.get(stackIndex);
			stackIndex--;
		}
		else
		{
			isTableOrColumn2 = false;
			expr2 =  stackToken.get(stackIndex);
			stackIndex--;
		}
		
		if (stackToken.get(stackIndex).equals("TOK_TABLE_OR_COL"))
		{
			stackIndex--;
			isTableOrColumn1 = true;
			expr1 = stackToken.get(stackIndex);	
			stackIndex--;
		}
		else
		{
			isTableOrColumn1 = false;
			expr1 =  stackToken.get(stackIndex);
			stackIndex--;
		}
		// The operator is resolved before branching so the value-first case can mirror it.
		CompareFilter.CompareOp comp = getCompareOp(operator);
		Filter filter = null;
		if (isTableOrColumn1 && isTableOrColumn2)
		{
			//column = column
			filter = compositeTwoColumnFilter(expr1 , expr2 , comp);
		}
		else if (isTableOrColumn1 && !isTableOrColumn2)
		{
			//column = value
			filter = compositeOneColumnOneValueFilter(expr1 , expr2 , comp);
		}
		else if (!isTableOrColumn1 && isTableOrColumn2)
		{
			//value = column
			//convert comparator operator
			comp = convertCompareOp(comp);
			// "5 < cf:a" means cf:a > 5, so LESS was mirrored to GREATER and the operands are
			// swapped to keep the column first.
			filter = compositeOneColumnOneValueFilter(expr2 , expr1 , comp);
		}
		else if (isTableOrColumn1 || isTableOrColumn2)
		{
			throw new UnsupportedOperationException();
		}
		//value = value leaves the filter null
		setFilter(filter);
	}
	/**
	 * FilterTokenConvert turns the raw token into an enum, and only the six relational kinds below
	 * map to a CompareOp; any other kind throws.
	 */
	private CompareFilter.CompareOp getCompareOp(String token)
	{
		logger.debug("RelationalOperatorFilter getCompareOp");
		FilterTokenConvert tokenConvert = new FilterTokenConvert();
		FilterTokenConvert.EnumRelationalToken enumOperator = tokenConvert.enumRelationalTokenConvert(token);
		CompareFilter.CompareOp comp = null;
		switch(enumOperator)
		{
		case EQUAL:
			logger.debug("RelationalOperatorFilter execute EQUAL ");
			comp = CompareFilter.CompareOp.EQUAL;
			break;
		case NOT_EQUAL:
			logger.debug("RelationalOperatorFilter execute NOT_EQUAL ");
			comp = CompareFilter.CompareOp.NOT_EQUAL;
			break;
		case GREATER:
			logger.debug("RelationalOperatorFilter execute GREATER ");
			comp = CompareFilter.CompareOp.GREATER;
			break;
		case GREATER_OR_EQUAL:
			logger.debug("RelationalOperatorFilter execute GREATER_OR_EQUAL ");
			comp = CompareFilter.CompareOp.GREATER_OR_EQUAL;
			break;	
		case LESS:
			logger.debug("RelationalOperatorFilter execute LESS ");
			comp = CompareFilter.CompareOp.LESS;
			break;
		case LESS_OR_EQUAL:
			logger.debug("RelationalOperatorFilter execute LESS_OR_EQUAL ");
			comp = CompareFilter.CompareOp.LESS_OR_EQUAL;
			break;	
		default:
			throw new UnsupportedOperationException(operator);
		}
		return comp;
	}
	/**
	 * Mirrors the operator for when operands trade places: EQUAL and NOT_EQUAL stay, each ordering
	 * flips; an operator not among the six throws.
	 */
	private CompareFilter.CompareOp convertCompareOp(CompareFilter.CompareOp comp)
	{	
		logger.debug("RelationalOperatorFilter convertCompareOp");
		CompareFilter.CompareOp returnComp = null;
		// For enums, compareTo orders by declaration position, so a result of 0 means the same
		// constant.
		if (comp.compareTo(CompareFilter.CompareOp.EQUAL) == 0)
		{
			returnComp = CompareFilter.CompareOp.EQUAL;
		}
		else if (comp.compareTo(CompareFilter.CompareOp.NOT_EQUAL) == 0)
		{
			returnComp = CompareFilter.CompareOp.NOT_EQUAL;
		}
		else if (comp.compareTo(CompareFilter.CompareOp.LESS) == 0)
		{
			returnComp = CompareFilter.CompareOp.GREATER;
		}		
		else if (comp.compareTo(CompareFilter.CompareOp.LESS_OR_EQUAL) == 0)
		{
			returnComp = CompareFilter.CompareOp.GREATER_OR_EQUAL;
		}
		else if (comp.compareTo(CompareFilter.CompareOp.GREATER) == 0)
		{
			returnComp = CompareFilter.CompareOp.LESS;
		}
		else if (comp.compareTo(CompareFilter.CompareOp.GREATER_OR_EQUAL) == 0)
		{
			returnComp = CompareFilter.CompareOp.LESS_OR_EQUAL;
		}
		else
		{
			//never occurred
			throw new UnsupportedOperationException("Unvalid compareOp : "+comp);
		}	
		return  returnComp;
	}
	/**
	 * The value is encoded with the column's declared type so that BinaryComparator, which
	 * compares raw bytes, sees the same encoding as the stored cell.
	 */
	private Filter compositeOneColumnOneValueFilter(String cfColumn,String value,CompareFilter.CompareOp comp)
	{
		logger.debug("RelationalOperatorFilter compositeOneColumnOneValueFilter");
		String columnfamily = "";
		String qualifier = "";
		byte[] compareValue = null;
		Filter filter = null;
		//compare by bytearray
		HareDataType hareDataType = new HareDataType();
		if (metaDataType !=null)
		{
			compareValue = hareDataType.toByteArray(metaDataType.get(cfColumn),value);
		}
		else
		{
			compareValue = hareDataType.toByteArray(String.class.getName(),value);
		}
		
		
		//check key
		if (cfColumn.equals(":key"))
		{
			filter = new RowFilter(comp,new BinaryComparator(compareValue));
		}
		else
		{
			// The column name is split into the family at index 0 and the qualifier at index 1.
			List<String> columnInfoList = getColumnInformation(cfColumn);
			columnfamily = columnInfoList.get(0);
			qualifier = columnInfoList.get(1);
			filter = new SingleColumnValueFilter(Bytes.toBytes(columnfamily),Bytes.toBytes(qualifier),comp,compareValue);
			//skip rows that lack the column
			((SingleColumnValueFilter)filter).setFilterIfMissing(true);
		}
		
		return filter;
	}
	private Filter compositeTwoColumnFilter(String cfColumn1,String cfColumn2,CompareFilter.CompareOp comp)
	{
		logger.debug("RelationalOperatorFilter compositeOneColumnOneValueFilter");
		String columnfamily1 = "";
		String qualify1 = "";
		String columnfamily2 = "";
		String qualify2 = "";
		
		List<String> columnInfoList = null;
		Filter filter = null;
		
		// Both operands are split into family and qualifier before the row-key check.
		columnInfoList  = getColumnInformation(cfColumn1);
		columnfamily1 = columnInfoList.get(0);
		qualify1 = columnInfoList.get(1);
		
		columnInfoList  = getColumnInformation(cfColumn2);
		columnfamily2 = columnInfoList.get(0);
		qualify2 = columnInfoList.get(1);
		
		//check key
		if (!cfColumn1.equals(":key") && 
				 cfColumn2.equals(":key"))
		{
			//convert compare operator
			comp = convertCompareOp(comp);
		}

		return filter;
	}
}
