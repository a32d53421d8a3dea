/*
 * Keeps a page's PageLink rows in step with the href values in its rendered html, and reports
 * whether a page key has broken links. updatePageLinks loads the existing rows into a map keyed by
 * link, then scans the html and normalizes and classifies each href. It passes each one to
 * addLink, which reuses or saves a row and removes reused rows from that map; rows left over are
 * deleted. hasBadLinks and findBadLinks treat ERROR links, and PAGE links whose key has no Page,
 * as bad. All work goes through the caller's Hibernate session.
 */
package org.dramevel.web.page;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.ConstraintViolationException;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.hibernate.HibernateValidationException;
import org.dramevel.web.HtmlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for working with pages.
 */
public class PageUtils {
    private static final Logger sf_logger = LoggerFactory.getLogger(PageUtils.class);

    private PageUtils() {
    }


    /**
     * The match is non-greedy, so each one stops at the first closing quote; only double-quoted
     * href values are found.
     */
    private static final Pattern sf_hrefPattern = Pattern.compile("href=\"(.*?)\"");
    /**
     * Splits an absolute URL into the protocol (group 1), the host (group 2), an optional single
     * subdomain label with its dot (group 3) and the path (group 4). Group 4 is null when the URL
     * ends at the host or at a single "/".
     */
    private static final Pattern sf_pgkbHrefPattern = Pattern.compile("(.*?)://((\\w+?\\.)?pharmgkb.(?:org|com|net))(?:/?|(/.*?))");

    /**
     * Given a page, parse its html to figure out what links it has (populating the PageLinks table).
     */
    @SuppressWarnings("unchecked")
    public static void updatePageLinks(Session session, Page page) throws PgkbException {
        try {
            // get all the current links for the page, keyed by the link URL
            Map<String, PageLink> preLinkMap = Maps.newHashMap();
            // Stored rows are only looked up when the version is above -1; otherwise the old map
            // stays empty and nothing is deleted at the end.
            if (page.getVersion() > -1) {
                List<PageLink> links = session.createQuery("from PageLink pl where pl.pageId = ?")
                        .setLong(0, page.getId())
                        .list();
                for (PageLink link : links) {
                    // If two stored rows share a link, the later one replaces the earlier in the
                    // map, and only that one can be reused or deleted.
                    preLinkMap.put(link.getLink(), link);
                }
            }


            // When the html is blank or null the scan is skipped, so every old row stays in
            // preLinkMap and the final loop deletes them all.
            String html = StringUtils.trimToNull(page.getHtml());
            if (html != null) {

                Map<String, PageLink> postLinkMap = Maps.newHashMap();

                Matcher m = sf_hrefPattern.matcher(page.getHtml());
                int idx = 0;
                while (m.find(idx)) {
                    String uri = m.group(1);
                    idx = m.end();
                    // come up with uniform links
                    Matcher pgkbPattern = sf_pgkbHrefPattern.matcher(uri);
                    if (pgkbPattern.matches()) {
                        String protocol = pgkbPattern.group(1).toLowerCase();
                        String server = StringUtils.stripToNull(pgkbPattern.group(3));
                        if (protocol.startsWith("http") &&
                                (server == null || server.equalsIgnoreCase("www.") || server.equalsIgnoreCase("preview.") || server.equalsIgnoreCase("beta."))) {
                            uri = pgkbPattern.group(4);
                            if (uri == null) {
                                uri = "/";
                            }
                        }
                    }

                    if (uri.startsWith("/")) {
                        if (uri.startsWith("/page/")) {
                            // a page link
                            uri = uri.substring(6);
                            addLink(session, preLinkMap, postLinkMap, page, uri, PageLinkType.PAGE);
                        } else if (uri.startsWith("/redirect.jsp")) {
                            // an old-style external link
                            int x = uri.indexOf("?p=");
                            // Takes the text after "?p=" up to the next "&" and passes it to
                            // HtmlUtils.urlDecode; for example, "/redirect.jsp?p=abc&x=1" yields
                            // "abc" before decoding. Without "?p=", the whole path is stored.
                            if (x != -1) {
                                uri = uri.substring(x + 3);
                                x = uri.indexOf("&");
                                if (x != -1) {
                                    uri = uri.substring(0, x);
                                }
                                uri = HtmlUtils.urlDecode(uri);
                            }
                            addLink(session, preLinkMap, postLinkMap, page, uri, PageLinkType.EXTERNAL);
                        } else {
                            // an internal link
                            addLink(session, preLinkMap, postLinkMap, page, uri, PageLinkType.INTERNAL);
                        }
                    } else if (uri.startsWith("mailto:")) {
                        addLink(session, preLinkMap, postLinkMap, page, uri, PageLinkType.EMAIL);
                    } else {
                        // illegal link
                        addLink(session, preLinkMap, postLinkMap, page, uri, PageLinkType.ERROR);
                        // Every href that doesn't start with "/" or "mailto:" ends up here,
                        // including absolute URLs not rewritten above and relative paths such as
                        // "foo.html". It is still recorded as ERROR.
                        sf_logger.error("Bad link: "+uri);
                    }

                }
            }

            // Rows that addLink didn't claim are no longer in the html, so this loop deletes them;
            // it must run after the scan.
            for (String key : preLinkMap.keySet()) {
                session.delete(preLinkMap.get(key));
            }
        } catch (ConstraintViolationException ex) {
            // Only bean-validation failures are wrapped; other exceptions from the session pass
            // through unchanged.
            throw new HibernateValidationException(ex);
        }
    }

