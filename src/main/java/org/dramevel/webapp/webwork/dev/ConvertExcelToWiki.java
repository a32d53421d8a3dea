/*
 * Takes an uploaded Excel workbook from the "dataFile" request parameter and converts it to
 * Confluence wiki markup. It then converts that markup to HTML and exposes both as the request
 * attributes "wikiText" and "htmlText" for the result view. validate rejects a missing file name,
 * or an extension other than xls or xlsx, before execute parses the file.
 */
package org.dramevel.webapp.webwork.dev;

import org.dramevel.api.MimeType;
import org.dramevel.exception.PgkbException;
import org.dramevel.util.parser.ExcelParser;
import org.dramevel.webapp.HtmlUtil;
import org.dramevel.webapp.webwork.ActionUtils;
import org.dramevel.xwork.actions.BasicAction;

/**
 * This will convert an Excel sheet into a Confluence wiki format.
 */
public class ConvertExcelToWiki extends BasicAction
{

  public void validate()
  {
    String filename = ActionUtils.getDataFilename("dataFile");
    if (filename == null)
    {
      addFieldError("dataFile", "Please specify the filename.");
    }
    else
    {
      String fileExtension = MimeType.getExtension(filename);

      if (!fileExtension.equals("xls") && !fileExtension.equals("xlsx"))
      {
        addFieldError("dataFile", "The upload file type (" + fileExtension + ") is not excel file format.");
      }
    }
  }

  @Override
  public String execute()
  {
    try
    {
      ExcelParser excelParser = new ExcelParser(ActionUtils.getDataFile("dataFile"));
      String wikiText = excelParser.toConfluence();
      setRequestAttribute("wikiText", wikiText);
      // The HTML is derived from the generated wiki text rather than from the sheet, so both views
      // show the same content; a PgkbException at either step returns INPUT.
      String htmlText = HtmlUtil.convertConfluenceToHtml(wikiText);
      setRequestAttribute("htmlText", htmlText);
    }
    catch (PgkbException ex)
    {
      String msg = "Error converting Excel file";
      addActionError(msg, msg, ex, true);
      return INPUT;
    }
    return SUCCESS;
  }
  
}
