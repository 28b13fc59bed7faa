package cn.edu.pelderex.ccnt.tcmls.Model;

/**
 * A configured slot: a name for one field of one table
 */
public class Slot {
	private String name = "";
	private String table = "";
	private String field = "";

	public Slot(String name, String table, String field) {
		this.name = name;
		this.table = table;
		this.field = field;
	}

	public String getTable() {
		return this.table;
	}

	public String getField() {
		return this.field;
	}
}
