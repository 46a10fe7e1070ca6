/*
 * Fills data in two passes: the first turns each resource line into ints and finds the highest
 * table index, and the second sizes each table by its highest row and copies each line's values
 * after the table and row numbers into that row.
 */
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * The game's number tables, one int[][][] indexed [table][row][column]. The resource is text:
 * each line is "table row: value value ...", '#' starts a comment, and rows or tables that are not
 * listed are empty.
 */
public final class LevelData {
    public static int[][][] data;

    public static void load(MIDlet midlet, String name) {
        Vector source = GameUtil.readLines(midlet, "/".concat(name));
        Vector lines = new Vector();
        int tableCount = 0;
        for (int k = 0; k < source.size(); k++) {
            String text = (String) source.elementAt(k);
            if (text.indexOf('#') >= 0) {
                text = text.substring(0, text.indexOf('#'));
            }
            // With ':' read as a space, "3 5: 1 2" gives 3 5 1 2, which is table 3, row 5, values
            // 1 and 2.
            String[] words = GameUtil.tokens(text.replace(':', ' '));
            if (words.length >= 2) {
                int[] line = new int[words.length];
                for (int i = 0; i < line.length; i++) {
                    line[i] = Integer.parseInt(words[i]);
                }
                lines.addElement(line);
                // Lines for tables 0 and 4 alone give five tables, and tables 1 to 3 stay empty.
                tableCount = Math.max(tableCount, line[0] + 1);
            }
        }
        data = new int[tableCount][][];
        for (int t = 0; t < tableCount; t++) {
            int rowCount = 0;
            for (int i = 0; i < lines.size(); i++) {
                int[] line = (int[]) lines.elementAt(i);
                if (line[0] == t) {
                    rowCount = Math.max(rowCount, line[1] + 1);
                }
            }
            // Unlisted rows stay zero-length, not null, and a row listed twice keeps its later
            // line.
            data[t] = new int[rowCount][0];
            for (int i = 0; i < lines.size(); i++) {
                int[] line = (int[]) lines.elementAt(i);
                if (line[0] == t) {
                    data[t][line[1]] = new int[line.length - 2];
                    System.arraycopy(line, 2, data[t][line[1]], 0, line.length - 2);
                }
            }
        }
    }
}
