package org.dramevel.web.page;

import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

import java.util.Date;

import javax.persistence.AttributeOverride;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.apache.commons.codec.digest.DigestUtils;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;
import org.dramevel.model.AbstractBasicObject;

/**
 * Hibernate entity for a web page.  The rendered html is stored alongside the wiki source.
 */
@Entity
@Table(schema = "Web", name = "Pages")
@AttributeOverride(name = "id", column = @Column(name = "pageId"))
public class Page extends AbstractBasicObject {

    // PAGE INFO
    private String m_key;
    private String m_title;
    private String m_titleImage; // if there is one, the file name
    private String m_wikiText; // wiki source

    // ESSENTIAL CONTENT
    private String m_html;
    private String m_fingerprint;
    private String m_parentPage;
    private boolean m_live;

    // METADATA
    private String m_userId;
    private Date m_timestamp;


    /**
     * The no-argument constructor is needed for the persistence provider to instantiate the
     * entity.
     */
    public Page() {
    }

    /**
     * Identifier for a page.
     */
    @Column(name = "key")
    @NotNull
    @NonNull
    public String getKey() {
        return m_key;
    }

    public void setKey(@NonNull String key) {
        m_key = key;
    }

    /**
     * Title of the page.  May be null.
     */
    @Column(name = "title")
    @Type(type = "utfString")
    @Nullable
    public String getTitle() {
        return m_title;
    }

    public void setTitle(@Nullable String title) {
        m_title = title;
    }

    /**
     * Title image of the page.  May be null.
     */
    @Column(name = "titleImage")
    @Type(type = "utfString")
    @Length(max=100)
    @Nullable
    public String getTitleImage() {
        return m_titleImage;
    }

    public void setTitleImage(@Nullable String titleImg) {
        m_titleImage = titleImg;
    }

    /**
     * Wiki text of the page.
     */
    @Column(name = "wikiText")
    @Type(type = "utfClobString")
    @Lob
    @Basic(fetch = FetchType.LAZY)
    public String getWikiText() {
        return m_wikiText;
    }

    public void setWikiText(String wikiText) {
        m_wikiText = wikiText;
    }

    /**
     * Html text of the page.
     */
    @Column(name = "html")
    @Type(type = "utfClobString")
    @Lob
    @Basic(fetch = FetchType.LAZY)
    public String getHtml() {
        return m_html;
    }

    public void setHtml(String html) {
        m_html = html;
    }

    /**
     * Each page can optionally have a fingerprint which is a function of the title and content.
     * It allows you to see if one version of a page is effectively the same as another.
     */
    @Column(name = "fingerprint")
    public String getFingerprint() {
        return m_fingerprint;
    }

    /**
     * Nothing in this class computes the fingerprint. Callers must set it, usually from
     * calculateFingerprint, whenever title, image, wiki text or parent page change.
     */
    public void setFingerprint(String fingerprint) {
        m_fingerprint = fingerprint;
    }

    /**
     * Joins title, image, wiki text and, when there is one, the parent page with ':' and returns
     * the 32-char MD5 hex. String concatenation turns a null argument into "null", so title null,
     * image null, text "x" hashes "null:null:x", the same as the literal title "null".
     */
    public static String calculateFingerprint(String title, String titleImg, String wikiText, String parentPage) {
        return DigestUtils.md5Hex(title+":"+titleImg+":"+wikiText+(parentPage == null ? "" : ":"+parentPage));
    }

    @Column(name = "parentPage")
    @Nullable
    public String getParentPage() {
        return m_parentPage;
    }

    public void setParentPage(@Nullable String parentPage) {
        m_parentPage = parentPage;
    }

    /**
     * A primitive, so a new page starts not live (false).
     */
    @Column(name = "live")
    public boolean isLive() {
        return m_live;
    }

    public void setLive(boolean live) {
        m_live = live;
    }



    @Column(name = "userId")
    public String getUserId() {
        return m_userId;
    }

    public void setUserId(String userId) {
        m_userId = userId;
    }

    @Column(name = "timestamp")
    @Type(type = "preciseDate")
    public Date getTimestamp() {
        return m_timestamp;
    }

    public void setTimestamp(Date timestamp) {
        m_timestamp = timestamp;
    }
}
