package org.dramevel.api;

import org.dramevel.model.ObjectType;

/**
 * Generic concept for something to something connection (where the something really relates to 'things' in the domain)
 */
public interface Connection {

  /**
   * Each end is an id plus an ObjectType; the id alone does not say what kind of object it names.
   */
  String getObject1Id();
  void setObject1Id(String object1Id);

  ObjectType getObject1Type();
  void setObject1Type(ObjectType object1Type);

  String getObject2Id();
  void setObject2Id(String object2Id);

  ObjectType getObject2Type();
  void setObject2Type(ObjectType object2Type);

  String getRelationshipId();
  void setRelationshipId(String relationshipId);

  ObjectType getRelationshipType();
  void setRelationshipType(ObjectType relationshipType);

  boolean isAssociated();
  void setAssociated(boolean isAssociated);

  /**
   * The associated, PK and PD flags are independent booleans and can be true together.
   */
  boolean isPk();
  void setPk(boolean isPk);

  boolean isPd();
  void setPd(boolean isPd);

  /**
   * PubMed ids are held as one String, not as a list.
   */
  String getPmids();
  void setPmids(String pmids);


}
