/*
 * Flattens a version document into a map from element name to trimmed text, leaving the root
 * element out.
 */
package unnamed;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.HashMap;

/**
 * 解析更新服务器的版本文档：根元素下每个子元素的名字和文本，
 * 如 versioncode、supportversioncode、versionname、url、apkname。
 */
public class UpdateInfoParser {

    public Context context;

    public UpdateInfoParser(Context context) {
        this.context = context;
    }

    public HashMap<String, String> parse(InputStream inStream) throws Exception {
        HashMap<String, String> info = new HashMap<String, String>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(inStream, "UTF-8");
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // The root sits at depth 1, so depth > 1 picks its children; each must hold only text,
            // as nextText requires. A repeated name keeps its last value.
            if (event == XmlPullParser.START_TAG && parser.getDepth() > 1) {
                info.put(parser.getName(), parser.nextText().trim());
            }
        }
        return info;
    }
}
