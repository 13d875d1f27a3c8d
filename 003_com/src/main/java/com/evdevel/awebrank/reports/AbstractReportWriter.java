/*
 * Gives every report-writer callback an empty default body, so a subclass overrides only the
 * callbacks it needs. It also supplies clearSheet, which removes every cell and then every row
 * from a spreadsheet sheet so the sheet can be filled again.
 */
package com.evdevel.awebrank.reports;

import com.evdevel.awebrank.db.DomainRow;
import com.evdevel.awebrank.ui.reports.overview.rows.RowSource;
import com.evdevel.reports.IReportWriter;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.jfree.chart.JFreeChart;

public abstract class AbstractReportWriter implements IReportWriter {

	public void addRow(RowSource rowSource, DomainRow domainRows,AbstractList domains) {
	}
	
	public void populate(Collection rows, ArrayList contentDomains){
	}
	
	public void addChart(Integer row, Integer col, AbstractList items, JFreeChart chart){
	}
	
	public void setRowCount(Collection items, int size){
		
	}
	/**
	 * Walks rows from last to first and, within each row, cells from last to first, removing each
	 * cell before its row. Gaps where getRow returns null are skipped. For an empty row,
	 * getLastCellNum() - 1 falls below getFirstCellNum(), so the inner loop does not run.
	 */
	protected static void clearSheet(HSSFSheet sheet) {
		HSSFRow row = null;
		HSSFCell cell = null;
		int first = sheet.getFirstRowNum();
		int last = sheet.getLastRowNum();
		for (int i = last; i >= first; i--) {
			row = sheet.getRow(i);
			if (row != null) {
				for (int k = row.getLastCellNum() - 1; k >= row.getFirstCellNum(); k--) {
					if (row.getCell(k) != null) {
						cell = row.getCell(k);
						row.removeCell(cell);
					}
				}
				sheet.removeRow(row);
			}
		}
	}	
}
