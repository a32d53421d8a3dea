/*
 * Answers variant cross-reference lookups by chromosome position, by RSID or by gene symbol,
 * returning each match as a nine-cell string row. The entry points check or normalize their input
 * and log the request. Position and RSID lookups then send a positional-parameter HQL query to
 * executeQuery, which maps VariantResourceLinks entities. Gene lookups go through queryByGene, a
 * native SQL join whose raw columns are converted into the same row shape. Both helpers open and
 * close their own session, turn an empty result into a one-row error list, and return null after
 * logging an exception.
 */
package org.dramevel.webapp.services;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.dramevel.api.VariantResourceLinks;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.webapp.util.WebUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This object is a utility class that will produce XREE data to be returned via
 * a call to the declared web services.
 * 
 */
public class Xref {

	private static final Logger sf_logger = LoggerFactory.getLogger(Xref.class);

	/**
	 * service to get xrees by position
	 *
	 * @param chromosome chromosome ID
	 * @param gpPosition position
	 * @return List of xrees
	 */
	public List<String[]> getXrefs(int chromosome, int gpPosition)
	{
		// Converts the number to its decimal text, so chromosome 7 is looked up as "chr7" by the
		// String overload.
		return getXrefs(String.valueOf(chromosome), gpPosition);
	}
	
	/**
	 * service to get xrees by position
	 *
	 * @param chromosome chromosome label
	 * @param gpPosition position
	 * @return List of xrees
	 */
	public List<String[]> getXrefs(String chromosome, int gpPosition)
	{
		WebUtils.logWebService("[Variants by position] chr"+chromosome+":"+gpPosition);
		// The stored chromosome name carries a "chr" prefix, so "X" is queried as "chrX"; the
		// position is widened to long, the type getGpPosition yields.
		return executeQuery("select vrl from DbVariantResourceLinks vrl where vrl.chromosomeName=? and vrl.gpPosition=?", new Object[]{"chr"+chromosome,(long)gpPosition});
	}
	
	/**
	 * service to get the xref info by SNP
	 *
	 * @param rsid RSID of the SNP
	 * @return List of xrees
	 */
	public List<String[]> getXrefs(String rsid)
	{
		if (StringUtils.isBlank(rsid))
		{
			return getErrorMessage("No RSID specified.");
		}
		// Normalized before validation, so " RS123 " becomes "rs123" and passes; anything not
		// starting with "rs" or longer than 25 characters is rejected without a query.
		rsid = rsid.trim().toLowerCase();
		if (!rsid.startsWith("rs") || rsid.length() > 25)
		{
			return getErrorMessage("Invalid RSID");
		}
		WebUtils.logWebService("[Variant by RSID] "+rsid);
		return executeQuery("select vrl from DbVariantResourceLinks vrl where vrl.dbSnpId=?", new Object[]{rsid});
	}
	
	/**
	 * service to get xrefs associated with a given gene
	 *
	 * @param geneSymbol gene symbol
	 * @return List of xrees
	 */ 
	public List<String[]> getXrefsByGeneSymbol(String geneSymbol)
	{
		if (StringUtils.isBlank(geneSymbol))
		{
			return getErrorMessage("No gene symbol specified.");
		}
		// queryByGene compares the symbol against lower(g.geneSymbol), so the gene match is
		// case-insensitive.
		geneSymbol = geneSymbol.trim().toLowerCase();
		if (geneSymbol.length() > 25)
		{
			return getErrorMessage("Gene symbol is too long.");
		}
		WebUtils.logWebService("[Variants by gene symbol] "+geneSymbol);
		return queryByGene(geneSymbol);
	}

	/**
	 * Error responses use the same list type as real results but hold one two-cell row whose first
	 * cell is "[ERROR]", unlike the nine-cell data rows.
	 */
	private List<String[]> getErrorMessage(String msg)
	{
		List<String[]> msgs = Lists.newArrayList();
		msgs.add(new String[]{"[ERROR]", msg});
		return msgs;
	}


