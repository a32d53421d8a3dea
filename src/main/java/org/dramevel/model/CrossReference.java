package org.dramevel.model;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.hibernate.annotations.Type;
import org.dramevel.util.comparators.CrossReferenceComparator;

/**
 * A reference to an item in an external resource.
 */
@Entity
@Table(name = "DramevelXrefs", schema = "PgkbComm")
@AttributeOverrides({
    // The inherited id is stored in the xrefId column.
    @AttributeOverride(name = "id", column = @Column(name = "xrefId")),
    @AttributeOverride(name = "name", column = @Column(name = "name"))
})
public class CrossReference extends AbstractNamedBasicObject<CrossReference> {

  private String m_resourceId;
  private CrossReferenceResource m_resourceEnum;
  private String m_description;


  /**
   * The cross reference resource identifies the type of object this is specific to.
   */
  @Column(name = "xrefResourceId")
  @Type(type = "crossReferenceResource")
  @NotNull
  public CrossReferenceResource getResource() {
    return m_resourceEnum;
  }

  /**
   * Sets the cross reference resource identifies the type of object this is specific to.
   */
  public void setResource(CrossReferenceResource resourceEnum) {
    //the resource cannot be changed after the cross reference has been saved (it would then point to something completely different)
    if (getVersion() >= 0 && m_resourceEnum != null && m_resourceEnum != resourceEnum) {
      throw new IllegalStateException("Cannot modify the resource of a CrossReference that has been saved");
    }
    m_resourceEnum = resourceEnum;
  }


  /**
   * The resource item is the specific id within the external database for the object represents (like a genbank ID)
   */
  @Column(name = "xrefResourceItem")
  public String getResourceId() {
    return m_resourceId;
  }

  /**
   * Sets the resource item is the specific id within the external database for the object represents (like a genbank ID)
   */
  public void setResourceId(String resourceId) {
    //the resource id cannot be changed after the cross reference has been saved (it would then point to something completely different)
    if (getVersion() >= 0 && m_resourceId != null && !m_resourceId.equals(resourceId)) {
      // The check compares the raw argument, before comma encoding, PA prefixing and trimming, so
      // passing "123" to a saved DRAMEVEL reference holding "PA123" throws.
      throw new IllegalStateException("Cannot modify the Resource Id of a CrossReference that has been saved");
    }

    // Disable 'contains comma' check for URLs; literal commas get converted to %2C
    if (resourceId != null && resourceId.indexOf(',') != -1) {

      // Reads the resource already set, so call setResource before setResourceId; otherwise a URL
      // containing a comma is rejected.
      if (m_resourceEnum != CrossReferenceResource.URL) {
        throw new IllegalArgumentException("Resource Id cannot contain comma");
      } else {
        // For example "a,b" is stored as "a%2Cb".
        resourceId = resourceId.replaceAll(",", "%2C");
      }
    }

    // Ids starting with PA or PS pass unchanged; any other id must parse as a long and gets "PA"
    // prepended, so "123" becomes "PA123". This also needs the resource set first.
    if (m_resourceEnum == CrossReferenceResource.DRAMEVEL && resourceId != null && !resourceId.startsWith("PA") && !resourceId.startsWith("PS")) {
      try {
        Long.parseLong(resourceId);
      } catch (NumberFormatException e) {
        throw new IllegalArgumentException("Invalid Accession Id");
      }
      resourceId = "PA" + resourceId;
    }

    // Trimming runs last, so whitespace around a bare DrameVel number fails the parse above. Null
    // stays null.
    m_resourceId = StringUtils.trim(resourceId);
  }


  /**
   * Gets the description for this cross reference.
   */
  @Column(name = "description")
  public String getDescription() {
    return m_description;
  }

  /**
   * Sets the description for this cross reference.
   */
  public void setDescription(String description) {
    m_description = description;
  }


  /**
   * Equality is determined by ensuring that same cross reference resource, resource item, and link text are the same.
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof CrossReference)) {
      return false;
    }

    CrossReference xref = (CrossReference)obj;
    // Unlike the base class, equality ignores the database id: an unsaved reference equals a saved
    // one with the same resource, resource id and name.
    return new EqualsBuilder().
        append(getResource(), xref.getResource()).
        append(getResourceId(), xref.getResourceId()).
        append(getName(), xref.getName()).
        isEquals();
  }

  public int hashCode() {
    // Hashes the same three fields as equals.
    return new HashCodeBuilder(17, 13).
        append(getResource()).
        append(getResourceId()).
        append(getName()).
        toHashCode();
  }

  public String toString() {
    // For example "dbSNP:rs123"; with no resource only the id is printed.
    StringBuilder strBuf = new StringBuilder(40);
    if (m_resourceEnum != null) {
      strBuf.append(m_resourceEnum.toString()).append(":");
    }
    strBuf.append(m_resourceId);
    return strBuf.toString();
  }

  @Override
  public int compareTo(CrossReference obj) {
    if (this == obj) {
      return 0;
    }

    return new CrossReferenceComparator().compare(this, obj);
  }
}
