// Stand-in for the host's Table: named columns and a row of Values each.
package com.wm.util;

import java.util.ArrayList;
import java.util.List;

public class Table {
	private final String[] columns;
	private final List<Values> rows = new ArrayList<Values>();

	public Table(String[] columns) {
		this.columns = columns.clone();
	}

	public void addRow(Values row) {
		rows.add(row);
	}

	public String[] getColumnNames() {
		return columns.clone();
	}

	public Values[] getValues() {
		return rows.toArray(new Values[rows.size()]);
	}
}
