// Stand-in for the game's FormattedCharSequence (net.minecraft.util.FormattedCharSequence): a line of styled
// characters that can be walked.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence f_13691_ = sink -> true;

    /** Feeds every character to the sink; false when the sink stopped the walk. */
    boolean m_13731_(FormattedCharSink sink);
}
