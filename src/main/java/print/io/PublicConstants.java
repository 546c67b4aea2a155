/*
 * Integer constants for coaster variants, grouped in a nested class.
 */
package print.io;

public class PublicConstants {

    public static class CoastersTypes {

        public static final int COASTERS_1_DUPLICATED = 1;

        public static final int COASTERS_4_DIFFERENT = 4;
    }

}
