package org.dramevel.util;

import com.google.common.collect.Lists;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.util.Collection;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.dramevel.api.AlternateName;
import org.dramevel.api.AlternateNameType;
import org.dramevel.api.AlternateNamesAware;
import org.dramevel.api.DataSource;
import org.dramevel.db.DbAlternateName;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;

public class AlternateNameUtils {

  /**
   * Filters on ID and, optionally, validity, but not on type or source.
   */
  public static List<AlternateName> getAlternateNames(Session session, String accessionId, @Nullable Boolean isValid) {
    return getAlternateNames(session, accessionId, null, null, isValid);
  }

  /**
   * A common method to reuse some basic HQL queries pertaining to DbAlternateName objects.  Leave the optional
   * parameters null to skip filtering on them.
   *
   * @param session     Hibernate session.
   * @param accessionId The object ID for which to get alternate names.
   * @param type        OPTIONAL. An {@link AlternateNameType} on which to filter.
   * @param source      OPTIONAL. A {@link DataSource} on which to filter.
   * @param isValid     OPTIONAL. Filter by active status.
   * @return List of alternate names to which these criteria apply.
   */
  public static List<AlternateName> getAlternateNames(Session session, String accessionId,
      @Nullable AlternateNameType type, @Nullable DataSource source, @Nullable Boolean isValid) {
    List<Object> args = Lists.newArrayList();

    StringBuilder hqlBuilder = new StringBuilder()
        .append("select n from DbAlternateName n ");

    // The join must come before the where clause, so it is added separately from its filter below.
    if (source != null) {
      hqlBuilder.append("join n.source s ");
    }

    // Clauses are appended in the same order as their args. Positional parameters 0..n depend on
    // that order.
    hqlBuilder.append("where n.object.accessionId = ? ");
    args.add(accessionId);

    if (isValid != null) {
      hqlBuilder.append("and n.valid = ? ");
      args.add(isValid);
    }
    if (type != null) {
      hqlBuilder.append("and n.type = ? ");
      args.add(type);
    }
    if (source != null) {
      // This is the last clause, so it needs no trailing space.
      hqlBuilder.append("and s = ?");
      args.add(source);
    }

    Query query = session.createQuery(hqlBuilder.toString());

    for (int x = 0; x < args.size(); x++) {
      query.setParameter(x, args.get(x));
    }

    return query.list();
  }

  /**
   * By default, creates an alternate name without an accession object.  Allows the user to set that function.
   *
   * @param session An open {@link Session} for generating ID.
   * @param name    The actual name in alternate name.
   * @param source  The {@link DataSource} from which the name originated.
   * @param type    The {@link AlternateNameType}.
   * @return A newly created alternate name.
   * @throws PgkbException if problem.
   */
  public static AlternateName newAltName(Session session, String name, DataSource source, AlternateNameType type)
      throws PgkbException {
    // The name is saved but not committed, and it is not attached to any accession object.
    AlternateName altName = HibernateUtils.newInstance(session, DbAlternateName.class);
    altName.setName(name);
    altName.setSource(source);
    altName.setType(type);

    session.save(altName);
    return altName;
  }

  /**
   * Does not commit the session (it can't).
   *
   * @param accObj Accession object to remove the alternate name from.
   * @param source {@link DataSource} to remove matching names from.  Can be null.
   * @param type   {@link AlternateNameType} to match.  Can be null.
   */
  public static void removeAlternateNames(AlternateNamesAware accObj, DataSource source, AlternateNameType type) {
    if (accObj == null || accObj.getAlternateNames().isEmpty()) {
      return;
    }

    // The loop runs over a copy, so removeAlternateName can change the object's names while it
    // runs.
    List<AlternateName> tempSet = Lists.newArrayList();
    tempSet.addAll(accObj.getAlternateNames());

    for (AlternateName altName : tempSet) {
      // Source and type are compared by identity. A null filter matches every name, so with both
      // null every name is removed.
      if (source != null && altName.getSource() != source) {
        continue;
      }
      if (type != null && altName.getType() != type) {
        continue;
      }

      accObj.removeAlternateName(altName);
    }
  }

  /**
   * Matching ignores case. A null collection gives false.
   */
  public static boolean containsName(Collection<AlternateName> altNames, String name) {
    if (altNames != null) {
      for (AlternateName altName : altNames) {
        if (altName.getName().equalsIgnoreCase(name)) {
          return true;
        }
      }
    }
    return false;
  }

  public static boolean containsName(AlternateNamesAware altNamesAware, String name) {
    return altNamesAware != null && containsName(altNamesAware.getAlternateNames(), name);
  }
}
