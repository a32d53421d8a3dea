package org.dramevel.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Iterates over the rows of a POI worksheet, from a start row to the last row, giving each row as
 * a list of the text of its first columns. Every list has exactly the requested number of entries:
 * a missing row or cell gives empty strings. Cell text is what the spreadsheet shows (numbers
 * formatted, formulas evaluated), trimmed.
 */
public class PoiWorksheetIterator implements Iterator<List<String>> {
  private final Sheet m_sheet;
  private final int m_numColumns;
  private final int m_lastRow;
  private final DataFormatter m_formatter = new DataFormatter();
  private final FormulaEvaluator m_evaluator;
  private int m_nextRow;


  /**
   * @param sheet the worksheet to read
   * @param startRow the 0-based index of the first row to return (e.g. 1 skips a header row)
   * @param numColumns the number of columns, from the first, to read from each row
   */
  public PoiWorksheetIterator(Sheet sheet, int startRow, int numColumns) {
    m_sheet = sheet;
    m_numColumns = numColumns;
    m_nextRow = Math.max(startRow, 0);
    m_lastRow = sheet.getPhysicalNumberOfRows() == 0 ? -1 : sheet.getLastRowNum();
    m_evaluator = sheet.getWorkbook().getCreationHelper().createFormulaEvaluator();
  }

  @Override
  public boolean hasNext() {
    return m_nextRow <= m_lastRow;
  }

  @Override
  public List<String> next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    Row row = m_sheet.getRow(m_nextRow);
    m_nextRow++;
    List<String> data = new ArrayList<String>(m_numColumns);
    for (int i = 0; i < m_numColumns; i++) {
      Cell cell = row == null ? null : row.getCell(i);
      if (cell == null) {
        data.add("");
      } else {
        data.add(m_formatter.formatCellValue(cell, m_evaluator).trim());
      }
    }
    return data;
  }

  /**
   * Not supported: the worksheet is read only.
   */
  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }
}
