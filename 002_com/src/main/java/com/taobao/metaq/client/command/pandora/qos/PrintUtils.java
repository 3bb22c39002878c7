package com.taobao.metaq.client.command.pandora.qos;

import java.util.List;
import java.util.Map;

/** Text tables for the QoS commands. */
public class PrintUtils {

    /**
     * A table of the rows, indented by the indent: a header of the callback's keys, then a line per
     * row, each cell left-aligned in its column's width; lines end with CRLF.
     */
    public static String formate(List<Map<String, String>> rows, int indent, MapViewCallback callback) {
        StringBuilder table = new StringBuilder();
        line(table, indent, callback, null);
        for (Map<String, String> row : rows) {
            line(table, indent, callback, row);
        }
        return table.toString();
    }

    private static void line(StringBuilder table, int indent, MapViewCallback callback, Map<String, String> row) {
        table.append(String.format("%" + Math.max(indent, 1) + "s", ""));
        for (String key : callback.keys()) {
            Object value = row == null ? key : callback.processValue(key, row.get(key));
            table.append(String.format("%-" + Math.max(callback.column(key), 1) + "s ", value));
        }
        table.append("\r\n");
    }

    /** How a table shows its rows: which keys, in what width, with what values. */
    public interface MapViewCallback {

        Object processValue(String key, Object value);

        String[] keys();

        int column(String key);
    }
}
