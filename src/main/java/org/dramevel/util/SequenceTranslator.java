package org.dramevel.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.SortedSet;
import java.util.TreeSet;

import org.dramevel.api.CoordinateSystem;
import org.dramevel.api.Feature;
import org.dramevel.api.FeatureType;
import org.dramevel.api.ReferenceSequence;
import org.dramevel.api.Sequence;
import org.dramevel.db.DbFeature;
import org.dramevel.exception.PgkbException;

/**
 * Class that will translate an allele to its protein code,
 * given the sequence it is on and the exons for the mRNA that applies.
 * 
 */
public class SequenceTranslator
{
	public static final String RESOURCE_NAME = "org.dramevel.util.translation";
	private PropertiesEvaluator m_properties;
	private Sequence m_sequence;
	private SortedSet<Feature> m_exons;
	private Feature m_firstExon;
	/**
	 * Stays -1 unless a START_CODON feature is given.
	 */
	private long m_startCodonStart = -1;
	private long m_startCodonStop = -1;
	
	/**
	 * Constructor with sequence and features.
	 * @param sequence		either a GenomicSequence or a ReferenceSequence
	 * @param features		need exon and start codon
	 */
	public SequenceTranslator(Sequence sequence, SortedSet<Feature> features) throws PgkbException
	{
		m_sequence = sequence;
		m_exons = new TreeSet<Feature>();
		Feature startCodon = null;
		for (Feature feature : features)
		{
			if (feature.getType() == FeatureType.EXON)
			{
				m_exons.add(feature);
			}
			else if (feature.getType() == FeatureType.START_CODON)
			{
				// If several START_CODON features are given, the last one in sorted order wins.
				startCodon = feature;
			}
		}
		
		if (startCodon != null)
		{
			CoordinateSystem coordSys = startCodon.getCoordinateSystem();
			m_startCodonStart = CoordinateSystemUtils.calculateRefSeqPosition(startCodon.getStartPosition(), coordSys);
			m_startCodonStop = CoordinateSystemUtils.calculateRefSeqPosition(startCodon.getStopPosition(), coordSys);

			if (!m_exons.isEmpty())
			{
				// the first exon is the one whose reading frame begins at the start codon
				for (Feature exon : m_exons)
				{
					long readingFrameStart = CoordinateSystemUtils.calculateRefSeqPosition(
							exon.getReadingFrameStartPosition(), exon.getCoordinateSystem());
					// m_firstExon stays null when no exon's reading frame starts at the start
					// codon, and then the start-codon check in getCodon never applies.
					if (readingFrameStart == m_startCodonStart)
					{
						m_firstExon = exon;
						break;
					}
				}
			}
			else
			{
				// no exons, so create one for the start codon
				m_firstExon = new DbFeature();
				m_firstExon.setAccessionId(startCodon.getAccessionId());
				m_firstExon.setType(FeatureType.EXON);
				m_firstExon.setReadingFrameStartPosition(startCodon.getStartPosition());
				m_firstExon.setStartPosition(startCodon.getStartPosition());
				m_firstExon.setStopPosition(startCodon.getStopPosition());
				m_firstExon.setCoordinateSystem(coordSys);
				m_exons.add(m_firstExon);
			}
		}

		// getBundle throws MissingResourceException if the translation bundle is absent.
		m_properties = new PropertiesEvaluator(ResourceBundle.getBundle(RESOURCE_NAME));
	}

	/**
	 * Get the translation for the allele seq given the gpPosition.<br>
	 * <br>
	 * The translation is looked up for the codon that contains the allele, which
	 * may need bases from the surrounding sequence or from the adjacent exons.
	 * 
	 * @param gpPosition		position of the allele on the genomic sequence
	 * @param allele			represents the allele
	 * @return					translation of the codon containing the allele, or
	 * 							"?(codon)" if the codon has no known translation
	 * @throws					TranslationWarningException if non-critical failure,
	 * 							PgKBException if critical failure
	 */
	public String getTranslation(long gpPosition, String allele) throws PgkbException
	{
		String result = null;
		String codon = getCodon(gpPosition, allele);
		try
		{
			result = m_properties.getProperty(codon);
		}
		catch(MissingResourceException e)
		{
			// A codon that is not a key in the bundle is returned as-is, wrapped in "?( )".
			result = "?("+codon+")";
		}
		return result;
	}

