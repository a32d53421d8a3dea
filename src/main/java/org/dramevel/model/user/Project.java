/*
 * Declares the read and write contract for a project record, extending the shared named-object
 * type. A project has a nickname, a principal investigator (a User), an active flag, several
 * membership and affiliation flags, a project URL, host details, database and grant ids, a path
 * and a defunct flag. Each property is a plain getter and setter pair.
 */
package org.dramevel.model.user;

import org.dramevel.model.NamedBasicObject;

/**
 * Interface for Project objects.
 *
 */
public interface Project extends NamedBasicObject {


  String getNickname();
  void setNickname(String nickname);

  User getPrincipalInvestigator();
  void setPrincipalInvestigator(User principalInvestigator);

  boolean isActive();
  void setActive(boolean active);

  boolean isPgrnMember();
  void setPgrnMember(boolean pgrnMember);

  boolean isPgrnAlumni();
  void setPgrnAlumni(boolean pgrnAlumni);

  boolean isPgrnAffiliate();
  void setPgrnAffiliate(boolean pgrnAffiliate);

  boolean isNhlbiMember();
  void setNhlbiMember(boolean nhlbiMember);

  boolean isConsortium();
  void setConsortium(boolean consortium);

  String getUrl();
  void setUrl(String url);

  String getHost();
  void setHost(String host);

  String getHostUrl();
  void setHostUrl(String hostUrl);

  String getDbSnpId();
  void setDbSnpId(String dbSnpId);

  String getGrantId();
  void setGrantId(String grantId);

  String getPath();
  void setPath(String path);

  /**
   * @return {@code true} if the project is defunct
   */
  boolean isDefunct();

  /**
   * Mark the project as defunct
   */
  void setDefunct(boolean b);
}
