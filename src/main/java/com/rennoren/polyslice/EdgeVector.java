package com.rennoren.polyslice;

/**
 * A growable array of PolyEdge, in the manner of java.util.Vector but without casts.
 */
final class EdgeVector {
  /**
   * The backing array; only the first elementCount entries are in use.
   */
  PolyEdge[] elementData;
  int elementCount;

  EdgeVector (final int initialCapacity) {
    elementData = new PolyEdge [initialCapacity];
  }

  PolyEdge elementAt (final int index) {
    return elementData [index];
  }

  /**
   * Appends e, doubling the backing array when it is full.
   */
  void addElement (final PolyEdge e) {
    if (elementCount == elementData.length) {
      PolyEdge[] a = new PolyEdge [2 * elementCount];
      System.arraycopy (elementData, 0, a, 0, elementCount);
      elementData = a;
    }
    elementData [elementCount++] = e;
  }

  void removeAllElements () {
    elementCount = 0;
  }
}
