/*
 * Persisted person reference with a required name and an optional email. Its text form is the
 * name, and ordering is left to PersonComparator.
 */
package org.dramevel.db;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.dramevel.api.Person;
import org.dramevel.model.AbstractBasicObject;
import org.dramevel.util.comparators.PersonComparator;

@Entity
@Table(
		schema = "PgkbComm",
		name = "PgkbPeopleRefs"
)
@AttributeOverride(name = "id", column = @Column(name = "pgkbPeopleRefId"))
public class DbPerson extends AbstractBasicObject implements Person {

	private String m_name;
	private String m_email;


	@Column(name = "personName")
	@NotNull
	@Override
	public String getName() {
		return m_name;
	}

	@Override
	public void setName(String name) {
		m_name = name;
	}

	@Column(name = "email")
	@Override
	public String getEmail() {
		return m_email;
	}

	@Override
	public void setEmail(String email) {
		m_email = email;
	}

	@Override
	public String toString() {
		// Returns null if no name has been set yet.
		return m_name;
	}

	@Override
	public int compareTo(Person person) {
		// Delegates entirely to the shared comparator, with no identity shortcut.
		return PersonComparator.getComparator().compare(this, person);
	}
}
