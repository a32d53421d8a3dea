/*
 * Serves wiki-style pages in which each key can have a preview row (live=false) and a live row
 * (live=true), and the schema the Hibernate session points at decides which row is read. Request
 * parameters fill the m_ fields through the setters before an action method runs. Actions that
 * take a key check it first with checkKey, and every write also passes hasEditPrivs, which refuses
 * to run on the live schema. So edits land on preview rows, and approval copies them onto live
 * rows. The posted version is compared with the stored one so that a concurrent change is refused
 * instead of overwritten.
 */
package org.dramevel.webapp.webwork;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.util.DbUtils;
import org.dramevel.util.ExtendedEnumHelper;
import org.dramevel.util.UserUtils;
import org.dramevel.web.HtmlUtils;
import org.dramevel.web.page.Page;
import org.dramevel.web.page.PageUtils;
import org.dramevel.webapp.HtmlUtil;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;

public class PageAction extends BasicAction implements HibernateAware
{
	/**
	 * A key may hold only letters, digits, underscore, hyphen and backslash; the second pattern
	 * matches runs of anything else.
	 */
	private static final Pattern sf_validKeyPattern = Pattern.compile("[A-Za-z0-9_\\-\\\\]+");
	private static final Pattern sf_invalidKeyPattern = Pattern.compile("[^A-Za-z0-9_\\-\\\\]+");

	// things set by the caller
	private String m_key;
	private String m_title;
	private String m_titleImage;
	private String m_titleImg;
	private String m_wikiText;
	private String m_parentPage;
	/**
	 * Holds the version the editor loaded, compared with the stored page before a write; -1 when
	 * none was posted.
	 */
	private int m_version = -1;

	// things set by an action
	private Page m_page;
	private List<Page> m_pages;
	private List<Page> m_pagesNeedsApproval;
	private boolean m_needsApproval;


	public PageAction()
	{
	}


	public String getKey()
	{
		return m_key;
	}


	/**
	 * Trims to null and drops one trailing slash, so "docs/" becomes "docs" and "/" becomes null.
	 */
	public void setKey(String key)
	{
		m_key = StringUtils.stripToNull(key);
		if (m_key != null && m_key.endsWith("/"))
		{
			m_key = m_key.substring(0, m_key.length() - 1);
			if (m_key.length() == 0)
				m_key = null;
		}
	}


	/**
	 * Backslashes become underscores, so "a\b" yields "a_b".
	 */
	public String getSafeKey()
	{
		return m_key.replaceAll("\\\\", "_");
	}


	public void setTitle(String title)
	{
		m_title = StringUtils.stripToNull(title);
	}


	/**
	 * Computed lazily from the loaded page and then cached; a value wrapped in exclamation marks,
	 * such as "!logo.png!", becomes "/download.action?filename=logo.png", and any other value
	 * passes through unchanged.
	 */
	public String getTitleImg()
	{
		if (m_titleImg == null && m_page.getTitleImage() != null)
		{
			// handle some internal image conversion magic to create a URL
			m_titleImg = m_page.getTitleImage();
			if (m_titleImg.startsWith("!") && m_titleImg.endsWith("!"))
				m_titleImg = "/download.action?filename=" + m_titleImg.substring(1, m_titleImg.length()-1);
		}
		return m_titleImg;
	}


	public void setTitleImage(String img)
	{
		m_titleImage = StringUtils.stripToNull(img);
	}


	public void setWikiText(String text)
	{
		m_wikiText = StringUtils.stripToNull(text);
	}


	public void setParentPage(String page)
	{
		m_parentPage = StringUtils.stripToNull(page);
	}


	public int getVersion()
	{
		return m_version;
	}


	public void setVersion(int version)
	{
		m_version = version;
	}


	/**
	 * Returns the pages loaded by {@link #list()}, if any.
	 */
	public List<Page> getPages()
	{
		return m_pages;
	}


	/**
	 * Answers from the list filled by list(), so it is false for every page until that action has
	 * run.
	 */
	public boolean needsApproval(Page page)
	{
		return (m_pagesNeedsApproval != null && m_pagesNeedsApproval.contains(page));
	}

	public boolean isHasUnapprovedPages()
	{
		return (m_pagesNeedsApproval != null && m_pagesNeedsApproval.size() > 0);
	}


	public Page getPage()
	{
		return m_page;
	}


	public boolean isNeedsApproval()
	{
		return m_needsApproval;
	}


