/*
 * Reports the current loader target, always the fixed string "neoforge".
 */
package architectury_inject_DLCManagerArchitectury1201_common_72293f55c79541339752fca558eed828_462cc2b50e1f7e643f8e06ccdcffb160d1b761c98bf31fcea5f3cc94de94e866common360devjar;

public final class PlatformMethods {
    public static String getCurrentTarget() {
        return "neoforge";
    }
}
