package org.dramevel.util.parser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.apache.commons.lang.StringUtils;

/**
 * Writes quoted cells and ends each row after m_numColumns cells. For example, with 3 columns and
 * the cells a, (empty), c the output is "a",,"c" followed by the row end delimiter.
 */
public class CSVWriter
{
	protected java.io.File m_file         = null;
	protected Writer	   m_writer = null;  
	protected int          m_numColumns   = 1;     // The number of columns per row in the CSV. Defaults to 1
	private   int          m_curColumn    = 1;     // The 1-based column the next cell is written to.
    public    char         m_text_delimiter  = '"';
    public    char         m_field_delimiter = ',';
    public    char         m_rowEnd_delimiter = '\n';
    
	
	/**
	 * 
	 * @param filename The name of the file which you write to 
	 * @throws IOException 
	 */
	public CSVWriter(String filename) throws IOException
	{
		m_file = new File(filename);
		m_writer = new FileWriter(m_file);
	}
	
	public CSVWriter(Writer writer)
	{
		m_writer = writer;
	}
	
	public void setNumColumns(int numColumns)
	{
		m_numColumns = numColumns;
	}
	
	/**
	 * Called to write a cell contents. Will automatically call writeFieldDelimiter(), which puts the correct cell size delemeter
	 * into the CSV. It won't write anything if the content is empty, but it will write the commas to keep the columns consistent.
	 * @param content The contents of the cell. It is a String regardless. this is a bit hacky, consider this carefully. may want to use Strings correctly.
	 * @throws IOException 
	 */
	public void writeCell(String content) throws IOException
	{
		if(StringUtils.isNotEmpty(content))
		{
			
			// The capacity leaves room for the two text delimiters plus one spare char.
			StringBuffer sb = new StringBuffer(content.length() + 3);
			
			sb.append(m_text_delimiter);
			sb.append(content.replace(String.valueOf(m_text_delimiter), "" + m_text_delimiter + m_text_delimiter));// embedded text delimiters are doubled
			sb.append(m_text_delimiter);
			m_writer.write(new String(sb));
		}
		//regardless....
		writeFieldDelimiter();
	}
	
	private void writeFieldDelimiter()throws IOException
	{
		
		// m_curColumn runs from 1 to m_numColumns. With m_numColumns at 1 or below, every cell
		// ends a row. Changing the count mid-row keeps the current position.
		if (m_curColumn < m_numColumns)//we are just writing a comma.
		{
			m_writer.write(m_field_delimiter);
			m_curColumn++;
		}
		else
		{
			m_writer.write(m_rowEnd_delimiter);
			m_curColumn = 1;
		}
	}
	
	/** If you want to change the default delimiters, it gets done here.
	 * 
	 * @param ch
	 */
	public void setTextDelimiter(char ch)
	{
		m_text_delimiter = ch;
	}
	
	public void setFieldDelimiter(char ch)
	{
		m_field_delimiter = ch;
		
	}
	public void setRowEndDelimiter(char ch)
	{
		m_rowEnd_delimiter = ch;
	}
	
	/**
	 * This also closes a writer that the caller passed in.
	 */
	public void close() throws IOException
	{
		m_writer.flush();
		m_writer.close();
	}

	 
	
}
