package org.dramevel.api;

import java.util.Set;

import org.dramevel.model.AccessionObject;
import org.dramevel.model.CrossReferencesAware;

/**
 * 一种注册药物或另一种化学物质在PharmGKB
 *"A drug or other chemical registered with DrameVel."
 */
public interface Drug extends AccessionObject, CrossReferencesAware, OntologyTermsAware, AlternateNamesAware {

  DrugType getType();
  void setType(DrugType type);

  /**
   * 提供药物信息的数据来源 |"The data source that provided the drug"
   */
  DataSource getSource();
  void setSource(DataSource source);

  /**
   * 重原子（非氢原子）的数量
   */
  int getNumHeavyAtoms();
  /**
   * Counts non-hydrogen atoms only, as a plain int.
   */
  void setNumHeavyAtoms(int numHeavyAtoms);

  /**
   * 是否有表示结构的图片
   *"Whether an image is available that represents the structure"
   */
  boolean isImageAvailable();
  void setImageAvailable(boolean value);

  /**
   * 药物的活性状态
   *"The activity status of the drug"
   */
  DrugActivity getActivity();
  void setActivity(DrugActivity activity);

  /**
   * 药物组分
   *"Components of the drug"
   */
  Set<Drug> getComponents();
  /**
   * Components are Drugs themselves; the Set holds no equal component twice.
   */
  void addComponent(Drug component);
  void removeComponent(Drug component);
}
