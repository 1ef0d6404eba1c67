/*
 * Fixed integer codes and boolean switches; Java inlines these literal constants into callers, so
 * changing one needs callers recompiled.
 */
package Jallanor.config;

public class Constants {
   public static final int ifCode = 1;
   public static final boolean tryEnabled = true;
   public static final int byteCode = -6;
   public static final int newCode = -7;
   public static final int forCode = -1;
   public static final int doCode = -1;
   public static final boolean intEnabled = false;
   public static final boolean aEnabled = false;
}
