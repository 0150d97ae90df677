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

    public SubstitutionTranslator(CharSequence[]... substitutions) {
        int minfmt;
        int maxlth;
        minfmt = Integer.MAX_VALUE;
        maxlth = 0;
        if (substitutions != null) {
            for (CharSequence[] csa : substitutions) {
                this.replacements.put(csa[0].toString(), csa[1].toString());
                this.startChars.add(csa[0].charAt(0));
                int sz = csa[0].length();
                if (sz < minfmt) {
                    minfmt = sz;
                }
                if (sz > maxlth) {
                    maxlth = sz;
                }
            }
        }
        this.minLength = minfmt;
        this.maxLength = maxlth;
    }

    @Override
    public int translate(CharSequence input, int index, Writer out)
            throws IOException {
        if (this.startChars.contains(Character.valueOf(input.charAt(index)))) {
            int sz = this.maxLength;
            if (index + sz > input.length()) {
                sz = input.length() - index;
            }
            while (sz >= this.minLength) {
                CharSequence tempKey = input.subSequence(index, index + sz);
                String temp = this.replacements.get(tempKey.toString());
                if (temp != null){
                    out.write(temp);
                    return sz;
                }
                sz -= 1;
            }
        }
        return 0;
    }
}
