package unnamed;

import java.util.Vector;

/**
 * One line from the server: a type word, then arguments separated by single spaces.
 */
public final class InputEvent {
    public String type;
    private String line;
    private Vector starts = new Vector();

    public InputEvent(String line) {
        this.line = line;
        int i = 0;
        while (i < line.length()) {
            starts.addElement(new Integer(i));
            int end = line.indexOf(' ', i);
            i = end < 0 ? line.length() : end + 1;
        }
        type = arg(-1);
    }

    /** The number of arguments after the type. */
    public final int count() {
        return starts.size() - 1;
    }

    public final String arg(int index) {
        if (index + 1 >= starts.size()) {
            return "";
        }
        int start = ((Integer) starts.elementAt(index + 1)).intValue();
        int end = line.indexOf(' ', start);
        return line.substring(start, end < 0 ? line.length() : end);
    }

    public final int num(int index) {
        return Integer.parseInt(arg(index));
    }

    /** Everything from argument index to the end of the line. */
    public final String rest(int index) {
        return index + 1 < starts.size() ? line.substring(((Integer) starts.elementAt(index + 1)).intValue()) : "";
    }
}