	/**
	 * Return the codon used to translate by getTranslation.
	 * @param gpPosition		position of the allele on the GenomicSequence
	 * @param allele			represents the allele
	 * @return					the codon containing the allele
	 * @throws 					TranslationWarningException if non-critical failure,
	 * 							PgKBException if critical failure
	 */
	public String getCodon(long gpPosition, String allele) throws PgkbException
	{
		if (m_exons.size() == 0)
			throw new TranslationWarningException("No exons in feature set");
		
		if (SequenceUtils.isVariantDnaSequenceARepeat(allele))
			throw new TranslationWarningException("Not translating repeats");
		
		long refSeqPos;
		// ReferenceSequence positions are corrected for gaps; other sequences use gpPosition
		// directly.
		if (m_sequence instanceof ReferenceSequence)
			refSeqPos = CoordinateSystemUtils.calculateRefSeqPositionFromGaps(gpPosition, (ReferenceSequence)m_sequence);
		else
			refSeqPos = gpPosition;
		
		long refSeqExonStart = 0;
		long refSeqExonStop = 0;
		Feature exon = null;
		for (Feature feature : m_exons)
		{
			refSeqExonStart = CoordinateSystemUtils.calculateRefSeqPosition(feature.getStartPosition(), 
					feature.getCoordinateSystem());
			refSeqExonStop = CoordinateSystemUtils.calculateRefSeqPosition(feature.getStopPosition(), 
					feature.getCoordinateSystem());
			// Start and stop are swapped into ascending order so the containment test holds
			// whichever way the exon runs.
			long tmpStart = Math.min(refSeqExonStart, refSeqExonStop);
			refSeqExonStop = Math.max(refSeqExonStart, refSeqExonStop);
			refSeqExonStart = tmpStart;
			if (refSeqPos >= refSeqExonStart && refSeqPos <= refSeqExonStop)
			{
				exon = feature;
				break;
			}
		}
		
		if (exon == null)
			throw new TranslationWarningException("Allele not in exon");
		
		long refSeqFrameStart = CoordinateSystemUtils.calculateRefSeqPosition(exon.getReadingFrameStartPosition(), 
				exon.getCoordinateSystem());
		StringBuilder seqBuilder = new StringBuilder();
		// The allele lies before this exon's reading frame, so its codon begins at the end of the
		// previous exon.
		if (refSeqPos < refSeqFrameStart)
		{
			// get any required bases from upstream exon
			SortedSet<Feature> headSet = m_exons.headSet(exon);	// set without the current exon or any after it
			// headSet holds only exons sorted before this one; if it is empty, there is nothing
			// upstream to borrow from.
			if (headSet.size() == 0)
				throw new TranslationWarningException("Allele is before reading frame start position of first exon");
		
			Feature prevExon = headSet.last();
			
			long startPos = CoordinateSystemUtils.calculateRefSeqPosition(prevExon.getStartPosition(),
					prevExon.getCoordinateSystem());
			long stopPos = CoordinateSystemUtils.calculateRefSeqPosition(prevExon.getStopPosition(),
					prevExon.getCoordinateSystem());
			long tmpStart = Math.min(startPos, stopPos);
			stopPos = Math.max(startPos, stopPos);
			startPos = tmpStart;

			// Bases of the codon that must come from the previous exon's end. Example: exon start
			// 100, frame start 101 gives 3 - 1 = 2 bases, stopPos-1 through stopPos.
			int basesNeeded = 3 - (int)(refSeqFrameStart - refSeqExonStart);
			seqBuilder.append(SequenceUtils.getSubSequenceUsingSequencePosition(m_sequence, stopPos-(basesNeeded-1), stopPos));
			if (refSeqPos > refSeqExonStart)
				seqBuilder.append(SequenceUtils.getSubSequenceUsingSequencePosition(m_sequence, refSeqExonStart, refSeqPos-1));
		}
		else
		{
			// get whatever bases we can from the current exon
			int preSeqLength = (int)(refSeqPos - refSeqFrameStart) % 3;
			if (preSeqLength > 0)
			{
				seqBuilder.append(SequenceUtils.getSubSequenceUsingSequencePosition(m_sequence, refSeqPos-preSeqLength, 
						refSeqPos-1));
			}
		}
		int basesNeeded = 3 - seqBuilder.length();
		
		// get the allele sequence
		int alleleLength = SequenceUtils.getVariantDnaSequenceLength(allele);

		// deletions contribute no bases
		if (!SequenceUtils.isVariantDnaSequenceADeletion(allele))
		{
			// Only the first codon is built; longer alleles are cut to the bases still needed.
			if (alleleLength >= basesNeeded)
			{
				seqBuilder.append(SequenceUtils.expandVariantDnaSequence(allele).substring(0, basesNeeded));
				basesNeeded = 0;
			}
			else
			{
				seqBuilder.append(SequenceUtils.expandVariantDnaSequence(allele));
				basesNeeded = 3 - seqBuilder.length();
			}
		}
		
		// get remaining bases from current exon, or possibly next exon
		if (basesNeeded > 0)
		{
			if (SequenceUtils.isVariantDnaSequenceADeletion(allele) || SequenceUtils.isVariantDnaSequenceAReplacement(allele))
				getRemainingCodon(seqBuilder, basesNeeded, refSeqPos, alleleLength, exon, refSeqExonStop);
			else
				getRemainingCodon(seqBuilder, basesNeeded, refSeqPos, 1, exon, refSeqExonStop);
		}

		String codon = seqBuilder.toString().toUpperCase();
		// Inside the first exon's start codon, anything but ATG becomes the bundle key
		// "startCodon.invalid".
		if (exon == m_firstExon && refSeqPos >= m_startCodonStart && refSeqPos <= m_startCodonStop)
		{
			if (!codon.equals("ATG"))
			{
				codon = "startCodon.invalid";
			}
		}
		return codon;
	}
	

