/*
 * Holds two package-private string constants, both permanently set to null.
 */
package MILE;

final class UnitLabels {
  static final String unitName = null;
  static final String unitSymbol = null;
}
