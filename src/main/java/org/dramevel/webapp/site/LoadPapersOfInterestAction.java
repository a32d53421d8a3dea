package org.dramevel.webapp.site;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.opensymphony.xwork.Preparable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.SortedSet;

import org.dramevel.model.lit.Literature;
import org.dramevel.model.lit.LiteratureType;
import org.dramevel.util.LiteratureUtils;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.Initializable;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads papers of interest for display, grouped by start timestamp with the newest group first,
 * plus their literature records keyed by PMID. prepare does all the loading, choosing archived,
 * curator or currently active papers, and execute only returns "success". initialize separately
 * builds four weekly date strings for the view.
 */
public class LoadPapersOfInterestAction extends BasicAction implements HibernateAware, Initializable, Preparable {

	private static final Logger sf_logger = LoggerFactory.getLogger(LoadPapersOfInterestAction.class);
	private NavigableMap<Date, SortedSet<PaperOfInterest>> m_papersOfInterest = Maps.newTreeMap();
	private Map<String, Literature> m_literatureMap = Maps.newHashMap();
	private SimpleDateFormat m_dateFormat = new SimpleDateFormat("yyyy/MM/dd");
	private List<String> m_mondays = Lists.newArrayList();
	private boolean	m_isArchived;

	@Override
	public void initialize()
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		// Moves to the Monday of the current week as the default locale's Calendar defines it,
		// which may be before or after today; three steps of seven days then give four consecutive
		// Mondays.
		cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		for (int i = 0; i < 4; i++)	// only 4 dates
		{
			m_mondays.add(m_dateFormat.format(cal.getTime()));
			cal.add(Calendar.DATE, 7);	// advance a week
		}
	}
	
	public void setIsArchived(boolean isArch)
	{
		m_isArchived = isArch;
	}
	
	public boolean getIsArchived()
	{
		return m_isArchived;
	}
	
	public List<String> getMondays()
	{
		return m_mondays;
	}
	
	public SimpleDateFormat getDateFormat()
	{
		return m_dateFormat;
	}

	public Map<Date, SortedSet<PaperOfInterest>> getPapersOfInterest()
	{
		return m_papersOfInterest;
	}

	@Override
	public void prepare() {

		if (sf_logger.isInfoEnabled())
			sf_logger.info("Start loading papers of interest...");
		
		try
		{
			Date currentTime = new Date();
			List rez;
			if (m_isArchived)
			{
				// The archived flag is checked first, so curators asking for the archive get the
				// same stopped papers as anyone.
				rez = getHibernateSession().createQuery("from PaperOfInterest poi where poi.stopTimestamp < ? ")
					.setParameter(0, currentTime)
					.list();
			}
			else if (isUserIsCurator())
			{
				// curators can see all future dates
				rez = getHibernateSession().createQuery("from PaperOfInterest poi where poi.stopTimestamp >= ? ")
						.setParameter(0, currentTime)
						.list();
			}
			else
			{
				// Everyone else sees only papers active now: started no later than now and not yet
				// stopped.
				rez = getHibernateSession().createQuery("from PaperOfInterest poi where poi.stopTimestamp >= ? and poi.startTimestamp <= ?")
					.setParameter(0, currentTime)
					.setParameter(1, currentTime)
					.list();
			}
			for (Object obj : rez)
			{
				PaperOfInterest	poi = (PaperOfInterest)obj;
				// Groups by exact start timestamp; papers sharing one share a TreeSet ordered by
				// PaperOfInterest.compareTo.
				SortedSet<PaperOfInterest> poiSet = m_papersOfInterest.get(poi.getStartTimestamp());
				if (poiSet == null)
				{
					poiSet = Sets.newTreeSet();
					m_papersOfInterest.put(poi.getStartTimestamp(), poiSet);
				}
				poiSet.add(poi);
				// One literature lookup per paper; a paper whose PMID finds no article still
				// appears but has no literature map entry.
				Literature lit = LiteratureUtils.lookupLiterature(getHibernateSession(), LiteratureType.ARTICLE, poi.getPmid());
				if (lit != null)
					m_literatureMap.put(poi.getPmid(), lit);
			}
			// sort in reverse chronological order
			m_papersOfInterest = m_papersOfInterest.descendingMap();
		}
		catch (Exception ex)
		{
			String msg = "Error loading papers of interest";
			addActionError(msg, msg, ex, true);
		}
	}
	
	public String execute()
	{
		return "success";
	}

	public Map<String, Literature> getLiteratureMap()
	{
		return m_literatureMap;
	}

}
