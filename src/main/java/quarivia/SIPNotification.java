package quarivia;

import java.util.Arrays;

/** One notification of the stack: its text line, its type (first comma field) and the other fields. */
public class SIPNotification {
    public final String text;
    public final String type;
    public final String[] fields;
    /** Id the sender gave (0 when parsed from text). */
    public final int id;

    public SIPNotification(String text, int id) {
        this.text = text == null ? "" : text.trim();
        this.id = id;
        String[] parts = this.text.split(",", -1);
        type = parts[0].trim();
        fields = Arrays.copyOfRange(parts, 1, parts.length);
    }

    public String getText() { return text; }

    public String getType() { return type; }

    public String[] getFields() { return fields.clone(); }

    /** Field i after the type ("" past the end). */
    public String getField(int i) { return i >= 0 && i < fields.length ? fields[i] : ""; }

    @Override
    public String toString() { return text; }
}
