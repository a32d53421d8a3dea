/*
 * Reads delimited text records with a CsvReader and renders each record as one Confluence table
 * row, appended in input order. The separator comes from the constructor, and the text qualifier
 * is always a double quote.
 */
package org.dramevel.util.parser;

import com.csvreader.CsvReader;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;

import org.dramevel.exception.PgkbException;
import org.dramevel.util.ConfluenceUtils;

/**
 * Parse flat files, comma separated, tab separatd, whatever
 *
 */
public class CsvParser
{
	private CsvReader m_reader = null;
	
	public CsvParser(Reader reader, char seperator) throws PgkbException
	{
		m_reader = new CsvReader(reader, seperator);
		m_reader.setTextQualifier('"'); //TODO:Allow this to be variable
	}
	
	public String toConfluence() throws PgkbException
	{
		StringBuilder builder = new StringBuilder();
		
		try
		{
			while (m_reader.readRecord())
			{
				String[] cells = m_reader.getValues();
				builder.append(ConfluenceUtils.makeTableRow(Arrays.asList(cells)));
				
			}
		}
		catch (IOException ex)
		{
			// Read failures surface as PgkbException, and the rows built so far are discarded.
			throw new PgkbException("Unable to read stream", ex);
		}
		
		
		return builder.toString();
	}

}
