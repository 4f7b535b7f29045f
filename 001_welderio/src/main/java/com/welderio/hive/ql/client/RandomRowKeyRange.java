/*
 * Holds a table name and Configuration; executeRowKeyRange fills startKey and endKey, which the
 * getters return afterwards. The keys stay null when the table has no regions or the chosen region
 * has no rows. Any failure, including one while closing the scanner, table and admin, is rethrown
 * as a RuntimeException.
 */
package com.welderio.hive.ql.client;

import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Picks a random region of the table and takes the first row found in it
 * as both start key and end key.
 *
 */
public class RandomRowKeyRange {
	private Configuration configuration;
	private String tableName; 
	private byte[] startKey = null;
	private byte[] endKey = null;
	
	public RandomRowKeyRange(Configuration configuration, String tableName) {
		this.configuration = configuration;
		this.tableName = tableName;
	}

	public void executeRowKeyRange()
	{
		HBaseAdmin hbaseAdmin = null;
		HTable ht = null;		
		ResultScanner rs = null;
		try{
			hbaseAdmin = new HBaseAdmin(this.configuration);
			List<HRegionInfo> regionsInfos = hbaseAdmin.getTableRegions(Bytes.toBytes(this.tableName));
			if(regionsInfos.size() > 0 ){
				// Any region may be selected, because getRandomNumber excludes max.
				HRegionInfo region = regionsInfos.get(getRandomNumber(0, regionsInfos.size()));
				byte[] regionStartKey = region.getStartKey();
				byte[] regionEndKey = region.getEndKey();
				
				ht = new HTable(configuration,this.tableName);
				Scan scan = new Scan();
				scan.setStartRow(regionStartKey);
				// The first region has an empty start key and the last region an empty end key,
				// which HBase scans treat as unbounded.
				scan.setStopRow(regionEndKey);	
				rs = ht.getScanner(scan);
				Result r = null;
				// Only the first row is read, so start and end hold the same row key.
				if((r = rs.next()) != null){
					setStartKey(r.getRow());
					setEndKey(r.getRow());
				}
			}	
			
		}catch(Exception e){
			throw new RuntimeException(e);
		}finally{
			try {
				if(rs != null){
					rs.close();
				}
				if(ht != null){
					ht.close();
				}
				if(hbaseAdmin != null){
					hbaseAdmin.close();
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	public int getRandomNumber(int min,int max){
		// Math.random is below 1, so with min 0 and max 3 a draw of 0.99 gives 2.97, which is
		// truncated to 2.
		return (int)(min + Math.random() * (max-min));
	}

	public byte[] getStartKey() {
		return startKey;
	}

	public void setStartKey(byte[] startKey) {
		this.startKey = startKey;
	}

	public byte[] getEndKey() {
		return endKey;
	}

	public void setEndKey(byte[] endKey) {
		this.endKey = endKey;
	}	
}
