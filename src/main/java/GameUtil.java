/*
 * Static helpers for random numbers, resource checks, simple color fills, time formatting, and
 * reading and tokenizing text resources. One shared Random serves every randomInt call, so setSeed
 * makes the sequence that follows repeatable.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameUtil {
    private static Random random = new Random();

    public static void setSeed(int seed) {
        random.setSeed(seed);
    }

    public static int randomInt(int min, int max) {
        // Inclusive on both ends: min 3, max 5 takes abs(nextInt()) % 3 and returns 3, 4 or 5.
        return min + Math.abs(random.nextInt()) % (max + 1 - min);
    }

    public static boolean resourceExists(String path) {
        InputStream is;
        // Opens the resource through the MIDlet's class only to test that it exists. A failure to
        // close is ignored.
        if ((is = GameScreen.getMidlet().getClass().getResourceAsStream(path)) != null) {
            try {
                is.close();
            } catch (Exception e) {
            }
            return true;
        }
        return false;
    }

    public static void fillGradient(Graphics g, int x, int y, int width, int height, int colorStart, int colorEnd) {
        int startR = colorStart >> 16 & 255;
        int startG = colorStart >> 8 & 255;
        int startB = colorStart & 255;
        // fills with the color halfway between start and end
        g.setColor(startR + ((colorEnd >> 16 & 255) - startR) * (height / 2) / height,
                startG + ((colorEnd >> 8 & 255) - startG) * (height / 2) / height,
                startB + ((colorEnd & 255) - startB) * (height / 2) / height);
        g.fillRect(x, y, width, height);
    }

    public static void drawGradientLines(Graphics g, int x, int y, int steps, int height, int colorStart, int colorEnd) {
        int startR = colorStart >> 16 & 255;
        int startG = colorStart >> 8 & 255;
        int startB = colorStart & 255;
        int endR = colorEnd >> 16 & 255;
        int endG = colorEnd >> 8 & 255;
        int endB = colorEnd & 255;
        // Draws steps one-pixel-wide vertical lines, each height+1 pixels tall because drawLine
        // includes both ends. Line i uses the fraction i/steps, so steps 4 gives 0, 1/4, 2/4 and
        // 3/4, and colorEnd itself is never reached.
        for (int i = 0; i < steps; i++) {
            g.setColor(startR + (endR - startR) * i / steps, startG + (endG - startG) * i / steps, startB + (endB - startB) * i / steps);
            g.drawLine(x + i, y, x + i, y + height);
        }
    }

    public static int packColor(int red, int green, int blue) {
        // Yields 0xRRGGBB. Each component must be 0 to 255, or it spills into the next one.
        int packed = 0;
        packed |= blue;
        packed |= green << 8;
        packed |= red << 16;
        return packed;
    }

    public static String formatTime(int millis) {
        int totalSeconds;
        // Seconds are whole and truncated: 75500 ms gives 75 s, shown as 01:15. Minutes are padded
        // to two digits but not capped.
        int minutes = (totalSeconds = millis / 1000) / 60;
        int seconds = totalSeconds % 60;
        String text = "";
        if (minutes < 10) {
            text = new StringBuffer().append(text).append('0').toString();
        }
        text = new StringBuffer().append(text).append(minutes).append(":").toString();
        if (seconds < 10) {
            text = new StringBuffer().append(text).append('0').toString();
        }
        text = new StringBuffer().append(text).append(seconds).toString();
        return text;
    }

    /**
     * The lines of a UTF-8 text resource, without their line ends; none when it is missing.
     */
    public static Vector readLines(MIDlet midlet, String path) {
        Vector lines = new Vector();
        try {
            InputStream in = midlet.getClass().getResourceAsStream(path);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // read returns -1 at end of stream, which ends the loop.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            // Splits at each newline and strips one trailing carriage return for CRLF text. A
            // final newline adds no empty line, but blank lines inside the text are kept.
            for (int start = 0; start < text.length();) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end);
                lines.addElement(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
                start = end + 1;
            }
        } catch (Exception e) {
        }
        return lines;
    }

    /**
     * The words of a line, split at spaces and tabs.
     */
    public static String[] tokens(String line) {
        Vector words = new Vector();
        int i = 0;
        while (i < line.length()) {
            // Any character at or below the space code separates words. Runs of separators yield
            // no empty words, and a blank line yields an empty array.
            while (i < line.length() && line.charAt(i) <= ' ') {
                i++;
            }
            int j = i;
            while (j < line.length() && line.charAt(j) > ' ') {
                j++;
            }
            if (j > i) {
                words.addElement(line.substring(i, j));
            }
            i = j;
        }
        String[] result = new String[words.size()];
        words.copyInto(result);
        return result;
    }
}
