/*
 * Implementations rewrite bytes in place and return how many they finished.
 */
package filter;

public interface Filter {
  int filter(int offset, int length, byte[] buffer);
}
