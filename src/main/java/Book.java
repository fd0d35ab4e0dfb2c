import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Pages of text from a UTF-8 text file. An entry starts with a line "#key"; its text runs to the
 * next such line. Each text line is wrapped to the page width; a page holds as many lines as fit
 * in the page height.
 */
public final class Book {
    public int pageCount;
    private final int fontHeight;
    private int lineGap;
    private int firstPage;
    private int linesPerPage;
    private Font font;
    private final Vector lines = new Vector();

    public Book(int fontHeight) {
        this.fontHeight = fontHeight;
    }

    /**
     * Loads entry key of the file at path. lineGap is the space in pixels between two lines;
     * firstPage is the number of the first page, as drawPage takes it.
     */
    public void load(String path, int lineGap, String key, Font font, int firstPage, int width, int height) {
        this.lineGap = lineGap;
        this.firstPage = firstPage;
        this.font = font;
        linesPerPage = Math.max(1, (height + lineGap) / (fontHeight + lineGap));
        lines.removeAllElements();
        String text = readEntry(path, key);
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            wrap(text.substring(start, end), width);
            start = end + 1;
        }
        pageCount = Math.max(1, (lines.size() + linesPerPage - 1) / linesPerPage);
    }

    /**
     * Draws page (firstPage .. firstPage + pageCount - 1) with its top left at x, y, in the
     * colour already set on g.
     */
    public void drawPage(Graphics g, int page, int x, int y) {
        g.setFont(font);
        int first = (page - firstPage) * linesPerPage;
        for (int i = 0; i < linesPerPage && first + i < lines.size(); i++) {
            if (first + i >= 0) {
                g.drawString((String) lines.elementAt(first + i), x, y + i * (fontHeight + lineGap), Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private void wrap(String line, int width) {
        while (font.stringWidth(line) > width) {
            int cut = 1;
            while (cut < line.length() && font.stringWidth(line.substring(0, cut + 1)) <= width) {
                cut++;
            }
            int space = line.lastIndexOf(' ', cut);
            if (space > 0) {
                cut = space;
            }
            lines.addElement(line.substring(0, cut));
            line = line.substring(cut).trim();
        }
        lines.addElement(line);
    }

    private String readEntry(String path, String key) {
        StringBuffer text = new StringBuffer();
        try {
            InputStream in = getClass().getResourceAsStream(path);
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            boolean inEntry = false;
            int c;
            do {
                c = reader.read();
                if (c == '\n' || c == -1 && line.length() > 0) {
                    String s = line.toString();
                    line.setLength(0);
                    if (s.startsWith("#")) {
                        if (inEntry) {
                            break;
                        }
                        inEntry = s.substring(1).trim().equals(key);
                    } else if (inEntry) {
                        if (text.length() > 0) {
                            text.append('\n');
                        }
                        text.append(s);
                    }
                } else if (c != '\r') {
                    line.append((char) c);
                }
            } while (c != -1);
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text.toString();
    }
}
