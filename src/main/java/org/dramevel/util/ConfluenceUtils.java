/*
 * Builds one Confluence wiki table row by joining the cell strings with spaced pipe borders and
 * ending it with the system line separator.
 */
package org.dramevel.util;

import com.google.common.base.Joiner;

import java.util.List;

import org.apache.commons.io.IOUtils;

public class ConfluenceUtils {
  private final static String sf_confluenceCellBorder = "|";

  public static String makeTableRow(List<String> cells) {
    StringBuilder builder = new StringBuilder();
    builder.append(sf_confluenceCellBorder).append(" ");
    // An empty list still yields "|  |"; for cells a and b, the row is "| a | b |".
    builder.append(Joiner.on(" "+sf_confluenceCellBorder+" ").join(cells));
    builder.append(" ").append(sf_confluenceCellBorder).append(IOUtils.LINE_SEPARATOR);
    return builder.toString();
  }
}
