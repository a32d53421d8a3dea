/*
 * Turns allele tables from the site's gene pages, or from saved HTML files, into tab-separated
 * files, then rewrites each into a fixed-column curation layout. For each page, main calls
 * parseHtml and then formatTsvFile. parseHtml takes the gene name from the page title, cuts out
 * the data table and streams it through one StAX reader in tryParseHtml. parseColumnHeaders reads
 * the header rows and parseData continues from where it stopped. formatTsvFile then reads that raw
 * file back and writes a "-formatted" copy beside it.
 */
package org.dramevel.importer;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dramevel.exception.PgkbException;
import org.dramevel.util.Timer;

/**
 * Scrapes HTML from a public-facing web site. 
 */
public class CytochromeP450Importer {
	/**
	 * Kinds of recognised columns; formatTsvFile treats any header that matches none of them as a
	 * phenotype column.
	 */
	private enum ColType { ALLELE_COL, PROTEIN_COL, VARIANT_COL, EFFECT_COL, TRIVIAL_NAME_COL, REFERENCES_COL }
	/**
	 * Keys are lower-case header prefixes. No key is a prefix of another, so the unordered HashMap
	 * lookup in getIgnorableColumn gives the same answer whatever the iteration order.
	 */
	private static final Map<String, ColType> sf_ignorableColumns = Maps.newHashMap();
	
	static {
		sf_ignorableColumns.put("allele", ColType.ALLELE_COL);
		sf_ignorableColumns.put("protein", ColType.PROTEIN_COL);
		sf_ignorableColumns.put("nucleotide changes", ColType.VARIANT_COL);
		sf_ignorableColumns.put("effect", ColType.EFFECT_COL);
		sf_ignorableColumns.put("trivial name", ColType.TRIVIAL_NAME_COL);
		sf_ignorableColumns.put("trivial_name", ColType.TRIVIAL_NAME_COL);
		sf_ignorableColumns.put("references", ColType.REFERENCES_COL);
	}
	/**
	 * Case-insensitive; group 1 becomes the gene name and the output file name. Without DOTALL the
	 * title must not contain a line break.
	 */
	private static final Pattern sf_title = Pattern.compile("<[Tt][Ii][Tt][Ll][Ee]>(.*?)</[Tt][Ii][Tt][Ll][Ee]>");
	// matches the first table
	private static final Pattern sf_dataTable1Pattern = Pattern.compile("(<table.*?>.*?</table>)");
	// matches the 2nd table
	private static final Pattern sf_dataTable2Pattern = Pattern.compile("<table.*?>.*?(<table.*?>.*?</table>).*?</table>");
	/**
	 * Used both for the front page scraped by getDataPages and for the per-page URLs built in
	 * main.
	 */
	private static final String sf_hostName = "www.cypalleles.ki.se";
	/**
	 * Null means the TSV files are written relative to the current directory.
	 */
	private File m_workingDir;


