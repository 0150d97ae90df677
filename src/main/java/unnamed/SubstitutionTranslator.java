/*
 * Replaces substrings of the input using a fixed table, trying the longest candidate first. The
 * constructor records each key's first character and the shortest and longest key lengths.
 * translate uses those to test only lengths that could match, starting at the current index.
 */
package unnamed;

import org.apache.commons.lang3.text.translate.CharSequenceTranslator;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;

@Deprecated
public class SubstitutionTranslator
        extends CharSequenceTranslator {
    public final HashMap<String, String> replacements = new HashMap<>();
    public final HashSet<Character> startChars = new HashSet<>();
    public final int minLength;
    public final int maxLength;

    /**
     * Each argument is a pair whose first element is the key and second is the replacement. If a
     * key repeats, the later pair wins. With no pairs, minLength stays at Integer.MAX_VALUE,
     * maxLength stays at 0 and startChars stays empty, so translate always returns 0.
     */
    public SubstitutionTranslator(CharSequence[]... substitutions) {
        int shortest;
        int longest;
        shortest = Integer.MAX_VALUE;
        longest = 0;
        if (substitutions != null) {
            for (CharSequence[] pair : substitutions) {
                this.replacements.put(pair[0].toString(), pair[1].toString());
                this.startChars.add(pair[0].charAt(0));
                int length = pair[0].length();
                if (length < shortest) {
                    shortest = length;
                }
                if (length > longest) {
                    longest = length;
                }
            }
        }
        this.minLength = shortest;
        this.maxLength = longest;
    }

    @Override
    public int translate(CharSequence input, int index, Writer out)
            throws IOException {
        // The start-character set lets most positions fail without building any substring.
        // Returning 0 tells the base class that nothing was consumed here.
        if (this.startChars.contains(Character.valueOf(input.charAt(index)))) {
            int length = this.maxLength;
            // Capping the length at the remaining input keeps subSequence in bounds. With keys
            // "ab" and "abc" on input "abd", the length-3 try "abd" misses, then "ab" matches, so
            // its replacement is written and 2 is returned.
            if (index + length > input.length()) {
                length = input.length() - index;
            }
            while (length >= this.minLength) {
                CharSequence key = input.subSequence(index, index + length);
                String result = this.replacements.get(key.toString());
                if (result != null){
                    out.write(result);
                    return length;
                }
                length -= 1;
            }
        }
        return 0;
    }
}