    private static void addLink(Session session, Map<String, PageLink> preLinkMap, Map<String, PageLink> postLinkMap, Page page,
                                String link, PageLinkType type) throws PgkbException {
        // Repeats within one html are skipped, so each distinct link gets one row per call, and
        // for a new row the type of its first occurrence is kept.
        if (postLinkMap.containsKey(link)) {
            // protect from linking twice to the same url
            return;
        }
        PageLink pageLink = preLinkMap.get(link);
        if (pageLink == null) {
            // A new row copies the page's id and key, so the page must already have both.
            pageLink = HibernateUtils.newInstance(session, PageLink.class);
            pageLink.setPageId(page.getId());
            pageLink.setPageKey(page.getKey());
            pageLink.setLink(link);
            pageLink.setType(type);
            session.save(pageLink);
        } else {
            // An existing row is kept unchanged, type included. Taking it out of preLinkMap is
            // what spares it from deletion.
            preLinkMap.remove(link);
        }
        postLinkMap.put(link, pageLink);
    }

    public static boolean hasBadLinks(Session session, String pageKey) {
        Long count = (Long) session.createQuery("select count(link.id) from PageLink link where link.pageKey = ? and link.type = ?")
                .setString(0, pageKey)
                .setParameter(1, PageLinkType.ERROR)
                .uniqueResult();
        // If there are any ERROR links, the method answers true without running the second query.
        if (count > 0) {
            return true;
        }
        // A PAGE link counts as broken when no Page has a key equal to its stored link.
        count = (Long) session.createQuery("select count(link.id) from PageLink link" +
                " where link.pageKey = ? and link.type = ? and not exists (select p.key from Page p where p.key = link.link)")
                .setString(0, pageKey)
                .setParameter(1, PageLinkType.PAGE)
                .uniqueResult();
        return (count > 0);
    }

    @SuppressWarnings("unchecked")
    public static Set<PageLink> findBadLinks(Session session, String pageKey) {
        // Collects, as entities, the same two kinds of bad link that hasBadLinks counts; the two
        // queries match different types, so they don't overlap.
        Set<PageLink> badLinks = Sets.newHashSet();
        List<PageLink> rez  = session.createQuery("select link from PageLink link" +
                " where link.pageKey = ? and link.type = ?" +
                " and not exists (select p.key from Page p where p.key = link.link)")
                .setString(0, pageKey)
                .setParameter(1, PageLinkType.PAGE)
                .list();
        badLinks.addAll(rez);
        rez = session.createQuery("select link from PageLink link" +
                " where link.pageKey = ? and link.type = ?")
                .setString(0, pageKey)
                .setParameter(1, PageLinkType.ERROR)
                .list();
        badLinks.addAll(rez);

        return badLinks;
    }

}
