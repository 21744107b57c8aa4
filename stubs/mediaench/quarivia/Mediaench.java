// Stand-in for the native media helper (UPnP port mapping), which does not exist here:
// it loads nothing, so it never reaches the loaded state (5) and NatCheckThread logs "upnp fail".
package quarivia;

public class Mediaench {
    /** Result of loading the native part: -1, nothing was loaded. */
    public static int loadResult = -1;
    /** 0 = not loaded; the real helper would count up to 5 once loaded and mapped. */
    public int state = 0;

    public Mediaench(PhoneCore phone, int mode, boolean start) {
        if (phone != null) {
            phone.log(4, "EVENT,mediaench stand-in: no native helper here (mode " + mode + ")");
        }
    }
}
