/*
 * Holds two mutable static strings. KApplication appends to tmp and trims it at startup.
 */
package su.normedex.sovietkate;

public class KateConstants {
     public static String API_ID= "YOUR_API_ID" ;
    public static String tmp="hHbJug59sKJie78wjrH8";
}
