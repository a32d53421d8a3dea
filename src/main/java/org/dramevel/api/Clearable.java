package org.dramevel.api;

/**
 * 类推荐实现（类可以被清空） | Implemented by the classes of things that can be cleared
 *
 */
public interface Clearable {
  /**
   * 将所有数据清空回到空状态 | Clears all data and returns to empty state
   */
  public void clear();
}
