/*
 * Static null, int and string equality helpers; isStringEqual counts two nulls as equal and a null
 * against a non-null as unequal in either order.
 */
package app.codec2;

public class Comparisons {

    public static boolean isNull(Object obj){
        return obj == null;
    }

    public static boolean isNotNull(Object obj){
        return !isNull(obj);
    }

    public static boolean isEqual(int x, int y){
        return x == y;
    }

    public static boolean isNotEqual(int x, int y){
        return !isEqual(x, y);
    }

    public static boolean isStringEqual(String x, String y){
        return (x == null && y == null) || (x != null && x.equals(y));
    }

    public static boolean isZero(int x){
        return x == 0;
    }
}