	/**
	 * Returns true only for a present key that matches the valid pattern; on failure it records an
	 * action error.
	 */
	private boolean checkKey()
	{
		if (m_key == null)
		{
			addActionError("No page key specified");
			// dummy request attribute keyed by the current time
			setRequestAttribute(Long.toString(System.currentTimeMillis()), m_key);
			return false;
		}
		else if (sf_validKeyPattern.matcher(m_key).matches())
		{
			setRequestAttribute("pageKey", m_key);
			setRequestAttribute("safeKey", getSafeKey());
			return true;
		}
		else
		{
			// Each run of invalid characters becomes a space before camelCaseFormat, and m_key is
			// overwritten, so the link and the pageKey attribute below show the suggested key, not
			// the posted one.
			m_key = ExtendedEnumHelper.camelCaseFormat(sf_invalidKeyPattern.matcher(m_key).replaceAll(" "));
			StringBuilder builder = new StringBuilder("Page key contains invalid characters. How about using \"<a href=\"/newPage.action?key=");
			builder.append(m_key);
			if (m_title != null)
				builder.append("&title=").append(HtmlUtils.urlEncode(m_title));
			builder.append("\">").append(m_key).append("</a> instead?");
			addActionError(builder.toString());
			setRequestAttribute("pageKey", m_key);
			return false;
		}
	}


	/**
	 * Requires a developer user and a non-live schema, checked in that order; the error for the
	 * first failed check is recorded.
	 */
	private boolean hasEditPrivs()
	{
		if (!UserUtils.isDev(getUser()))
		{
			addActionError(getText("err.privs"));
			return false;
		}
		else if (getSiteManager().isLiveSchema())
		{
			addActionError(getText("err.editOnLive"));
			return false;
		}
		return true;
	}


	/**
	 * A purely numeric key is taken as the database id and loaded without regard to isLive; any
	 * other key is looked up by key and schema flag. An error is recorded only when the caller
	 * marks the page as required.
	 */
	private static Page load(PageAction action, boolean required, String pageKey, boolean isLive)
	{
		Session session = action.getHibernateSession();
		Page page;
		if (StringUtils.isNumeric(pageKey))
			page = (Page) session.get(Page.class, Long.parseLong(pageKey));
		else
		{
			page = (Page)session.createQuery("from Page p where p.key = ? and p.live = ?")
				.setString(0, pageKey)
				.setBoolean(1, isLive)
				.uniqueResult();
		}
		if (page == null && required)
			action.addActionError("Invalid page key: '" + pageKey + "'", null, null, !action.isUserIsDeveloper());
		return page;
	}


	/**
	 * A set redirect gives "redirectError" or "redirect" depending on recorded errors; otherwise
	 * the result is "success".
	 */
	private String getReturnResult()
	{
		if (getRedirect() != null)
		{
			if (hasActionErrors())
				return "redirectError";
			else
				return "redirect";
		}
		return "success";
	}


	/**
	 * Without a redirect target there is nothing to link to, so plain text is returned.
	 */
	private String getReloadLink()
	{
		if (getRedirect() != null)
			return "<a href=\"" + getRedirect() + "\">reload</a>";
		else
			return "reload";
	}

	/**
	 * Looks up the same key in the opposite schema; true when no counterpart exists or its
	 * fingerprint differs, e.g. preview "abc" against live "abc" gives false. A null fingerprint
	 * on the page never equals anything and so counts as needing approval.
	 */
	private boolean checkNeedsApproval(Page page, boolean isLive)
	{
		String otherFingerprint = (String)getHibernateSession()
			.createQuery("select p.fingerprint from Page p where p.key = ? and p.live = ?")
			.setString(0, page.getKey())
			.setBoolean(1, !isLive)
			.uniqueResult();
		return (otherFingerprint == null || !otherFingerprint.equals(page.getFingerprint()));
	}


	// actions start

	/**
	 * Lists the pages of the current schema.
	 */
	public String list()
	{
		// Non-developers get this result before any query runs.
		if (!isUserIsDeveloper())
			return "insufficientPrivileges";

		try
		{
			boolean isLive = DbUtils.isLiveSchema(getHibernateSession());
			m_pages = getHibernateSession().createQuery("from Page p where p.live = ? order by p.key")
				.setBoolean(0, isLive)
				.list();
			// Rebuilt on each call so needsApproval and isHasUnapprovedPages reflect only this
			// listing.
			m_pagesNeedsApproval = Lists.newArrayList();
			for (Page page : m_pages)
			{
				if (checkNeedsApproval(page, isLive))
					m_pagesNeedsApproval.add(page);
			}
		}
		catch (Exception ex)
		{
			addActionError(ex);
		}
		return "success";
	}


