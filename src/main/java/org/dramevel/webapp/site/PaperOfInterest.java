/*
 * Persistent paper-of-interest entry in the Web.PapersOfInterest table, holding a PMID, a title
 * and the start and stop timestamps that decide when it is listed.
 */
package org.dramevel.webapp.site;

import java.util.Date;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Type;
import org.dramevel.model.AbstractBasicObject;
import org.dramevel.util.ComparatorUtils;

@Entity
@Table(schema="Web", name="PapersOfInterest")
@AttributeOverride(name = "id",  column = @Column(name = "paperOfInterestId"))
public class PaperOfInterest extends AbstractBasicObject implements Comparable<PaperOfInterest> {

	/**
	 * Also the key under which LoadPapersOfInterestAction stores this paper's literature record.
	 */
	private String	m_pmid;
	private String	m_title;
	private Date	m_startTimestamp;
	private Date	m_stopTimestamp;
	
	public PaperOfInterest()
	{
	
	}
	
	public String getPmid()
	{
		return m_pmid;
	}
	
	public void setPmid(String pmid)
	{
		m_pmid = pmid;
	}
	
	public String getTitle()
	{
		return m_title;
	}
	
	public void setTitle(String title)
	{
		m_title = title;
	}
	
	@Column(name="startTimestamp")
	@Type(type = "preciseDate")
	public Date getStartTimestamp()
	{
		return m_startTimestamp;
	}
	
	public void setStartTimestamp(Date startTimestamp)
	{
		m_startTimestamp = startTimestamp;
	}
	
	@Column(name="stopTimestamp")
	@Type(type = "preciseDate")
	public Date getStopTimestamp()
	{
		return m_stopTimestamp;
	}
	
	public void setStopTimestamp(Date stopTimestamp)
	{
		m_stopTimestamp = stopTimestamp;
	}

    /**
     * Compare by start date followed by title followed by PMID
     */
    @Override
    public int compareTo(PaperOfInterest poi) {
    	// Identity short-circuit returns 0 without comparing fields.
    	if (this == poi)
    		return 0;
    	int rez = ComparatorUtils.compare(m_startTimestamp, poi.getStartTimestamp());
    	if (rez != 0)
    		return rez;

    	rez = ComparatorUtils.compare(m_title, poi.getTitle());
    	if (rez != 0)
    		return rez;

    	// Papers equal in all three fields compare as 0, so a TreeSet such as those
    	// LoadPapersOfInterestAction builds keeps only one of them.
    	rez = ComparatorUtils.compare(m_pmid, poi.getPmid());

    	return rez;
    }
}
