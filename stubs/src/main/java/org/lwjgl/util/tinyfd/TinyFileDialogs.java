// Stand-in for LWJGL's native file dialogs (org.lwjgl.util.tinyfd.TinyFileDialogs), which the game ships. No
// dialog opens: the answer comes from the host console (`file PATH` / `file cancel` call setNextAnswer) and is
// used by the next dialog. The filter-pattern parameter (a PointerBuffer in LWJGL) is only ever passed null.
package org.lwjgl.util.tinyfd;

public class TinyFileDialogs {
    private static String nextAnswer;
    private static boolean answerSet;

    /** Stand-in only: the path the next dialog returns, null = the user cancels. */
    public static synchronized void setNextAnswer(String pathOrNull) {
        nextAnswer = pathOrNull;
        answerSet = true;
    }

    public static String tinyfd_openFileDialog(CharSequence aTitle, CharSequence aDefaultPathAndFile,
                                               CharSequence aFilterPatterns, CharSequence aSingleFilterDescription,
                                               boolean aAllowMultipleSelects) {
        return answer("open", aTitle);
    }

    public static String tinyfd_saveFileDialog(CharSequence aTitle, CharSequence aDefaultPathAndFile,
                                               CharSequence aFilterPatterns, CharSequence aSingleFilterDescription) {
        return answer("save", aTitle);
    }

    /**
     * With no answer set this returns null, as LWJGL does when the user cancels.
     */
    private static synchronized String answer(String kind, CharSequence title) {
        if (!answerSet) {
            System.out.println("[file dialog] " + kind + " \"" + title + "\" asked; no answer given (use: file PATH | file cancel)");
            return null;
        }
        answerSet = false;
        String answer = nextAnswer;
        nextAnswer = null;
        return answer;
    }
}
