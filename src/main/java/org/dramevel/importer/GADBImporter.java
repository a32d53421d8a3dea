package org.dramevel.importer;

import com.google.common.collect.Sets;
import com.google.common.io.Closeables;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.dramevel.api.Drug;
import org.dramevel.exception.MultipleResultsException;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.search.LuceneAccessionIdentifier;
import org.dramevel.util.LuceneObjectFinder;

public class GADBImporter {

	/**
	 * The current date is appended to this prefix for every row.
	 */
	private static final String sf_source = "automatic; http://geneticassociationdb.nih.gov; ";
	private static final char sf_delimiter = '\t';
	private String m_inputFilePath = null;

	
	/**
	 * Main method.
	 */
	public static void main(String[] args) {
		
		if (args.length<1) {
			System.out.println("You must include as a parameter the full path of the input GADB data file.");
		}
		else {
			GADBImporter importer = new GADBImporter(args[0]);
			importer.parseTSV();
		}
	}
	
	
	/**
	 * Parametrized constructor.
	 */
	public GADBImporter(String inputFilePath) {
		m_inputFilePath = inputFilePath;
	}

	
	/**
	 * This loads the data file and parses it.
	 */
	public void parseTSV() {
		
		int index = m_inputFilePath.lastIndexOf("/");
		if (index == -1) {
			index = m_inputFilePath.lastIndexOf("\\");
		}
		// Output is written beside the input file as gadb-output.tsv.
		String workingDir = (index == -1) ? "." : m_inputFilePath.substring(0, index);

		Session session = null;
		LuceneObjectFinder objectFinder = new LuceneObjectFinder();
		FileWriter fw = null;
		ZipFile zipFile = null;
		
		try {
			objectFinder.open();
			session = HibernateUtils.getSession();
			fw = new FileWriter(workingDir + "/gadb-output.tsv");
			zipFile = new ZipFile(m_inputFilePath);
			Enumeration zipFiles = zipFile.entries();
			
			while (zipFiles.hasMoreElements()) {
				ZipEntry entry = (ZipEntry)zipFiles.nextElement();
				// Only this archive entry is read; all other entries are ignored.
				if (entry.getName().equals("tmp/all.txt")) {
					BufferedInputStream is = new BufferedInputStream(zipFile.getInputStream(entry));
				    BufferedReader br = new BufferedReader(new InputStreamReader(is));
				    
				    fw.write("Golden Path Position");
				    fw.write(sf_delimiter);
				    fw.write("RS ID");
				    fw.write(sf_delimiter);
				    fw.write("Curation Type (Manual vs. Automatic)");
				    fw.write(sf_delimiter);
				    fw.write("Description/Function");
				    fw.write(sf_delimiter);
				    fw.write("Evidence");
				    fw.write(sf_delimiter);
				    fw.write("HGNC Genes");
				    fw.write(sf_delimiter);
				    fw.write("Variant Common Names");
				    fw.write(sf_delimiter);
				    fw.write("Drug");
				    fw.write("\n");
				    
					// skip the first 3 lines of the file
				    for (int i=0; i<3; i++) {
				    	br.readLine();
				    }
					
				    String nextLine = null;
					while ((nextLine = br.readLine()) != null) {
						String[] tokens = nextLine.split("\t");
						String alleleAuthorDesc = null;
						String rsId = null;
						// Rows too short for a column leave that value null. Trailing empty fields
						// are dropped by split, so short rows are common.
						if (tokens.length > 14) {
							alleleAuthorDesc = tokens[14];
							if (tokens.length > 28) {
								rsId = tokens[28];
							}
						}
						
						// skip any alleles that don't have either a RS ID or allele author description
						if (!StringUtils.isNotEmpty(rsId) && !StringUtils.isNotEmpty(alleleAuthorDesc)) {
							continue;
						}
						
						// A row that gets here has more than 14 tokens, so indices 2 and 8 always
						// exist.
						String geneSymbol = tokens[8];
						String broadPhenotype = tokens[2];
						String studyConclusion = null;
						if (tokens.length > 33) {
							studyConclusion = tokens[33];
						}
						String envFactor = null;
						if (tokens.length > 35) {
							envFactor = tokens[35];
						}
						Set<String> drugs = Sets.newHashSet();
						// Drug names come from both the phenotype and the environment factor; the
						// set removes duplicates.
						parseDrugs(session, objectFinder, broadPhenotype, drugs);
						parseDrugs(session, objectFinder, envFactor, drugs);
						
						// write the current line to the output file
						fw.write(sf_delimiter);
						if (StringUtils.isNotEmpty(rsId)) {
							fw.write(rsId);
						}
						fw.write(sf_delimiter);
						fw.write(sf_source + new SimpleDateFormat("MM/dd/yyyy").format(new Date()));
						fw.write(sf_delimiter);
						if (StringUtils.isNotEmpty(broadPhenotype)) {
							fw.write(broadPhenotype);
						}
						fw.write("; ");
						if (StringUtils.isNotEmpty(studyConclusion)) {
							fw.write(studyConclusion);
						}
						// Two delimiters in a row leave Evidence empty.
						fw.write(sf_delimiter);
						fw.write(sf_delimiter);
						if (StringUtils.isNotEmpty(geneSymbol)) {
							fw.write(geneSymbol);
						}
						fw.write(sf_delimiter);
						if (StringUtils.isNotEmpty(alleleAuthorDesc)) {
							fw.write(alleleAuthorDesc);
						}
						fw.write(sf_delimiter);
						if (!drugs.isEmpty()) {
							Iterator<String> iter = drugs.iterator();
							while (iter.hasNext()) {
								fw.write(iter.next());
								if (iter.hasNext()) {
									fw.write("; ");
								}
							}
						}
						fw.write("\n");
						// Flushing each row keeps the rows written so far if a later row throws,
						// since the exception is only printed.
						fw.flush();
					}
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (objectFinder != null) {
				objectFinder.close();
			}
			Closeables.closeQuietly(fw);
			Closeables.closeQuietly(zipFile);
			HibernateUtils.close(session);
		}
	}

	
	/**
	 * This parses a set of semi-colon delimited terms to see if they can be used for a Drug link. Any
	 * terms that match a DrameVel Drug Name will be added to the output set of Drugs parameter.
	 * @param session		Hibernate session
	 * @param objectFinder	Lucene Object Finder
	 * @param value			The potential set of drug names
	 * @param drugs			The output set of drug names that match DrameVel drug synonyms or terms
	 */
	private void parseDrugs(Session session, LuceneObjectFinder objectFinder, String value, Set<String> drugs) throws PgkbException {

		// Null or empty input adds nothing. Otherwise each ";"-separated term is trimmed and
		// looked up on its own.
		if (StringUtils.isNotEmpty(value)) {
			String[] tokens = value.split(";");
			for (String s : tokens) {
				s = s.trim();
				Drug drug = null;
				
				try {
					drug = objectFinder.getDrug(s, false, session);
				}
				catch (MultipleResultsException mre) {
					// For an ambiguous term, it is kept only if some match's name equals it,
					// ignoring case.
					Set<LuceneAccessionIdentifier> identifiers = objectFinder.getDrugs(s, false);
					
					for (AccessionIdentifier ai : identifiers) {
						
						// if the object doesn't have the term as its name then just skip it
						if (s.equalsIgnoreCase(ai.getName())) {
							// The term as written in the input is stored, not the matched drug's
							// name.
							drugs.add(s);
						}
					}
				}
				
				if (drug != null) {
					drugs.add(s);
				}
			}
		}
	}
}
