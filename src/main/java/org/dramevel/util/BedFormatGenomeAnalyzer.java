package org.dramevel.util;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.io.IOUtils;
import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.Session;
import org.dramevel.api.Chromosome;
import org.dramevel.api.VariantResourceLinks;
import org.dramevel.api.annotation.ClinicalAnnotation;
import org.dramevel.api.annotation.ClinicalRatingAnnotation;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.VariantLocationType;
import org.dramevel.util.comparators.ChromosomeNameComparator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This analyzer reads allele positions from the DrameVel database, then uses the segments of a BED file
 * to calculate the reference sequence of each position and finds the appropriate rsid and its alleles.
 */
@Deprecated
public class BedFormatGenomeAnalyzer {
	private static final Logger sf_logger = LoggerFactory.getLogger(BedFormatGenomeAnalyzer.class);

	private Session m_session;
	private String m_buildVersion;
	private SortedSet<AlleleInfo> m_allAlleles = Sets.newTreeSet();
	private SortedSet<AlleleInfo> m_referenceAlleles = Sets.newTreeSet();
	private Multimap<String, ClinicalAnnotation> m_completeAnnotationsMap = HashMultimap.create();
	private Multimap<Long, ClinicalRatingAnnotation> m_completeRatingsMap = HashMultimap.create();

	/**
	 * Constructor.
	 */
	public BedFormatGenomeAnalyzer(Session session) throws PgkbException {
		m_session = session;
		m_buildVersion = SequenceUtils.getGpVersion(session);

		// get all loci for SNPs
		List rez = m_session.createQuery("select distinct cAnn.location.chromosomeName, cAnn.location.gpPosition from DbClinicalAnnotation cAnn where cAnn.location.type = ? and cAnn.location.gpPosition != -1")
				.setParameter(0, VariantLocationType.SNP)
				.list();
		// Loci from both queries go into one set ordered by chromosome, then position, which is
		// the order readBedFile relies on.
		for (Object obj : rez) {
			Object[] data = (Object[])obj;
			m_allAlleles.add(new AlleleInfo((String)data[0], (Long)data[1]));
		}
		rez = m_session.createQuery("select distinct ha.location.chromosomeName, ha.location.gpPosition from DbHaplotypeAllele ha where ha.location.type = ? and ha.location.gpPosition != -1")
				.setParameter(0, VariantLocationType.SNP)
				.list();
		for (Object obj : rez) {
			Object[] data = (Object[])obj;
			m_allAlleles.add(new AlleleInfo((String)data[0], (Long)data[1]));
		}

		// get all clinical annotations for SNPs
		Query query = session.createQuery("from DbClinicalAnnotation");
		for (Object obj : query.list()) {
			ClinicalAnnotation cAnn = (ClinicalAnnotation) obj;
			// Annotations without an rsid are left out. An rsid may map to several annotations.
			if (cAnn.getLocation().getRsId() != null) {
				m_completeAnnotationsMap.put(cAnn.getLocation().getRsId(), cAnn);
			}
		}

		// get all clinical ratings for SNPs
		query = session.createQuery("from DbClinicalRatingAnnotation");
		for (Object obj : query.list()) {
			ClinicalRatingAnnotation rating = (ClinicalRatingAnnotation) obj;
			m_completeRatingsMap.put(rating.getClinicalAnnotation().getId(), rating);
		}

	}

	public SortedSet<AlleleInfo> getReferenceAlleles() {
		return m_referenceAlleles;
	}

	public Multimap<String, ClinicalAnnotation> getAnnotationsMap() {
		return m_completeAnnotationsMap;
	}

	public Multimap<Long, ClinicalRatingAnnotation> getRatingsMap() {
		return m_completeRatingsMap;
	}

