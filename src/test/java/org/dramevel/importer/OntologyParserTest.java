/*
 * Builds an ATC spreadsheet with Apache POI, runs OntologyParser.main for the atc source on it
 * with System.out captured, and compares the code-and-name lines printed. Names in all capitals,
 * as the category rows are, come out in title case, while mixed-case names stay as written.
 */
package org.dramevel.importer;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.Lists;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.dramevel.hibernate.TestDatabase;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reading the ATC classification through the ontology start.
 */
public class OntologyParserTest {
  @Rule
  public TemporaryFolder m_folder = new TemporaryFolder();


  @Test
  public void readsAtcCodesCapitalizingCategoriesOnly() throws Exception {
    TestDatabase.start();
    HSSFWorkbook workbook = new HSSFWorkbook();
    Sheet sheet = workbook.createSheet();
    // The first row is a heading, and column 1 is left empty; codes go in column 0 and names in
    // column 2.
    String[][] rows = {{"ATC code", "", "Name"}, {"A", "", "ALIMENTARY TRACT AND METABOLISM"},
        {"A01", "", "STOMATOLOGICAL PREPARATIONS"}, {"A01A", "", "STOMATOLOGICAL PREPARATIONS"},
        {"A01AA", "", "Caries prophylactic agents"}, {"A01AA01", "", "sodium fluoride"}};
    for (int x = 0; x < rows.length; x++) {
      Row row = sheet.createRow(x);
      for (int y = 0; y < rows[x].length; y++) {
        row.createCell(y).setCellValue(rows[x][y]);
      }
    }
    File file = m_folder.newFile("atc.xls");
    OutputStream out = new FileOutputStream(file);
    workbook.write(out);
    out.close();

    PrintStream stdout = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // Output is captured as UTF-8 and restored in finally, so later tests print normally even if
    // the parser throws.
    System.setOut(new PrintStream(buffer, true, "UTF-8"));
    try {
      OntologyParser.main(new String[] {"atc", file.getPath()});
    } finally {
      System.setOut(stdout);
    }
    List<String> lines = Lists.newArrayList();
    // Only lines starting with A are kept, which drops the heading and any other output. Sorting
    // makes the check independent of the printing order.
    for (String line : buffer.toString("UTF-8").split(System.lineSeparator())) {
      if (line.startsWith("A")) {
        lines.add(line);
      }
    }
    Collections.sort(lines);
    assertEquals(Arrays.asList("A\tAlimentary Tract And Metabolism", "A01\tStomatological Preparations",
        "A01A\tStomatological Preparations", "A01AA\tCaries prophylactic agents",
        "A01AA01\tsodium fluoride"), lines);
  }
}
