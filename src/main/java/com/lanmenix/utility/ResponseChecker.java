/*
 * Parses the stored answer for one endpoint once, in the constructor, into a field map and a row
 * list; the getters only read these. With keepError, a ResultCode other than "1" copies Msg into
 * the static lastError that ApiService.showError displays. reportNetworkError fills the same slot.
 */
package com.lanmenix.utility;

import android.content.Context;
import android.util.Xml;

import com.lanmenix.prefs.SessionPrefs;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Parses the answer stored for one endpoint: the scalar fields under Response and its Row elements.
 */
public class ResponseChecker {
    /**
     * volatile, so a write from a background task thread is seen by a read on the main thread.
     */
    private static volatile String lastError;

    private HashMap<String, String> fields = new HashMap<>();
    private ArrayList<HashMap<String, String>> rows = new ArrayList<>();

    public ResponseChecker(Context context, String type, boolean keepError) {
        parse(new SessionPrefs(context, type).getStoredValue());
        // A missing answer has no ResultCode, so getResultCode returns "". With keepError,
        // lastError then becomes "" rather than null.
        if (keepError && !getResultCode().equals("1")) {
            lastError = getField("Msg");
        }
    }

    public static void reportNetworkError() {
        lastError = "网络连接失败，请检查网络";
    }

    public static String getLastError() {
        return lastError;
    }

    private void parse(String xml) {
        if (xml == null || xml.equals("")) {
            return;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            HashMap<String, String> row = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    // Depth 1 is the root, so depth-2 tags are its direct children: Row starts a
                    // new row, and any other tag is a scalar field. Depth-3 tags are that row's
                    // columns.
                    // <Response><ResultCode>1</ResultCode><Row><Date>x</Date></Row></Response>
                    // gives ResultCode=1 and one row {Date=x}.
                    int depth = parser.getDepth();
                    String name = parser.getName();
                    if (depth == 2 && name.equals("Row")) {
                        row = new HashMap<>();
                        rows.add(row);
                    } else if (depth == 2) {
                        // nextText reads up to the end tag. A repeated name overwrites the earlier
                        // value. An element with child elements makes nextText throw, which ends
                        // the parse.
                        fields.put(name, parser.nextText());
                    } else if (depth == 3 && row != null) {
                        row.put(name, parser.nextText());
                    }
                }
                event = parser.next();
            }
        } catch (Exception e) {
            // Parse errors are only logged; fields and rows keep whatever was read before the
            // error.
            e.printStackTrace();
        }
    }

    // 无结果码时返回 ""
    public String getResultCode() {
        return getField("ResultCode");
    }

    // 字段不存在时返回 ""
    public String getField(String name) {
        String value = fields.get(name);
        return value == null ? "" : value;
    }

    public void getRows(ArrayList<HashMap<String, String>> list) {
        // Appends the same map objects, not copies.
        list.addAll(rows);
    }
}
