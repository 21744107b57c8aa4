package quarivia;

/** Receives each notification as the stack sends it (on the sending thread). */
public interface SIPNotificationListener {
    void onNotification(SIPNotification notification);
}