	public String execute()
	{
		if (checkKey())
		{
			try
			{
				boolean isLive = DbUtils.isLiveSchema(getHibernateSession());
				m_page = load(this, true, m_key, isLive);
				if (m_page != null)
				{
					setRequestAttribute("page", m_page);
					// The login redirect attribute is only set when the request carries no
					// redirect of its own.
					if (getRedirect() == null)
						setRequestAttribute("pageLoginRedirect", "/page/" + m_page.getKey());
					// Copied so the edit form posts it back as the version to compare against on
					// save.
					m_version = m_page.getVersion();

					m_needsApproval = checkNeedsApproval(m_page, isLive);
				}
			}
			catch (Exception ex)
			{
				addActionError(ex);
			}
		}
		// A redirect selects the subsection result even when errors were recorded.
		if (getRedirect() != null)
			return "subsection";
		return "success";
	}
	
	
	// call inside doEdit 
	public boolean checkNewKey()
	{
		// look for lower-case-differences-only duplicate
		Page lcPage = (Page) getHibernateSession().createQuery("from Page p where lower(p.key) = ? and p.live = ?")
			.setString(0, m_key.toLowerCase())
			.setBoolean(1, DbUtils.isLiveSchema(getHibernateSession()))
			.uniqueResult();
		// lower(p.key) is compared with the lowercased key, so "MyPage" clashes with an existing
		// "mypage" in the current schema.
		if (lcPage != null)
		{
			addActionError("Page already exists under a key with different casing: <a href=\"/page/" + lcPage.getKey() + "\">" + lcPage.getKey() + "</a>");
			return false;
		}
		return true;
	}

	/**
	 * Ajax-iffied edit.  Always returns success and never redirects.
	 */
	
	public String ajaxEdit( )
	{
		// Edit rights are checked inside doEdit, not here.
		if (checkKey())
			doEdit(false);
		// Errors travel only as action errors, since the result is fixed.
		return SUCCESS;
	}
	
	
	
	public String create()
	{
		if (checkKey() && hasEditPrivs())
			doEdit(true);

		if (hasActionErrors())
			return "error";
		// Reached only without errors, which implies doEdit ran and left m_page set.
		setRedirect("/page/" + m_page.getKey());
		return "success";
	}
	
	
	
