/*
 * Holds one package-wide default string value that any code can reassign.
 */
package com.solverex.csgaccount;

final class DefaultValues
{
  static String defaultValue = "DEFAULT";
}
