/*
 * Holds one record of fourteen fields and converts it to and from a tab-separated line. parseLine
 * fills the fields in a fixed order, each ended by a tab, and toLine writes them back in that same
 * order with a tab after every field. The thirteen text fields of a toLine result therefore parse
 * back unchanged unless one of them contains a tab. The PhoneCore owner is used only by
 * refreshTimestamp, which stamps owner.lastUpdate.
 */
package quarivia;

public class TabRecord
{

    public final static int KIND_1 = 1;
    public final static int KIND_2 = 2;
    public final static int KIND_3 = 3;
    public final static int KIND_4 = 4;
    public final static int KIND_5 = 5;
    public final static int KIND_6 = 6;
    public final static int KIND_7 = 7;
    public final static int KIND_8 = 8;
    public final static int KIND_9 = 9;
    public final static int KIND_10 = 10;
    public final static int KIND_11 = 11;
    public final static int KIND_12 = 12;
    public final static int KIND_13 = 13;
    public final static int KIND_14 = 14;
    public final static int KIND_15 = 15;

    public final static int KIND_16 = 16;

    /**
     * name starts as "Unknown" and the other text fields as empty, so fields that a short line
     * never reaches keep these values.
     */
    public String name = "Unknown";
    public String address = "";
    public String date = "";
    public String duration = "";
    public String status = "";
    public String reason = "";
    public String note = "";
    public String detail = "";
    public String type = "";
    public String direction = "";
    public String channel = "";
    public String extra = "";
    public String summary = "";
    /**
     * The fourteenth field, and the only one kept as a number rather than text.
     */
    int code = 0;

    /**
     * Set only by the PhoneCore constructor; the String constructor leaves it null.
     */
    PhoneCore owner = null;

    public TabRecord(PhoneCore ow)
    {
        owner = ow;
    }

    /**
     * The boolean from parseLine is discarded, so a record built from a short line keeps the
     * defaults for any fields it never reached.
     */
    public TabRecord(String line)
    {
        parseLine(line);
    }

    // Parses a tab separated line; returns true once the third field was read
    public boolean parseLine(String line)
    {

        // Lines under three characters are rejected before any field is touched; a null line
        // throws NullPointerException here.
        if (line.length() < 3)
            return false;

        boolean rv = false;
        int tabCount = 0;
        int len = line.length();
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < len; i++)
        {
            // A field is stored only when its closing tab is seen, so text after the last tab is
            // dropped. Example: "a\tb\tc" sets name=a and address=b, drops c and returns false.
            if (line.charAt(i) == '\t')
            {
                tabCount++;

                // The fifteenth tab ends parsing, so anything after the fourteenth field is
                // ignored.
                if (tabCount > 14)
                    return rv;

                switch (tabCount)
                {
                case 1:
                    name = sb.toString();
                    break;
                case 2:
                    address = sb.toString();
                    break;
                case 3:
                    date = sb.toString();
                    // Reaching the tab that ends date, the third field, makes the result true even
                    // if later fields are missing.
                    rv = true;
                    break;
                case 4:
                    duration = sb.toString();
                    break;
                case 5:
                    status = sb.toString();
                    break;
                case 6:
                    reason = sb.toString();
                    break;
                case 7:
                    note = sb.toString();
                    break;
                case 8:
                    detail = sb.toString();
                    break;
                case 9:
                    type = sb.toString();
                    break;
                case 10:
                    direction = sb.toString();
                    break;
                case 11:
                    channel = sb.toString();
                    break;
                case 12:
                    extra = sb.toString();
                    break;
                case 13:
                    summary = sb.toString();
                    break;
                case 14:
                    code = PhoneCore.strToInt(sb.toString());
                    break;
                default:
                    break;
                }
                // Clearing the buffer keeps fields apart; two adjacent tabs store an empty string.
                sb.setLength(0);
            }
            else
                sb.append(line.charAt(i));
        }
        return rv;
    }

    /**
     * The tab after the last field matters: parseLine stores code only when it sees that
     * fourteenth tab.
     */
    public String toLine()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(name);
        sb.append('\t');
        sb.append(address);
        sb.append('\t');
        sb.append(date);
        sb.append('\t');
        sb.append(duration);
        sb.append('\t');
        sb.append(status);
        sb.append('\t');
        sb.append(reason);
        sb.append('\t');
        sb.append(note);
        sb.append('\t');
        sb.append(detail);
        sb.append('\t');
        sb.append(type);
        sb.append('\t');
        sb.append(direction);
        sb.append('\t');
        sb.append(channel);
        sb.append('\t');
        sb.append(extra);
        sb.append('\t');
        sb.append(summary);
        sb.append('\t');
        sb.append(PhoneCore.intToStr(code));
        sb.append('\t');
        return sb.toString();
    }

    void refreshTimestamp()
    {
        // Records built from a line have no owner, so nothing is stamped for them.
        if (owner != null)
            owner.lastUpdate = PhoneCore.currentTimestamp();
    }

}
