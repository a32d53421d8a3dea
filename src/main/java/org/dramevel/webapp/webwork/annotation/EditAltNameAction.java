/*
 * Adds and removes alternate names of an accession object through ajax calls that answer with
 * JSON. ajaxEdit checks the requested name type against the object's type, then either revives a
 * matching name that was marked invalid or saves a new one, and commits. ajaxRemove, for
 * developers only, marks a name invalid rather than deleting the row, which is what lets ajaxEdit
 * revive it later.
 */
package org.dramevel.webapp.webwork.annotation;

import java.util.List;

import org.hibernate.Session;
import org.json.JSONObject;
import org.dramevel.api.AlternateName;
import org.dramevel.api.AlternateNameType;
import org.dramevel.api.DataSource;
import org.dramevel.db.DbAlternateName;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.AccessionObject;
import org.dramevel.webapp.webwork.submission.AbstractUpdateObjectAction;
import org.dramevel.xwork.EditAware;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides ajax methods for editing the alternate names of objects
 * 
 */
public class EditAltNameAction extends AbstractUpdateObjectAction<AccessionObject> implements EditAware
{
	private static final Logger sf_logger = LoggerFactory.getLogger(EditAltNameAction.class);
	
	private String m_altName;
	private AlternateNameType m_nameType;
	private DataSource m_source;
	/**
	 * -1 means no id was supplied, and ajaxRemove rejects it.
	 */
	private long m_altNameId = -1L;
	
    public String ajaxEdit() throws PgkbException
    {	
        if (sf_logger.isDebugEnabled()){sf_logger.debug("starting the EditAltNameAction.ajax method: " + getAltName() + "|" + getNameType());}
        
        //	sanity check the input first
        
		// sanity check to see if the name types are the mapping list of object type
        switch (getObject().getObjectType())
		{
			// Drugs accept five name types, diseases hidden or synonym, and genes symbol or
			// synonym; other object types skip the check.
			case DRUG:
				if (m_nameType != AlternateNameType.GENERIC
						&& m_nameType != AlternateNameType.BRAND_MIXTURE
						&& m_nameType != AlternateNameType.TRADE
						&& m_nameType != AlternateNameType.HIDDEN
						&& m_nameType != AlternateNameType.IUPAC)
				{
					return ajaxError("Invalid name type for drug: " + m_nameType.getDisplayName());
				}
				break;

            case DISEASE:
                if (m_nameType != AlternateNameType.HIDDEN
                        && m_nameType != AlternateNameType.SYNONYM)
                {
                    return ajaxError("Invalid name type for disease: " + m_nameType.getDisplayName());
                }
                break;

            case GENE:
				if (m_nameType != AlternateNameType.SYMBOL && m_nameType != AlternateNameType.SYNONYM)
				{
					return ajaxError("Invalid name type for gene: " + m_nameType.getDisplayName());
				}
				break;

			default:
				break;
		}

        try
        {
            // Every name of the object is loaded, valid or not, and compared case-insensitively
            // with the requested name.
            List<AlternateName> altNames = getHibernateSession().createQuery("from DbAlternateName n where n.object.accessionId = ?")
                .setString(0, getObjId()).list();
            AlternateName altName = null;
            for (AlternateName curAltName : altNames)
            {
            	if (curAltName.getName().equalsIgnoreCase(m_altName))
            	{
	            	// A valid match is a duplicate. An invalid match is reused and keeps its
	            	// stored spelling, source and type, so the requested source and type are not
	            	// applied to it.
	            	if (curAltName.isValid())
	            	{
	                    return ajaxError("Name Already Exists");
	            	}
	            	else
	            	{
	            		altName = curAltName;
	            		break;
	            	}
            	}
            }
            
            if (altName != null)
            {
            	altName.setValid(true);
            }
            else
            {
	            // A new row is built only when no name matches; its id is read after the commit
	            // for the response.
	            altName = HibernateUtils.newInstance(getHibernateSession(), DbAlternateName.class);
	            altName.setName(m_altName);
	            altName.setSource(m_source);
	            altName.setType(m_nameType);
	            altName.setObject(getObject());
	            
	            getHibernateSession().save(altName);
            }
            HibernateUtils.commit(getHibernateSession());

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("altNameId", altName.getId());
            jsonObj.put("altNameName", altName.getName());
            // The type is sent as its lower-cased short name and the source as its display name.
            jsonObj.put("altNameType", altName.getType().getShortName().toLowerCase());
            jsonObj.put("altNameSource", altName.getSource().getDisplayName());
            setAjaxJsonResult(jsonObj);
            return "ajaxResult";

        }
        catch (Exception ex)
        {
            return ajaxError(ex);
        }
    }
    
    
    public String ajaxRemove() throws PgkbException
    {
        if (!isUserIsDeveloper())
        {
            return ajaxAuthError();
        }

        if (m_altNameId == -1L)
        {
            return ajaxError("No Alternate Name to delete.");
        }

        try
        {
        	Session session = getHibernateSession();
            AlternateName anRemove = 
                (AlternateName) session.get(DbAlternateName.class, m_altNameId);
            
            // An unknown id still returns ajaxResult, but without setting a JSON result.
            if (anRemove != null)
            {
            	// names are marked invalid rather than deleted
            	anRemove.setValid(false);
                HibernateUtils.commit(getHibernateSession());

                JSONObject jsonObj = new JSONObject();
                jsonObj.put("altNameId", anRemove.getId());
                setAjaxJsonResult(jsonObj);
            }
            return "ajaxResult";
        }
        catch (Exception ex)
        {
            return ajaxError(ex);
        }
    }
    
    public String getAltName()
    {
        return m_altName;
    }

    public void setAltName(String altName)
    {
        m_altName = altName;
    }

    public AlternateNameType getNameType()
    {
        return m_nameType;
    }

    public void setNameType(AlternateNameType type)
    {
        m_nameType = type;
    }

    public long getAltNameId()
    {
        return m_altNameId;
    }

    public void setAltNameId(long altNameId)
    {
        m_altNameId = altNameId;
    }

    public DataSource getSource()
    {
        return m_source;
    }

    public void setSource(DataSource source)
    {
        m_source = source;
    }
}