	/**
	 * Get remaining bases for a codon.
	 */
	private void getRemainingCodon(StringBuilder seqBuilder, int basesNeeded, long refSeqPos, 
			int numBasesToSkip, Feature exon, long refSeqExonStop) throws PgkbException
	{
		// First reference base after the bases the allele takes up.
		long startPos = refSeqPos + numBasesToSkip;
		if (startPos > refSeqExonStop)
		{
			// How far past this exon the skipped bases reach into the next one. Example: position
			// 198, stop 200, skip 5 gives 5 - 3 = 2.
			int offset = numBasesToSkip-(int)(refSeqExonStop - refSeqPos + 1);
			String postSeq = getSequenceFromNextExon(exon, offset, basesNeeded);
			seqBuilder.append(postSeq);
		}
		else
		{
			// The codon straddles the exon end: bases run to the stop, and the rest come from the
			// next exon's start.
			if (startPos + (basesNeeded-1) > refSeqExonStop)
			{
				// get remaining bases from adjacent exon
				seqBuilder.append(SequenceUtils.getSubSequenceUsingSequencePosition(m_sequence, startPos, 
						refSeqExonStop));
				String postSeq = getSequenceFromNextExon(exon, 0, 3 - seqBuilder.length());
				seqBuilder.append(postSeq);
			}
			else
			{
				seqBuilder.append(SequenceUtils.getSubSequenceUsingSequencePosition(m_sequence, startPos, 
						startPos+basesNeeded-1));
			}
		}
	}
	
	/**
	 * Gets part of the sequence of the next exon.
	 */
	private String getSequenceFromNextExon(Feature currentExon, int offset, int length) throws PgkbException
	{
		// tailSet includes the current exon, so index 1 is the next exon, and size 1 means there
		// is none.
		SortedSet<Feature> tailSet = m_exons.tailSet(currentExon);
		if (tailSet.size() == 1)
			throw new TranslationWarningException("Remaining bases for codon are in next exon, which is unavailable");
		Feature nextExon = (Feature)tailSet.toArray()[1];

		long startPos = CoordinateSystemUtils.calculateRefSeqPosition(nextExon.getStartPosition(), 
				nextExon.getCoordinateSystem());
		long stopPos = CoordinateSystemUtils.calculateRefSeqPosition(nextExon.getStopPosition(), 
				nextExon.getCoordinateSystem());
		// The lower coordinate is the next exon's first base, whatever order its positions are
		// stored in.
		startPos = Math.min(startPos, stopPos);

		return SequenceUtils.getSubSequenceUsingSequencePosition(m_sequence, startPos+offset, 
				startPos+offset+(length-1));
	}
}
