/*
 * Looks up a previously rendered page in the "WebCache" cache, using the key each subclass
 * supplies. On a hit, checkForCachedData keeps the ungzipped body as a string, and getCachedData
 * then returns it.
 */
package org.dramevel.xwork.actions;

import com.opensymphony.webwork.ServletActionContext;

import net.sf.ehcache.constructs.web.PageInfo;

import org.dramevel.xwork.results.EhcacheResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCacheableAction extends BasicAction {
	private static final Logger sf_logger = LoggerFactory.getLogger(AbstractCacheableAction.class);
	private String m_cachedData;


	public abstract String getCacheKey();

	public abstract String getPageLocation();

	public String getCachedData() {
		return m_cachedData;
	}

	public boolean checkForCachedData() {
		try {
			PageInfo pageInfo = EhcacheResult.lookupPageInfo(ServletActionContext.getRequest(), "WebCache", getCacheKey());
			if (pageInfo == null) {
				return false;
			}
			// The bytes are decoded with the platform default charset. Any exception thrown during
			// the lookup is logged and reported as a miss.
			m_cachedData = new String(pageInfo.getUngzippedBody());
		} catch (Exception ex) {
			sf_logger.error("Error getting data from cache", ex);
			return false;
		}
		return true;
	}
}
