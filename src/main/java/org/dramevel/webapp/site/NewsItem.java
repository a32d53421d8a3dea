/*
 * Persistent news entry in the Web.News table whose text and extended fields are kept both as
 * entered and as HTML converted by HtmlUtil, full and abbreviated. The mapping annotations sit on
 * the getters, so Hibernate uses property access and calls setText and setExtended when loading a
 * row. The transient HTML fields are therefore rebuilt on every load as well as on every edit.
 * compareTo delegates to NewsItemComparator, which orders the sorted sets news lists are kept in.
 */
package org.dramevel.webapp.site;

import java.util.Date;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;
import org.dramevel.model.AbstractBasicObject;
import org.dramevel.util.comparators.NewsItemComparator;
import org.dramevel.webapp.HtmlUtil;

@Entity
@Table(schema="Web", name="News")
@AttributeOverride(name = "id",  column = @Column(name = "newsId"))
public class NewsItem extends AbstractBasicObject implements Comparable<NewsItem> {

	/**
	 * Length given to HtmlUtil.abbreviateHtml for both short HTML versions.
	 */
	public static final int ABBREVIATION_LENGTH = 100;
	private NewsItemType m_type = null;
	private String m_title = null;
	private String m_text = null;
	private String m_textHtml = "";
	private String m_shortTextHtml = "";
	private String m_extended = null;
	private String m_extendedHtml = "";
	private String m_shortExtendedHtml = "";
	private String m_author = null;
	private Date m_startTime = null;
	private Date m_endTime = null;
	private int m_order;
	
	@Column(name="type", nullable=false)
	@Type(type = "newsItemType")
	public NewsItemType getType() {
		return m_type;
	}
	
	public void setType(NewsItemType type) {
		m_type = type;
	}
	
	@Column(name="title")
	@Length(max=4000)
	public String getTitle() {
		return m_title;
	}
	
	public void setTitle(String title) {
		m_title = title;
	}
	
	
	@Column(name="text")
	@Length(max=4000)
    public String getText() {
	    return m_text;
	}

	public void setText(String text) {
		// Blank or whitespace-only text is stored as null, and the else branch then nulls both
		// HTML versions.
		m_text = StringUtils.trimToNull(text);

		if (m_text != null)
		{
			String confluence = HtmlUtil.convertConfluenceToHtml(m_text);
		    m_textHtml = HtmlUtil.stripPTags(confluence);
		    // Here the converted HTML is abbreviated before its p tags are stripped; setExtended
		    // does the reverse, stripping first and abbreviating the stripped result.
		    m_shortTextHtml =  HtmlUtil.stripPTags(HtmlUtil.abbreviateHtml(confluence, ABBREVIATION_LENGTH));
		}
		else
		{
			m_textHtml = null;
			m_shortTextHtml = null;
		}
	}
	
	@Transient
    public String getTextHtml() {
        return m_textHtml;
    }

	@Transient
    public String getShortTextHtml() {
	    return m_shortTextHtml;
	}

	@Transient
	public boolean textHtmlLongerThanAbbrLength()
	{
		// True when abbreviation shortened the text, so the view can offer the full version; false
		// when there is no text.
		return m_textHtml != null && m_textHtml.length() > m_shortTextHtml.length();
	}
	
	@Column(name="authorId")
	@Length(max=100)
	public String getAuthor() {
		return m_author;
	}
	
	public void setAuthor(String author) {
		m_author = author;
	}
	
	@Column(name="startTimestamp")
	@Type(type = "preciseDate")
	public Date getStartTime() {
		return m_startTime;
	}
	
	public void setStartTime(Date date) {
		m_startTime = date;
	}
	
	@Column(name="stopTimestamp")
	@Type(type = "preciseDate")
	public Date getEndTime() {
		return m_endTime;
	}
	
	public void setEndTime(Date date) {
		m_endTime = date;
	}

	@Column(name="position")
	public int getOrder() {
		return m_order;
	}
	
	public void setOrder(int order) {
		this.m_order = order;
	}

    /**
     * Compare using the NewsItemComparator.
     */
    @Override
    public int compareTo(NewsItem obj) {
       return  NewsItemComparator.getComparator().compare(this, obj);
    }
    
    @Column(name="extended")
	public String getExtended() {
		return m_extended;
	}

	/**
	 * Unlike setText, the value is neither trimmed nor checked for null before conversion.
	 */
	public void setExtended(String extended) {
		m_extended = extended;
		m_extendedHtml = HtmlUtil.stripPTags(HtmlUtil.convertConfluenceToHtml(m_extended));
		m_shortExtendedHtml = HtmlUtil.abbreviateHtml(m_extendedHtml, ABBREVIATION_LENGTH);
	}
	
	@Transient
	public String getExtendedHtml()
	{
		return m_extendedHtml;
	}
	
	@Transient
	public String getShortExtendedHtml()
	{
		return m_shortExtendedHtml;
	}

	@Transient
	public boolean extendedHtmlLongerThanAbbrLength()
	{
		return m_extendedHtml.length() > m_shortExtendedHtml.length();
	}

}
