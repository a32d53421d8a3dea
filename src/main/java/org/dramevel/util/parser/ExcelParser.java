package org.dramevel.util.parser;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.dramevel.exception.PgkbException;
import org.dramevel.util.ConfluenceUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read Excel files and write the contents of a single page as Confluence table mark-up.
 * It is VERY simple. If you want sane mark-up, use tab
 * separated files.
 * <p/>
 * Uses Apache POI.
 */
public class ExcelParser {
  private static final Logger sf_logger = LoggerFactory.getLogger(ExcelParser.class);

  private static final String sf_trueString = "True";
  private static final String sf_falseString = "False";

  private Workbook m_workbook = null;


  /**
   * Construct the Excel parser with a file.
   *
   * @param file the file to convert
   * @throws PgkbException exception related to processing or reading.
   */
  public ExcelParser(File file) throws PgkbException {
    InputStream inputStream = null;
    if (file != null && file.exists()) {
      try {
        inputStream = new FileInputStream(file);

        m_workbook = WorkbookFactory.create(inputStream);
      }
      catch (Exception ex) {
        // A PgkbException is passed through as is rather than wrapped again.
        if (ex instanceof PgkbException) {
          throw (PgkbException) ex;
        }
        throw new PgkbException("Error reading workbook for conversion", ex);
      }
      finally {
        // The workbook is fully built before the stream is closed here.
        IOUtils.closeQuietly(inputStream);
      }
    } else {
      throw new PgkbException("File does not exist");
    }
  }

  /**
   * The caller keeps ownership of the stream, and it is not closed here.
   */
  public ExcelParser(InputStream inputStream) throws PgkbException {
    try {
      m_workbook = WorkbookFactory.create(inputStream);
    }
    catch (Exception ex) {
      throw new PgkbException("Error reading workbook for conversion", ex);
    }
  }


  /**
   * Converts the sheet at the given index to Confluence table mark-up and appends it to the builder.
   */
  private void convertSheetToConfluence(int sheetIndex, StringBuilder builder) throws PgkbException {
    Row row;
    Sheet sheet = m_workbook.getSheetAt(sheetIndex);
    if (sheet == null) {
      throw new PgkbException("No sheet at index " + sheetIndex);
    }

    // we include ALL ROWS no matter what (ie we include header and body)
    int minCellCount = 1000;
    int maxCellCount = 0;

    // The first pass finds the widest column span over all rows, so every row gets the same number
    // of cells. The minimum starts at 1000, so a sheet with no rows fails the check below.
    Iterator<Row> rit = sheet.rowIterator();
    Cell cell;

    // we withhold the emission of the table until we know exactly how many columns is in the row with the most
    // if all rows are populated completely, this will be very simple. If not, it will become a more complex.

    while (rit.hasNext()) {
      row = rit.next();
      maxCellCount = row.getLastCellNum() > maxCellCount ? row.getLastCellNum() : maxCellCount;
      minCellCount = row.getFirstCellNum() < minCellCount ? row.getFirstCellNum() : minCellCount;
    }

    // An empty sheet, or any row reporting a negative first or last cell number, aborts the whole
    // sheet.
    if (minCellCount < 0 || maxCellCount < 0 || maxCellCount < minCellCount) {
      throw new PgkbException("Couldn't parse row begin/end");
    }

    rit = sheet.rowIterator();
    while (rit.hasNext()) {
      row = rit.next();
      if (sf_logger.isDebugEnabled()) {
        sf_logger.debug("Row " + row.getRowNum() + " length: " + row.getPhysicalNumberOfCells());
      }
      List<String> rowList = Lists.newArrayList();
      // The upper bound is exclusive, matching getLastCellNum. For example, a row filling columns
      // 1 to 3 and another filling 0 to 2 give min 0 and max 4, so columns 0 to 3 are emitted.
      for (int i = minCellCount; i < maxCellCount; i++) {
        cell = row.getCell(i);  //even though it seems insane, it is sometimes going to be null
        if (sf_logger.isDebugEnabled()) {
          sf_logger.debug("Cell " + row.getRowNum() + ":" + i + " " + getStringCellContent(cell));
        }
        rowList.add(getStringCellContent(cell));
      }
      builder.append(ConfluenceUtils.makeTableRow(rowList));
    }

  }


  /**
   * Conversion, in itself.
   *
   * @throws PgkbException
   */
  public String toConfluence() throws PgkbException {
    StringBuilder builder = new StringBuilder();

    convertSheetToConfluence(0, builder);

    return builder.toString();
  }

  public String allSheetsToConfluence() throws PgkbException {
    StringBuilder builder = new StringBuilder();

    // Sheets are separated by a blank line, and none is added before the first.
    for (int s = 0; s < m_workbook.getNumberOfSheets(); s++) {
      if (builder.length() > 0) {
        builder.append(IOUtils.LINE_SEPARATOR).append(IOUtils.LINE_SEPARATOR);
      }
      convertSheetToConfluence(s, builder);
    }
    return builder.toString();
  }


  /**
   * Attempts to normalize the cell content according to the datatype.
   *
   * @param cell the cell to get the content from
   * @return the string content of the cell item
   */
  private static String getStringCellContent(Cell cell) {
    String cellContent = " ";
    // Missing cells become a single space so each row keeps its column count.
    if (cell == null)
    {
      return cellContent;
    }
    int cellType = cell.getCellType() == Cell.CELL_TYPE_FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
    switch (cellType) {
      case Cell.CELL_TYPE_NUMERIC: // cell.getNumericCellValue();
        // Whole numbers drop the fraction: 3.0 becomes "3", while 2.5 stays "2.5".
        if (cell.getNumericCellValue() % 1 == 0) {
          cellContent = String.valueOf((long) cell.getNumericCellValue());
        } else {
          cellContent = String.valueOf(cell.getNumericCellValue());
        }
        break;

      case Cell.CELL_TYPE_STRING: // cell.getStringCellValue();
        cellContent = cell.getStringCellValue();
        break;
      case Cell.CELL_TYPE_FORMULA:
        cellContent = cell.getStringCellValue();
        break;
      case Cell.CELL_TYPE_BOOLEAN: // cell.getBooleanCellValue();
        cellContent = cell.getBooleanCellValue() ? sf_trueString : sf_falseString;

        break;
      // Blank, error and any other cell types fall back to a single space.
      default:
        break;
    }
    return cellContent;
  }


  // -----------------------------------------------------------------------
  // ACCESSORS / Mutators
  // -----------------------------------------------------------------------
  public Workbook getWorkbook() {
    return m_workbook;
  }
}