	/**
	 * An optional first argument sets the output directory; the arguments after it are saved
	 * pages (HTML files) to read instead of the web site. Any exception ends the whole run, not
	 * just the current page.
	 */
	public static void main(String[] args) {
		try {
			CytochromeP450Importer cypImporter = new CytochromeP450Importer();
			if (args.length >= 1) {
				cypImporter.setWorkingDir(new File(args[0]));
			}
			// further arguments are saved pages, read instead of the web site
			List<URL> pages = Lists.newArrayList();
			// Arguments from index 1 onward become file: URLs, so saved pages go through the same
			// parseHtml path as live ones.
			for (int y = 1; y < args.length; y++) {
				pages.add(new File(args[y]).toURI().toURL());
			}
			// The site is only scraped when no saved pages were given.
			if (pages.isEmpty()) {
				for (String page : cypImporter.getDataPages()) {
					// Each page path already starts with "/", because getDataPages keeps the text
					// from the last slash.
					pages.add(new URL("http", sf_hostName, page));
				}
			}
			System.out.println(pages.size() + " pages");
			int x = 0;
			Timer timer = new Timer();
			for (URL page : pages) {
				Timer subTimer = new Timer();
				System.out.println(++x + ": " + page);
				File file = cypImporter.parseHtml(page);
				System.out.println(subTimer.getElapsedTimeString());
				// Resetting lets the parse stage and the reformat stage be timed separately.
				subTimer.reset();
				System.out.println("Reformatting...");
				cypImporter.formatTsvFile(file);
				System.out.println(subTimer.getElapsedTimeString());
			}
			System.out.println(timer.getElapsedTimeString());
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * A null argument is ignored and keeps the current directory; a path that is not a directory
	 * throws.
	 */
	public void setWorkingDir(File workingDir) {
		if (workingDir != null) {
			if (!workingDir.isDirectory()) {
				throw new IllegalArgumentException("Not a directory");
			}
			m_workingDir = workingDir;
		}
	}
	
	
	/**
	 * Keeps the text after the last "/" and replaces the last extension with ".tsv". For example,
	 * "a/b.c.htm" gives "b.c.tsv" and "CYP2D6" gives "CYP2D6.tsv". The result therefore always
	 * contains a dot, which formatTsvFile relies on.
	 */
	private String getTsvFilename(String origFilename) {
		int idx = origFilename.lastIndexOf("/");
		if (idx > -1) {
			origFilename = origFilename.substring(idx+1);
		}
		idx = origFilename.lastIndexOf(".");
		if (idx > -1) {
			return origFilename.substring(0, idx) + ".tsv";
		}
		return origFilename+".tsv";
	}
	
	
	public File parseHtml(URL url) throws PgkbException {
			
		try {
			String data = HtmlImportUtils.getCleanHtml(url);
			Matcher m = sf_title.matcher(data);
			if (!m.find()) {
				throw new PgkbException("Cannot find title");
			}
			String gene = m.group(1);
	
			// The nested-table pattern is tried first. Its group 1 runs from the second "<table"
			// to the nearest "</table>", and it needs another "</table>" after that. If it finds
			// nothing, the first table is used.
			m = sf_dataTable2Pattern.matcher(data);
			if (!m.find()) {
				// try first pattern
				m = sf_dataTable1Pattern.matcher(data);
				if (!m.find()) {
					throw new PgkbException("Cannot find main data table");
				}
			}
			// From here on only the table markup is parsed, not the whole page.
			data = m.group(1);
			
			File file;
			if (m_workingDir != null) {
				file = new File(m_workingDir, getTsvFilename(gene));
			} else {
				file = new File(getTsvFilename(gene));
			}
	
			boolean parseComplete = false;
			// strip elements with unbound prefixes until the table parses
			do {
				try {
					tryParseHtml(data, file);
					parseComplete = true;
				} catch (XMLStreamException ex) {
					if (!ex.getMessage().contains("http://www.w3.org/TR/1999/REC-xml-names-19990114#ElementPrefixUnbound?")) {
						throw ex;
					} else {
						// The element name is the message text after its last "&".
						String elemName = ex.getMessage().substring(ex.getMessage().lastIndexOf("&")+1);
						data = HtmlImportUtils.removeHtmlElement(data, elemName);
					}
				}
			} while (!parseComplete);
			return file;
		} catch (IOException ex) {
			throw new PgkbException("Cannot read HTML file " + url, ex);
		} catch (XMLStreamException ex) {
			throw new PgkbException("Error parsing XHTML for " + url, ex);
		}
	}
	

	public void tryParseHtml(String data, File targetFile) throws IOException, XMLStreamException {
		Reader reader = new StringReader(data);
		XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
		// DTD processing and external entities are switched off, so the fragment is parsed on its
		// own content.
		xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		XMLStreamReader parser = xmlInputFactory.createXMLStreamReader(reader);
		PrintWriter writer = null;
		try {
			writer = new PrintWriter(new FileWriter(targetFile));
			// The order matters: both methods share one reader, and parseData picks up the rows
			// that follow the header rows.
			parseColumnHeaders(parser, writer);
			parseData(parser, writer);
		} finally {
			// The writer is closed even when parsing fails; a partly written file is left behind
			// for the retry to overwrite.
			IOUtils.closeQuietly(writer);
		}
	}
	
	
	public void formatTsvFile(File file) throws PgkbException {
		int fileIdx = file.getName().lastIndexOf(".");
		// For "CYP2D6.tsv" the gene is "CYP2D6" and the output is "CYP2D6-formatted.tsv" in the
		// same directory.
		String gene = file.getName().substring(0, fileIdx);
		String cleanFilename = gene+"-formatted"+file.getName().substring(fileIdx);
		File cleanFile = new File(file.getParentFile(), cleanFilename);
		BufferedReader reader = null;
		PrintWriter writer = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			writer = new PrintWriter(new FileWriter(cleanFile));

			// One timestamp is computed per file and shared by every output row.
			String automaticText = "Automatic;" + SimpleDateFormat.getDateTimeInstance().format(new Date());
			// Finds a bracketed http URL in a header; group(0) keeps the brackets.
			Pattern geneUrlPattern = Pattern.compile("\\[(http://.*?)\\]");
			// Maps column index to header text for unrecognised columns. Iteration follows HashMap
			// order, not insertion order.
			Map<Integer, String> phenoColumns = Maps.newHashMap();
			String line;
			int lineCount = 0;
			String geneUrl = null;
			int alleleColumn = -1;
			int variantCdnaColumn = -1;
			int variantGeneColumn = -1;
			int referencesColumn = -1;
			while ((line = reader.readLine()) != null) {
				String[] cols = line.split("\t");

				if (lineCount++ == 0) {
					for (int x = 0; x < cols.length; x++) {
						String col = cols[x];
						ColType colType = getIgnorableColumn(col);
						if (colType == null) {
							phenoColumns.put(x, col);
						} else {
							switch (colType) {
								case ALLELE_COL:
									alleleColumn = x;
									break;
								case REFERENCES_COL:
									referencesColumn = x;
									break;
								case VARIANT_COL:
									// A cDNA variant column sets the label only if none is set
									// yet, while a gene column always overwrites it. So with
									// headers "Nucleotide changes cDNA" and "Nucleotide changes
									// Gene", the RS ID header ends with " (gene)".
									String lcCol = col.toLowerCase();
									if (lcCol.contains("cdna")) {
										variantCdnaColumn = x;
										if (geneUrl == null) {
											Matcher m = geneUrlPattern.matcher(col);
											if (m.find()) {
												geneUrl = " (cDNA) " + m.group(0);
												break;
											}
											geneUrl = " (cDNA)";
										}
										break;
									}
									if (lcCol.contains("gene")) {
										variantGeneColumn = x;
										Matcher m = geneUrlPattern.matcher(col);
										if (m.find()) {
											geneUrl = " (gene) " + m.group(0);
											break;
										}
										geneUrl = " (gene)";
										break;
									}
									break;
								default:
									break;
							}
						}
					}
					// print header
					writer.print("Golden Path Position\tRS ID");
					// The variant label and any URL are appended to the "RS ID" header, because
					// that column receives the variant text.
					if (geneUrl != null) {
						writer.print(geneUrl);
					}
					writer.println("\tCuration Type\tDescription/Function\tEvidence\tHGNC Gene\tVariant Common Name\tDrug");
				} else {
					// lineCount was already incremented, so the message reports the 1-based line
					// number.
					if (cols.length < 3) {
						System.out.println("Skipping row " + lineCount + " (insufficient # of columns)");
						continue;
					}
					// This loop only checks whether any phenotype cell is non-blank. The first
					// such cell produces one output row and breaks, so each input row yields at
					// most one line.
					for (int idx : phenoColumns.keySet()) {
						if (idx < cols.length && !StringUtils.isBlank(StringUtils.strip(cols[idx]))) {
							writer.print("\t");
							// The gene-level variant is preferred over the cDNA variant when both
							// columns exist.
							if (variantGeneColumn != -1 && cols.length > variantGeneColumn) {
								writer.print(cols[variantGeneColumn]);
							} else if (variantCdnaColumn != -1 && cols.length > variantCdnaColumn) {
								writer.print(cols[variantCdnaColumn]);
							}
							writer.print("\t");
							writer.print(automaticText);
							writer.print("\t");
							StringBuilder phenoBuilder = new StringBuilder();
							for (int colId : phenoColumns.keySet()) {
								if (cols.length > colId) {
									if (phenoBuilder.length() > 0) {
										phenoBuilder.append("; ");
									}
									// Every phenotype column present is joined, blank ones
									// included. For example, value "none" under header "activity"
									// gives "none activity".
									phenoBuilder.append(cols[colId]).append(" ").append(phenoColumns.get(colId));
								}
							}
							writer.print(phenoBuilder.toString());
							writer.print("\t");
							if (referencesColumn != -1 && cols.length > referencesColumn) {
								writer.print(cols[referencesColumn]);
							}
							writer.print("\t");
							writer.print(gene);
							writer.print("\t");
							if (alleleColumn != -1 && cols.length > alleleColumn) {
								writer.print(cols[alleleColumn]);
							}
							writer.println("\t");
							// The Golden Path Position and Drug fields stay empty in every row.
							break;
						}
					}
				}
			}
		} catch (IOException ex) {
			throw new PgkbException("Cannot accessing file", ex);
		} finally {
			IOUtils.closeQuietly(reader);
			IOUtils.closeQuietly(writer);
		}
	}
	
	
	/**
	 * Returns the column type if the column can be ignored/skipped when labeled by the given name,
	 * otherwise null.
	 */
	private ColType getIgnorableColumn(String colName) {
		// Prefix match on the lower-cased name, so "Allele name" gives ALLELE_COL.
		colName = colName.toLowerCase();
		for (String col : sf_ignorableColumns.keySet()) {
			if (colName.startsWith(col)) {
				return sf_ignorableColumns.get(col);
			}
		}
		return null;
	}
	

	private void parseData(XMLStreamReader parser, PrintWriter writer)
			throws XMLStreamException {

		StringBuilder contentBuilder = new StringBuilder();
		// Reset to 1 for each cell without a colspan, so one attribute never carries over to later
		// cells.
		int colSpan = 1;

		for (int event = parser.next();
		     event != XMLStreamConstants.END_DOCUMENT;
		     event = parser.next()) {

			String elemName = parser.isStartElement() || parser.isEndElement() ? parser.getLocalName() : null;
			switch (event) {
				case XMLStreamConstants.START_ELEMENT:
					if (elemName.equals("a")) {
						// The anchor markup is kept in the cell text and closed at its end tag, so
						// cleanLinks can rewrite the whole link afterwards.
						HtmlImportUtils.buildElement(parser, contentBuilder, "a");
					} else if (elemName.equals("td")) {
						String attr = HtmlImportUtils.getAttribute(parser, "colspan");
						if (attr != null) {
							colSpan = Integer.parseInt(attr);
						} else {
							colSpan = 1;
						}
					}
					break;
				case XMLStreamConstants.END_ELEMENT:
					if (elemName.equals("a")) {
						contentBuilder.append("</a>");
					} else if (elemName.equals("td")) {
						// An empty cell still writes a tab, so later cells stay under their
						// headers.
						String content = "\t";
						if (contentBuilder.length() > 0) {
							content = HtmlImportUtils.cleanLinks(contentBuilder.toString())+"\t";
							contentBuilder.delete(0, contentBuilder.length());
						}
						// A spanned value is repeated: colspan 2 with "x" writes "x\tx\t",
						// matching the duplicated header columns.
						for (int x = 0; x < colSpan; x++) {
							writer.print(content);
						}
					} else if (elemName.equals("tr")) {
						// Each row ends its line, leaving a trailing tab before the newline.
						writer.println();
					}
					break;
				case XMLStreamConstants.CHARACTERS:
					contentBuilder.append(parser.getText());
					break;
			}
		}
	}


	/**
	 * A first-row cell with colspan n is added n times, and each position is queued. Second-row
	 * cells are then appended to the queued positions in order. For example, "Allele" followed by
	 * "Nucleotide changes" with colspan 2, then second-row cells "cDNA" and "Gene", give "Allele",
	 * "Nucleotide changes cDNA" and "Nucleotide changes Gene".
	 */
	private void parseColumnHeaders(XMLStreamReader parser, PrintWriter writer)
			throws XMLStreamException {

		StringBuilder contentBuilder = new StringBuilder();
		List<String> columns = Lists.newArrayList();
		Queue<Integer> doubleColumnIndexes = Lists.newLinkedList();
		// Zero means no colspan attribute has been seen for the current cell.
		int colSpan = 0;
		int rowCount = 0;
		for (int event = parser.next(); event != XMLStreamConstants.END_DOCUMENT; event = parser.next()) {
			String elemName = parser.isStartElement() || parser.isEndElement() ? parser.getLocalName() : null;
			switch (event) {
				case XMLStreamConstants.START_ELEMENT:
					if (elemName.equals("a")) {
						HtmlImportUtils.buildElement(parser, contentBuilder, "a");
					} else if (elemName.equals("td")) {
						String attr = HtmlImportUtils.getAttribute(parser, "colspan");
						if (attr != null) {
							colSpan = Integer.parseInt(attr);
						}
					}
					break;
				case XMLStreamConstants.END_ELEMENT:
					if (elemName.equals("a")) {
						contentBuilder.append("</a>");
					} else if (elemName.equals("td")) {
						// Empty header cells add no column and leave colSpan unchanged.
						if (contentBuilder.length() > 0) {
							String content = StringUtils.strip(contentBuilder.toString());
							if (rowCount == 0) {
								if (colSpan > 0) {
									for (int x = 0; x < colSpan; x++) {
										columns.add(content);
										// This queues the 1-based size, which is why one is
										// subtracted when the entry is taken off the queue.
										doubleColumnIndexes.add(columns.size());
									}
								} else {
									columns.add(content);
								}
							} else {
								if (!doubleColumnIndexes.isEmpty()) {
									int idx = doubleColumnIndexes.remove() - 1;
									columns.set(idx, columns.get(idx)+" "+content);
								}
							}
							contentBuilder.delete(0, contentBuilder.length());
							colSpan = 0;
						}
					} else if (elemName.equals("tr")) {
						rowCount += 1;
					}
					break;
				case XMLStreamConstants.CHARACTERS:
					contentBuilder.append(parser.getText());
					break;
			}
			// Stops right after the second row closes, leaving the reader at the first data row
			// for parseData.
			if (rowCount > 1) {
				break;
			}
		}
		for (String column : columns) {
			writer.print(HtmlImportUtils.cleanLinks(column));
			writer.print("\t");
		}
		writer.println();
	}

	
	public Set<String> getDataPages() throws IOException {
		URL url = new URL("http", sf_hostName, "/");
		String data = HtmlImportUtils.getCleanHtml(url);
		Matcher hrefMatcher = HtmlImportUtils.A_HREF_PATTERN.matcher(data);
		Set<String> pages = Sets.newTreeSet();
		int idx = 0;
		while (hrefMatcher.find(idx)) {
			String link = hrefMatcher.group(2);
			if (link.startsWith("http://"+sf_hostName+"/cyp") && link.endsWith(".htm")) {
				pages.add(link.substring(link.lastIndexOf("/")));
			}
			// The next search starts after this link's href value, so each anchor is visited once.
			idx = hrefMatcher.end(2);
		}
		return pages;
	}
}
