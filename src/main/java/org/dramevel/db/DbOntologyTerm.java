/*
 * Persists an ontology term and its place in a term hierarchy, keyed by the resource it belongs to
 * and its id within that resource. Once the object carries a version of zero or more, the resource
 * and ontology id cannot change to a different value. Parent and child links are kept on both
 * sides in memory, and only the children side writes the OntologyTermHierarchy join table.
 * Equality uses the ontology id and resource id, while ordering is left to OntologyTermComparator.
 */
package org.dramevel.db;

import com.google.common.collect.Sets;

import java.util.SortedSet;

import javax.persistence.AttributeOverride;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.NotEmpty;
import org.dramevel.api.OntologyResource;
import org.dramevel.api.OntologyTerm;
import org.dramevel.model.AbstractBasicObject;
import org.dramevel.model.ObjectType;
import org.dramevel.util.comparators.OntologyTermComparator;

/**
 * Basic concrete implementation of {@link OntologyTerm}
 */
@Entity
@Table(schema = "PgkbComm", name = "OntologyTerms")
@AttributeOverride(name = "id", column = @Column(name = "ontologyTermId"))
public class DbOntologyTerm extends AbstractBasicObject implements OntologyTerm {

	static {
		// Runs once when the class is loaded and ties the ONTOLOGY_TERM object type to this
		// interface and class.
		ObjectType.ONTOLOGY_TERM.setClasses(OntologyTerm.class, DbOntologyTerm.class);
	}

	private OntologyResource m_resource;
	private String m_ontologyId;
	private String m_term;
	private String m_description;
	private SortedSet<OntologyTerm> m_parents;
	private SortedSet<OntologyTerm> m_children;


	@Column(name = "ontologyId")
	@Type(
			type = "ontologyResource"
	)
	@NotNull
	@Override
	public OntologyResource getResource() {
		return m_resource;
	}

	@Override
	public void setResource(OntologyResource resource) {
		// The change is refused only when all three hold: the object is persisted (version >= 0),
		// a resource is already set, and the new one is a different instance. Resources are
		// compared by identity, so the first assignment always passes.
		if (getVersion() >= 0 && m_resource != null && m_resource != resource) {
			throw new IllegalStateException("Cannot modify a persisted ontology term");
		}
		m_resource = resource;
	}

	@Column(name = "termId")
	@Length(
			max = 100
	)
	@NotEmpty
	@Override
	public String getOntologyId() {
		return m_ontologyId;
	}

	@Override
	public void setOntologyId(String id) {
		// Unlike the resource check, this one uses equals, so an equal string is accepted. Setting
		// null over an existing id on a persisted term throws.
		if (getVersion() >= 0 && m_ontologyId != null && !m_ontologyId.equals(id)) {
			throw new IllegalStateException("Cannot modify a persisted ontology term");
		}
		m_ontologyId = id;
	}

	@Column(name = "term")
	@Length(
			max = 200
	)
	@NotEmpty
	@Override
	public String getTerm() {
		return m_term;
	}

	@Override
	public void setTerm(String term) {
		m_term = term;
	}

	public void overrideTerm(String term) {
		m_term = term;
	}

	@Column(name = "description")
	@Length(
			max = 4000
	)
	@Override
	public String getDescription() {
		return m_description;
	}

	@Override
	public void setDescription(String text) {
		m_description = text;
	}


	// inverse side of the hierarchy, mapped by children
	@ManyToMany(
			targetEntity = DbOntologyTerm.class,
			mappedBy = "children",
			cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH}
	)
	@Sort(
			type = SortType.NATURAL
	)
	@Override
	public SortedSet<OntologyTerm> getParents() {
		return m_parents;
	}

	void setParents(SortedSet<OntologyTerm> terms) {
		m_parents = terms;
	}

	/**
	 * Only addChild calls this, to keep the inverse side in step. The lazily created TreeSet
	 * orders parents by compareTo.
	 */
	private void addParent(OntologyTerm term) {
		if (term != null) {
			if (m_parents == null) {
				m_parents = Sets.newTreeSet();
			}
			m_parents.add(term);
		}
	}

	private void removeParent(OntologyTerm term) {
		if (m_parents != null && term != null) {
			m_parents.remove(term);
		}
	}


	// owning side of the hierarchy
	@ManyToMany(
			targetEntity = DbOntologyTerm.class,
			cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH}
	)
	@JoinTable(
			name = "OntologyTermHierarchy",
			joinColumns = @JoinColumn(name = "parentTermId"),
			inverseJoinColumns = @JoinColumn(name = "childTermId")
	)
	@Sort(
			type = SortType.NATURAL
	)
	@Override
	public SortedSet<OntologyTerm> getChildren() {
		return m_children;
	}

	void setChildren(SortedSet<OntologyTerm> children) {
		m_children = children;
	}

	@Override
	public void addChild(OntologyTerm term) {
		// Both terms must have a resource, and it must be the same instance, so a hierarchy never
		// crosses resources.
		if (m_resource == null) {
			throw new IllegalArgumentException("Resource must be specified before children can be added");
		}
		if (term != null) {
			if (term.getResource() == null) {
				throw new IllegalArgumentException("Cannot add child with no resource specified");
			}
			if (term.getResource() != m_resource) {
				throw new IllegalArgumentException("Cannot add child from different resource");
			}
			// maintain both sides of relationship
			if (m_children == null) {
				m_children = Sets.newTreeSet();
			}
			m_children.add(term);
			((DbOntologyTerm)term).addParent(this);
		}
	}

	@Override
	public void removeChild(OntologyTerm term) {
		// The child's parent link is removed first, and then the child leaves this term's set.
		if (m_children != null && term != null) {
			// maintain both sides of relationship
			((DbOntologyTerm)term).removeParent(this);
			m_children.remove(term);
		}
	}

	@Override
	public void removeAllChildren() {
		if (m_children != null) {
			// maintain both sides of relationship
			for (OntologyTerm term : m_children) {
				((DbOntologyTerm)term).removeParent(this);
			}
			m_children.clear();
		}
	}


	@Override
	public String toString() {
		StringBuilder strBuilder = new StringBuilder("Ontology Term [").append(m_ontologyId).append("] '").append(m_term).append("'");
		if (m_resource != null) {
			strBuilder.append(" at ").append(m_resource.toString());
		}
		return strBuilder.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof OntologyTerm)) {
			return false;
		}
		OntologyTerm term = (OntologyTerm)obj;
		// Term text and description are not compared. Both terms need a non-null resource, because
		// its id is read directly.
		return new EqualsBuilder()
				.append(getOntologyId(), term.getOntologyId())
				// description is ignored
				.append(getResource().getId(), term.getResource().getId())
				.isEquals();
	}

	@Override
	public int hashCode() {
		// Hashes the ontology id and resource, with 9 and 13 as the builder's seeds.
		return new HashCodeBuilder(9, 13)
				.append(getOntologyId())
				.append(getResource())
				.toHashCode();
	}

	@Override
	public int compareTo(OntologyTerm obj) {
		if (this == obj) {
			return 0;
		}
		// The identity check returns 0 without calling the comparator.
		return OntologyTermComparator.getComparator().compare(this, obj);
	}
}