	/**
	 * Reads the bed file.
	 */
	public void readBedFile(File file) throws PgkbException {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));

			String[] data = null;
			long startPos = -1;
			long stopPos = -1;
			// Both this loop and the BED file must be ordered by ChromosomeNameComparator, then by
			// position. It is one forward pass, so a BED line skipped here is never read again for
			// a later locus.
			for (AlleleInfo loc : m_allAlleles) {
				// The segment from an earlier pass is still held in data and is tried first,
				// because consecutive loci often fall in the same segment.
				if (data != null) {
					int chrCheck = ChromosomeNameComparator.getComparator().compare(loc.chrName, data[0]);
					if (chrCheck < 0) {
						// this would mean the locus is on another chromosome that appears earlier in the sort than the current one
						continue;
					} else if (chrCheck == 0) {

						// on same chromosome, but before the start of the segment
						// (i.e. this segment is already past the locus we're looking for)
						if (startPos > loc.gpPosition) {
							// The locus lies in the gap before the current segment. The segment is
							// kept for the later loci that may fall in it.
							continue;
						}
						// otherwise, if the locus is after the end of the segment we need to go to the next segment
						if (loc.gpPosition < stopPos) {
							// no need to incriment segment as our locus is already within the current segment
							loc.sequenceLength = (int)(stopPos - loc.gpPosition);
							if (loc.sequenceLength > 20) {
								loc.sequenceLength = 20;
							}
							m_referenceAlleles.add(loc);
							continue;
						}
					}
				}

				// get the next segment we're looking at
				while ((data = parseBedData(reader)) != null) {
					int chrCheck = ChromosomeNameComparator.getComparator().compare(loc.chrName, data[0]);
					if (chrCheck > 0) {
						// chromosome we're looking for is on a greater chromosome
						continue;
					} else if (chrCheck < 0) {
						// we've reached the next chromosome in the bed file. once we move into another chromosome in the list, the new data is a greater chromosome.
						startPos = Long.parseLong(data[1]) + 1;
						stopPos = Long.parseLong(data[2]) + 1;
						break;
					} else {
						// play some leapfrog on the loci in our bed file
						startPos = Long.parseLong(data[1]) + 1;
						stopPos = Long.parseLong(data[2]) + 1;
						if (stopPos > loc.gpPosition) {
							break;
						}
					}
				}
				
				// if we don't have data we're pretty much done
				if (data == null) {
					// The file is exhausted, so no remaining locus can be matched.
					break;
				}

				// now we should be in the appropriate segment for this locus
				if (ChromosomeNameComparator.getComparator().compare(loc.chrName, data[0]) == 0
						&& startPos <= loc.gpPosition && loc.gpPosition < stopPos) {
					// This is the number of bases from the locus to the segment end, capped at 20.
					// Locus 195 in [101, 201) gets 6, and locus 150 gets 20.
					loc.sequenceLength = (int)(stopPos - loc.gpPosition);
					if (loc.sequenceLength > 20) {
						loc.sequenceLength = 20;
					}
					m_referenceAlleles.add(loc);
				}
			}

			// read once, hello cache
			Query chrQuery = m_session.createQuery("from DbChromosome chr where chr.name = ?");
			Query vrlRsidQuery = m_session.createQuery("from DbVariantResourceLinks vrl where vrl.variantPosition.chromosomeName = ? and vrl.variantPosition.gpPosition = ? and vrl.variantPosition.buildVersion = ?")
					.setParameter(2, m_buildVersion);

			// read the sequence of each locus, and associate the location to rsid when possible
			Set<AlleleInfo> duplicates = Sets.newHashSet();
			for (AlleleInfo loc : m_referenceAlleles) {
				// read sequence
				Iterator chrIt = chrQuery.setString(0, loc.chrName).iterate();
				Chromosome chr;
				try {
					chr = (Chromosome)chrIt.next();
				} finally {
					Hibernate.close(chrIt);
				}
				Reader chrReader = chr.getSequence().getSequenceReader();
				try {
					loc.referenceSequence = SequenceUtils.getSubSequence(chrReader, loc.gpPosition - 1, loc.gpPosition + loc.sequenceLength - 1).toUpperCase();
				} finally {
					IOUtils.closeQuietly(chrReader);
				}

				// find VRL by position
				List<VariantResourceLinks> vrls = vrlRsidQuery.setString(0, loc.chrName)
						.setLong(1, loc.gpPosition)
						.list();
				// The first link fills loc itself. Each further link gets a copy with the same
				// position and sequence and its own rsid, and loc is repointed so later fields
				// land on the copy.
				boolean isFirst = true;
				for (VariantResourceLinks vrl : vrls) {
					if (isFirst) {
						isFirst = false;
					} else {
						// if there's more than one VRL entry, create a separate AlleleInfo
						AlleleInfo ai = new AlleleInfo(loc.chrName, loc.gpPosition);
						ai.sequenceLength = loc.sequenceLength;
						ai.referenceSequence = loc.referenceSequence;
						loc = ai;
						duplicates.add(loc);
					}
					loc.rsid = vrl.getDbSnpId();
					loc.handleAlleles(VariantUtils.getAlleles(vrl, false));
				}
			}
			// Copies are added only after the loop, since adding to the set being iterated is not
			// allowed. Their differing rsid keeps them distinct in the TreeSet.
			m_referenceAlleles.addAll(duplicates);

			if (sf_logger.isInfoEnabled()) {
				sf_logger.info("Found " + m_referenceAlleles.size() + " / " + m_allAlleles.size() + " reference alleles");
			}

		} catch (IOException ex) {
			throw new PgkbException("Error reading file", ex);
		} finally {
			IOUtils.closeQuietly(reader);
		}
	}



	private String[] parseBedData(BufferedReader reader) throws IOException {
		String line = reader.readLine();
		if (line == null) {
			return null;
		}
		return line.split("\t");
	}




	/**
	 * Holds allele location, reference sequence, refrence allele.
	 */
	public class AlleleInfo implements Comparable<AlleleInfo> {

		public String rsid;
		public String chrName;
		public long gpPosition = -1;
		public int sequenceLength = 0;
		public String referenceSequence;
		public int maxAlleleLength = 0;
		public String referenceAllele;
		public String dbSnpAlleles;
		public boolean indeterminate;

		AlleleInfo(String chrName, long gpPosition) {
			this.chrName = chrName;
			this.gpPosition = gpPosition;
		}

		/**
		 * Stores the "/"-separated alleles and derives the reference allele from the reference sequence,
		 * using the length of the longest allele.  Marks this as indeterminate if the longest allele
		 * doesn't fit in the available sequence.
		 */
		public void handleAlleles(String alleles) {
			int maxLength = 0;
			dbSnpAlleles = alleles;
			String[] data = alleles.split("/");

			for (String a : data) {
				if (a.equals("del")) {
					System.out.println("Why 'del' allele in " + rsid + "?");
				}
				if (a.length() > maxLength) {
					maxLength = a.length();
				}
			}
			maxAlleleLength = maxLength;
			// When the longest allele needs more bases than were read, referenceAllele stays null.
			// For alleles "A/GTT" with 20 bases read, maxLength is 3 and the first 3 bases become
			// the reference allele.
			if (maxLength > sequenceLength) {
				indeterminate = true;
			} else {
				referenceAllele = referenceSequence.substring(0, maxLength);
			}
		}

		@Override
		public int compareTo(AlleleInfo o) {
			// The order is chromosome, then position, then rsid, so links sharing a position stay
			// separate entries.
			int rez = ChromosomeNameComparator.getComparator().compare(chrName, o.chrName);
			if (rez != 0) {
				return rez;
			}
			rez = ComparatorUtils.compare(gpPosition, o.gpPosition);
			if (rez != 0) {
				return rez;
			}
			return ComparatorUtils.compare(rsid, o.rsid);
		}

		@Override
		public String toString() {
			return chrName + ":" + gpPosition;
		}
	}
}
