/*
 * Persists one link found in a page's html: the id and key of the source page, the link text as
 * stored, and its PageLinkType. PageUtils.updatePageLinks creates and deletes these rows, and its
 * bad-link queries select them by pageKey and type, so both must be set before saving.
 */
package org.dramevel.web.page;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.dramevel.model.AbstractBasicObject;

@Entity
@Table(schema = "Web", name = "PageLinks")
@AttributeOverride(name = "id", column = @Column(name = "pageLinkId"))
public class PageLink extends AbstractBasicObject {
    /**
     * updatePageLinks loads a page's existing rows by this id, then matches them by m_link.
     */
    private long m_pageId;
    private String m_pageKey;
    /**
     * For PAGE links this is the page key with the "/page/" prefix removed; the bad-link queries
     * compare it to Page.key.
     */
    private String m_link;
    private PageLinkType m_type;


    public PageLink() {
    }

    /**
     * The page from which the link comes.
     */
    @Column(name = "pageId")
    public long getPageId() {
        return m_pageId;
    }

    public void setPageId(long pageId) {
        m_pageId = pageId;
    }

    /**
     * The key of the page from which the link comes.
     */
    @Column(name = "pageKey")
    @NotNull
    public String getPageKey() {
        return m_pageKey;
    }

    public void setPageKey(String pageKey) {
        m_pageKey = pageKey;
    }

    /**
     * The actual URL.
     */
    @Column(name = "link")
    public String getLink() {
        return m_link;
    }

    public void setLink(String link) {
        m_link = link;
    }

    @Column(name = "type")
    @Type(type = "pageLinkType")
    @NotNull
    public PageLinkType getType() {
        return m_type;
    }

    public void setType(PageLinkType type) {
        m_type = type;
    }
}
