package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ListParserTest {

    @Test
    public void readsShortAndLongLengthsAndTwoByteTagsAsGbk() {
        // 01 02 "AB" | 5F20 02 GBK "中" | 02 81 03 "ABC"
        assertEquals(Arrays.asList("AB", "中", "ABC"), ListParser.parseTlv("010241425F2002D6D00281034142 43".replace(" ", "")));
    }
}
