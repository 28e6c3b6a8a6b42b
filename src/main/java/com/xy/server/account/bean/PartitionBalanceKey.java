/*
 * Composite key (id, partition) embedded in PartitionBalance, with value-based equals and hashCode
 * so that two keys holding the same values match.
 */
package com.xy.server.account.bean;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Backticks around the partition column name make the database read it as a plain identifier.
 */
@Embeddable
public class PartitionBalanceKey implements Serializable {

	@Column(name = "id", nullable = false)
	private int id;
	
	@Column(name = "`partition`", nullable = false)
	private String partition;
	
	/**
	 * JPA needs this no-arg constructor to build the key when loading rows.
	 */
	public PartitionBalanceKey(){
		
	}
	
	public PartitionBalanceKey(int id, String partition){
		this.id = id;
		this.partition = partition;
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPartition() {
		return partition;
	}

	public void setPartition(String partition) {
		this.partition = partition;
	}

	@Override
	public boolean equals(Object o){
		if (o == null || !(o instanceof PartitionBalanceKey)){
			return false;
		}
		PartitionBalanceKey oo = (PartitionBalanceKey)o;
		if (id != oo.id){
			return false;
		}
		// Two null partitions count as equal.
		if (partition == null){
			return oo.partition == null;
		} else {
			return partition.equals(oo.partition);
		}
	}
	
	@Override
	public int hashCode(){
		// Equal keys give equal sums; id 5 with a null partition hashes to 5.
		return id + (partition == null ? 0 : partition.hashCode());
	}
}
