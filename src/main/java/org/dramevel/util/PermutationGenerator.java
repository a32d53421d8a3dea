package org.dramevel.util;

import java.util.NoSuchElementException;

/**
 * Generates every ordering (permutation) of the indices {@code 0..n-1}, in lexicographic order,
 * starting with {@code 0, 1, ..., n-1}: n! permutations in all.
 */
public class PermutationGenerator {
  private final int[] m_current;
  private boolean m_hasMore = true;


  /**
   * @param n the number of elements to permute
   * @throws IllegalArgumentException if n is negative
   */
  public PermutationGenerator(int n) {
    if (n < 0) {
      throw new IllegalArgumentException("Negative size: " + n);
    }
    m_current = new int[n];
    for (int i = 0; i < n; i++) {
      m_current[i] = i;
    }
  }

  /**
   * True while there are permutations left to get.
   */
  public boolean hasMore() {
    return m_hasMore;
  }

  /**
   * Gets the next permutation, as a new array of indices.
   *
   * @throws NoSuchElementException if all permutations have been returned
   */
  public int[] getNext() {
    if (!m_hasMore) {
      throw new NoSuchElementException();
    }
    int[] result = m_current.clone();
    advance();
    return result;
  }

  /**
   * Moves the current permutation to its lexicographic successor, or marks the end.
   */
  private void advance() {
    // rightmost position whose value is smaller than the one after it
    int i = m_current.length - 2;
    while (i >= 0 && m_current[i] > m_current[i + 1]) {
      i--;
    }
    if (i < 0) {
      m_hasMore = false;
      return;
    }
    // rightmost value larger than m_current[i]
    int j = m_current.length - 1;
    while (m_current[j] < m_current[i]) {
      j--;
    }
    swap(i, j);
    // reverse the tail, which is in decreasing order
    for (int a = i + 1, b = m_current.length - 1; a < b; a++, b--) {
      swap(a, b);
    }
  }

  private void swap(int a, int b) {
    int tmp = m_current[a];
    m_current[a] = m_current[b];
    m_current[b] = tmp;
  }
}
