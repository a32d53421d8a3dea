/*
 * Loads news items of one numeric type into a sorted set and exposes it to the view, both as the
 * "news" request attribute and through getNews. execute picks a current, archived or unfiltered
 * query from the filter type string. loadItem fetches a single item by the id bound beforehand.
 */
package org.dramevel.webapp.site;

import com.google.common.collect.Sets;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;

import org.hibernate.Query;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Load news items into the request.
 * 
 */
public class LoadNewsItemsAction extends BasicAction implements HibernateAware {

	public enum Mode { 
		NEW, 
		ARCHIVE, 
		ALL 
	};
	
	private static final Logger sf_logger = LoggerFactory.getLogger(LoadNewsItemsAction.class);
	private SimpleDateFormat m_dateFormat = new SimpleDateFormat("MM/dd/yyyy");
	/**
	 * TreeSet ordered by NewsItem.compareTo; items comparing equal are kept once, and the set
	 * keeps growing if execute runs twice on one instance.
	 */
	private SortedSet<NewsItem> m_news = Sets.newTreeSet();
	private int m_newsType;
	private boolean m_isArchivePage;
	/**
	 * Stays -1 until setId is called, so loadItem looks up -1 unless the id was bound first.
	 */
	private long m_id = -1L;
	private NewsItem m_newsItem;
	private String m_filterType = null;
	private String m_title = null;

	
	public LoadNewsItemsAction() {
		super();
	}
	
	public void setId(long id) {
	    m_id = id;
	}

	public long getId() {
	    return m_id;
	}

	public String getTitle() {
		return m_title;
	}

	public void setTitle(String title) {
		m_title = title;
	}
	
	public NewsItem getNewsItem() {
	    return m_newsItem;
	}

	

	/**
	 * Execute.
	 * 
	 * @return the result
	 */
	@SuppressWarnings("rawtypes")
	public String execute() {
		if(sf_logger.isInfoEnabled())
			sf_logger.info("Start loading news items...");
		try {
			// The current time, bound to the timestamp columns.
			Date currTime = new Date();
			String filterType = getFilterType();
			Query query;
			// Compares against enum names, so only "NEW" or "ARCHIVE" select a time filter; null,
			// "ALL" or any other text returns every item of the type.
			if(filterType != null && filterType.equals(Mode.NEW.toString())){
				// A null start or end counts as open-ended, so an item with neither bound is
				// always current.
				query = getHibernateSession().createQuery("from NewsItem news where (news.startTime<=? or news.startTime is null)and (news.endTime>=? or news.endTime is null) and news.type=?");
				query.setTimestamp(0, currTime);
				query.setTimestamp(1, currTime);
				query.setInteger(2, getNewsType());
			} else if(filterType != null && filterType.equals(Mode.ARCHIVE.toString())){
				// Not yet started or already ended; null bounds fail both SQL comparisons, so an
				// open-ended item never appears in the archive.
				query = getHibernateSession().createQuery("from NewsItem news where (news.startTime>? or news.endTime<?) and news.type=?");
				query.setTimestamp(0, currTime);
				query.setTimestamp(1, currTime);
				query.setInteger(2, getNewsType());
			}
			else {
				query = getHibernateSession().createQuery("from NewsItem news where news.type=?");
				query.setInteger(0, getNewsType());
			}							
			
			List rez = query.list();

			for(Object obj : rez) {
				m_news.add((NewsItem)obj);
			}
			setRequestAttribute("news", m_news);
		} catch (Exception ex) {
			// Failures become action errors but the result stays "success", so the view renders
			// with whatever was loaded.
			addActionError(ex);
		}
		return "success";
	}
	
	public String loadItem() {
		m_newsItem = (NewsItem)getHibernateSession().get(NewsItem.class, m_id);
		if (m_newsItem == null){
			addActionError("No NewsItem " + m_id);
		}

		return "success";
	}	
	
	public int getNewsType() {
		return m_newsType;
	}

	public void setNewsType(int newsType) {
		this.m_newsType = newsType;
	}

	public SimpleDateFormat getDateFormat() {
		return m_dateFormat;
	}
	
	public SortedSet<NewsItem> getNews() {
		return m_news;
	}
	
	public String formatDate(Date date) {
		return m_dateFormat.format(date);
	}

	public boolean isArchivePage() {
		return m_isArchivePage;
	}

	public void setArchivePage(boolean archivePage) {
		this.m_isArchivePage = archivePage;
	}

	public void setFilterType(String filterType) {
		this.m_filterType = filterType;
	}
	
	public String getFilterType() {
		return m_filterType;
	}

	
}