	private void doEdit(boolean fromNewPageForm)
	{
		try
		{
			boolean isLive = DbUtils.isLiveSchema(getHibernateSession());
			// Not required, so a missing page is no error here; it leads to creation below.
			m_page = load(this, false, m_key, isLive);

			if (hasEditPrivs())
			{
				// A fresh new-page form posts version -1, so any stored page with another version
				// (say 3) is reported as already existing; from the edit form the same mismatch
				// means someone saved in between.
				if (m_page != null && m_page.getVersion() != m_version)
				{
					if (fromNewPageForm)
						addActionError("The key you specified <a href=\"/page/" + m_key + "\">already exists</a>!");
					else
						addActionError("Someone edited the page while you were editing it.  Please " + getReloadLink() + " and try again.");
				}
				else
				{
					// A case-only clash adds an error and leaves m_page null; the hasActionErrors
					// check below keeps it from being used.
					if (m_page == null && checkNewKey())
					{
						m_page = HibernateUtils.newInstance(getHibernateSession(), Page.class);
						m_page.setKey(m_key);
						m_page.setLive(false);
					}
					if (!hasActionErrors())
					{
						// Unchanged title, image, wiki text and parent give the same fingerprint,
						// so nothing is written and m_needsApproval stays as it was.
						String fingerprint = Page.calculateFingerprint(m_title, m_titleImage, m_wikiText, m_parentPage);
						if (!fingerprint.equals(m_page.getFingerprint()))
						{
							m_page.setTitle(m_title);
							m_page.setTitleImage(m_titleImage);
							m_page.setParentPage(m_parentPage);
							m_page.setWikiText(m_wikiText);
							// With no wiki text, html and fingerprint are cleared, which makes
							// checkNeedsApproval report the page until it is approved.
							if (m_wikiText != null)
							{
								m_page.setHtml(HtmlUtil.convertConfluenceToHtml(m_wikiText));
								m_page.setFingerprint(fingerprint);
							}
							else
							{
								m_page.setHtml(null);
								m_page.setFingerprint(null);
							}
							m_page.setUserId(getUser().getUserId());
							m_page.setTimestamp(new Date());
							PageUtils.updatePageLinks(getHibernateSession(), m_page);
							// A version of -1 is taken as a not-yet-saved instance, so only new
							// pages are saved explicitly; existing ones are written by the commit.
							if (m_page.getVersion() == -1)
								getHibernateSession().save(m_page);
							HibernateUtils.commit(getHibernateSession());
							m_needsApproval = true;
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			addActionError(ex);
		}
	}
	
	
	public String ajaxApprove()
	{
		if (checkKey())
		{
			try
			{
				boolean isLive = DbUtils.isLiveSchema(getHibernateSession());
				m_page = load(this, true, m_key, isLive);
				// Approval copies preview to live, so it only makes sense while the session is on
				// the preview schema.
				if (isLive)
					addActionError("Can only approve on preview");
				else if (hasEditPrivs() && m_page != null)
				{
					if (m_page.getVersion() != m_version)
						addActionError("Someone has edited this page while you were editing it.  Please " + getReloadLink() + " and try again.");
					else
						doApprove(this, m_page);
				}
			}
			catch (Exception ex)
			{
				addActionError(ex);
			}
		}
		return SUCCESS;
	}
	
	
	private static void doApprove(PageAction action, Page previewPage) throws PgkbException
	{
		Session session = action.getHibernateSession();
		// The live row is found by key, or a new one is created with live=true.
		Page livePage = load(action, false, previewPage.getKey(), true);
		if (livePage == null)
		{
			livePage = HibernateUtils.newInstance(session, Page.class);
			livePage.setKey(previewPage.getKey());
			livePage.setLive(true);
		}
		livePage.setParentPage(previewPage.getParentPage());
		livePage.setTitle(previewPage.getTitle());
		livePage.setTitleImage(previewPage.getTitleImage());
		livePage.setWikiText(previewPage.getWikiText());
		livePage.setHtml(previewPage.getHtml());
		// The fingerprint is copied too, so after a commit both rows match and checkNeedsApproval
		// returns false.
		livePage.setFingerprint(previewPage.getFingerprint());
		livePage.setUserId(previewPage.getUserId());
		livePage.setTimestamp(previewPage.getTimestamp());
		if (livePage.getVersion() == -1)
			session.save(livePage);
		HibernateUtils.commit(session);		
	}
	
	
	public String approveAll()
	{
		if (!isUserIsDeveloper())
			return "insufficientPrivileges";
		
		try
		{
			Session session = getHibernateSession();
			boolean isLive = DbUtils.isLiveSchema(session);
			if (isLive)
				addActionError("Can only approve on preview");
			else if (hasEditPrivs())
			{
				m_pages = session.createQuery("from Page p where p.live = ? order by p.key")
					.setBoolean(0, isLive)
					.list();
				for (Page page : m_pages)
				{
					// Same test as checkNeedsApproval: pages with an equal live fingerprint are
					// skipped, and missing or differing ones are approved.
					String otherFingerprint = (String)session.createQuery("select p.fingerprint from Page p where p.key = ? and p.live = ?")
						.setString(0, page.getKey())
						.setBoolean(1, !isLive)
						.uniqueResult();
					if (otherFingerprint != null && otherFingerprint.equals(page.getFingerprint()))
					{
						// ignore this one
					}
					else				
						doApprove(this, page);
				}
			}
		}
		catch (Exception ex)
		{
			addActionError(ex);
		}
		return "success";
	}
	
	
	
	public String delete()
	{
		if (checkKey())
		{
			try
			{
				Session session = getHibernateSession();
				boolean isLive = DbUtils.isLiveSchema(session);
				m_page = load(this, true, m_key, isLive);
				if (isLive)
					addActionError("Can only delete on preview");
				else if (hasEditPrivs() && m_page != null)
				{
					if (m_page.getVersion() != m_version)
						addActionError("Someone has edited this page while you were thinking about deleting it. Please reload and try again.");
					else
					{
						// On the preview schema this finds the live counterpart, which is removed
						// together with the preview row in one commit.
						Page page = load(this, false, m_page.getKey(), !isLive);
						if (page != null)
							session.delete(page);
						session.delete(m_page);
						HibernateUtils.commit(session);						
					}
				}
			}
			catch (Exception ex)
			{
				addActionError(ex);
			}
		}
		return SUCCESS;
	}
}