	private List<String[]> executeQuery(String query, Object[] params)
	{
		Session session = null;
		try
		{
			session = HibernateUtils.getSession();
			Query hibQuery = session.createQuery(query);
			// Parameters bind by zero-based position, so params must follow the order of the ?
			// placeholders in the query.
			for (int x = 0 ; x < params.length ; x++)
			{
				hibQuery.setParameter(x, params[x]);
			}
				
			List rez = hibQuery.list();
			List<String[]>	results = Lists. newArrayList();
			for (Object obj : rez)
			{
				VariantResourceLinks vrl = (VariantResourceLinks)obj;
				// Row layout is RSID, chromosome name, position, alfredId, jsnpId, seattleSnpId,
				// then the HapMap, Affymetrix and Illumina flags as "true" or "false".
				results.add(new String[]{vrl.getDbSnpId(), vrl.getChromosomeName(), Long.toString(vrl.getGpPosition()), vrl.getAlfredId(), vrl.getJsnpId(), vrl.getSeattleSnpId(), Boolean.toString(vrl.isHapmapSnp()), Boolean.toString(vrl.isAffymetrixSnp()), Boolean.toString(vrl.isIlluminaSnp())});
			}
			
			if (sf_logger.isDebugEnabled())
				sf_logger.debug("Found "+results.size()+" results");

			if (!results.isEmpty())
			{
				return results;
			}
			else
			{
				return getErrorMessage("No results matching criteria.");
			}
		}
		catch (Exception pge)
		{
			sf_logger.error("Error executing query", pge);
		}
		finally
		{
			HibernateUtils.close(session);
		}
		// Reached only when the query threw, so database failures give callers null rather than an
		// error row.
		return null;
	}

	private List<String[]> queryByGene(String geneSymbol)
	{
		Session session = null;
		try
		{
			session = HibernateUtils.getSession();
			
			// A position belongs to a gene when it is on the same chromosome and between the
			// gene's start and stop inclusive, as SQL BETWEEN is; each such position is then
			// joined to its resource links.
			SQLQuery	query = session.createSQLQuery("select vrl.dbSnpId, pos.chromosomeName, pos.gpPosition, vrl.alfredId, vrl.jsnpId, vrl.seattleSnpId, vrl.isHapmapSnp, vrl.isAffymetrixSnp, vrl.isIlluminaSnp from Genes g join Rpt_GoldenPathPositions pos on (pos.chromosomeId = g.chromosomeId and pos.gpPosition between g.gpStartPosition and g.gpStopPosition) join VariantResourceLinks vrl on (vrl.rptGpPositionId=pos.rptGpPositionId) where lower(g.geneSymbol) = ?");
			query.setString(0, geneSymbol.toLowerCase());
			
			List rez = query.list();
			List<String[]>	results = Lists. newArrayList();
			for (Object obj : rez)
			{
				Object[] data = (Object[])obj;
				
				// Flag columns arrive as BigDecimal and only a value of 1 yields "true", so 0 or 2
				// both give "false"; this matches the text Boolean.toString produces in
				// executeQuery.
				results.add(new String[]{(String)data[0], (String)data[1], Long.toString(((Number)data[2]).longValue()), (String)data[3], (String)data[4], (String)data[5], ((BigDecimal)data[6]).intValue()==1?"true":"false", ((BigDecimal)data[7]).intValue()==1?"true":"false", ((BigDecimal)data[8]).intValue()==1?"true":"false"});
			}
			
			if (sf_logger.isDebugEnabled())
				sf_logger.debug("Found "+results.size()+" results");

			if (!results.isEmpty())
			{
				return results;
			}
			else
			{
				return getErrorMessage("No results matching criteria.");
			}
		}
		catch (Exception pge)
		{
			sf_logger.error("Error executing query", pge);
		}
		finally
		{
			HibernateUtils.close(session);
		}
		return null;
		
	}	
	
}
