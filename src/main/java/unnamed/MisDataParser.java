package unnamed;

import com.google.gson.Gson;
import com.tallatix.vposzmc.trans.MIS_IN_DATA;

/**
 * Reads the "in" extra of a MIS request, the JSON form of MIS_IN_DATA.
 */
public class MisDataParser {

    public static MIS_IN_DATA parse(String json) {
        // Null or empty json gives null. Malformed JSON throws JsonSyntaxException.
        return new Gson().fromJson(json, MIS_IN_DATA.class);
    }
}
