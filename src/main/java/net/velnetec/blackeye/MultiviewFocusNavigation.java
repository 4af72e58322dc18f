/*
 * Picks the next focused tile in a 2 or 4 tile mosaic. With nothing pinned it treats indices as a
 * two-column grid and stays put at edges; otherwise it moves between the pinned tile and the
 * others in index order.
 */
package net.velnetec.blackeye;

final class MultiviewFocusNavigation {
  static final int LEFT = 0;
  static final int RIGHT = 1;
  static final int UP = 2;
  static final int DOWN = 3;

  static int next(int count, int pinnedIndex, int currentIndex, int direction) {
    if (count != 2 && count != 4) throw new IllegalArgumentException("Unsupported mosaic");
    if (currentIndex < 0 || currentIndex >= count) return 0;
    if (pinnedIndex < 0) {
      if (direction == LEFT && currentIndex % 2 == 1) return currentIndex - 1;
      if (direction == RIGHT && currentIndex % 2 == 0) return currentIndex + 1;
      if (direction == UP && currentIndex >= 2) return currentIndex - 2;
      if (direction == DOWN && currentIndex + 2 < count) return currentIndex + 2;
      return currentIndex;
    }
    if (currentIndex == pinnedIndex) {
      if (direction == DOWN || direction == RIGHT) return pinnedIndex == 0 ? 1 : 0;
      return currentIndex;
    }
    if (direction == UP) return pinnedIndex;
    if (direction == LEFT) {
      int previous = currentIndex - 1;
      // Steps over the pinned tile; with 4 tiles, pinned 2 and current 3, LEFT gives 1, and
      // running past 0 lands on the pinned tile.
      if (previous == pinnedIndex) previous--;
      return previous >= 0 ? previous : pinnedIndex;
    }
    if (direction == RIGHT) {
      int next = currentIndex + 1;
      if (next == pinnedIndex) next++;
      return next < count ? next : currentIndex;
    }
    return currentIndex;
  }

  private MultiviewFocusNavigation() {}
}
