/*
 * Input filter for text fields that accepts ASCII letters of the case set chosen in the
 * constructor, plus the space character; the UsernameFilterGeneric base calls isAllowed for each
 * typed character.
 */
package jp.co.selrolix.moraroid.widget.filter;

import android.text.LoginFilter;

/**
 * アルファベットに特化した入力制限.
 */
public class AlphabetFilter extends LoginFilter.UsernameFilterGeneric {

    public static final String ALLOW_UPPER_LOWER = "alphabet";

    public static final String ALLOW_LOWER = "alphabetsmall";

    public static final String ALLOW_UPEER = "alphabetlarge";

    private String filter = ALLOW_UPPER_LOWER;

    public AlphabetFilter(String filter) {
        super();
        if (filter != null) {
            // Lowercased so that mixed-case values such as "AlphabetSmall" still match the
            // constants; a null argument keeps the both-cases default, and an unknown value lets
            // only spaces through.
            this.filter = filter.toLowerCase();
        }
    }

    /*
     * (非 Javadoc)
     * @see android.text.LoginFilter.UsernameFilterGeneric#isAllowed(char)
     */
    @Override
    public boolean isAllowed(char c) {
        // Example: with "alphabetsmall", 'q' and ' ' pass while 'Q' and '1' are rejected.
        if (' ' == c)
            return true;
        else if ((filter.equals(ALLOW_UPPER_LOWER) || filter.equals(ALLOW_LOWER))
                && ('a' <= c && c <= 'z'))
            return true;
        else if ((filter.equals(ALLOW_UPPER_LOWER) || filter.equals(ALLOW_UPEER))
                && ('A' <= c && c <= 'Z'))
            return true;
        return false;
    }
}
