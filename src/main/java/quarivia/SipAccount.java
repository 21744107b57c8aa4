/*
 * Holds one SIP account's names, password, server, proxy and flags as public fields, and relies on
 * a PhoneCore for settings, logging and string helpers. An account is filled from a URI or comma
 * string by parseFromString, from loader arguments, or from a CallSession by loadFromEndpoint. It
 * is written back out by serialize, or pushed onto a session by toEndpoint, which register uses to
 * start a registration. The isSame*, isDifferent and matches* methods decide whether two accounts,
 * or an account and the current login, refer to the same registration. rankEndpoint scores the
 * manager's sessions so that findBestEndpoint and getTransportRank can pick and order this
 * account's registered session.
 */
package quarivia;

import java.util.Iterator;

public class SipAccount {
    /**
     * Every method dereferences this. The constructor falls back to PhoneCore.getInstance() when
     * it is given null.
     */
    PhoneCore phone = null;
    
    /**
     * getUser prefers username and getAuthUser prefers authUsername, so either name alone
     * satisfies isComplete and stands in for the other.
     */
    public String username = "";
    public String authUsername = "";
    
    public String displayName = "";
    public String password = "";
    
    public String server = "";
    public String proxy = "";
    
    /**
     * Compared case-sensitively by isSameAccount and isSameRegistration, but ignoring case by
     * isDifferent.
     */
    public String realm = "";
    
    /**
     * -1 means unset. parseFromString sets 0 for a "udp:" prefix, 1 for "tcp:" and 2 for "tls:",
     * and toEndpoint treats 2 as TLS. isSameAccount treats 0 and -1 as equal because both are
     * non-positive.
     */
    public int protocol = -1;
    
    /**
     * -1 means unset, and isDifferent and mergeFrom treat any non-positive value as no preference.
     * toEndpoint replaces values below 10 with the session's value or 3600.
     */
    public long expiry = -1;
    
    /**
     * Never parsed from a string. copyFrom, mergeFrom and fillMissingFrom copy it, and
     * countFilledFields counts it like a main account.
     */
    public boolean originatedGlobal = false;
    
    /**
     * -1 means unknown, 0 secondary; any value of 1 or more is treated as main. It chooses
     * endpointType and the pushType value in toEndpoint.
     */
    public int isMain = -1;
    /**
     * Decides fcmMode whenever a caller passes a negative mode to registerWith, toEndpoint or
     * findBestEndpoint.
     */
    public boolean isFcm = false;
    /**
     * When false, getPriority subtracts one and countFilledFields returns 0. Only loadFromEndpoint
     * sets it to true without a source account.
     */
    public boolean enabled = true;
    
    public SipAccount(PhoneCore ph) {
        phone = ph;
        if(phone == null) phone = PhoneCore.getInstance();
    }

    /**
     * Trims the value and turns commas and semicolons into spaces, so that a field cannot break
     * the comma layout that serialize writes.
     */
    public String normalizeAddress(String value) {
        return normalizeAddressMode(value, false);
    }
    
    /**
     * Always trims first, so null input throws; encode encodes a value containing ',' or ';'
     * whole, otherwise each becomes a space, e.g. "a,b;c" to "a b c".
     */
    public String normalizeAddressMode(String value, boolean encode) {
        String res = value.trim();
        if(encode) {
            // The whole value is encoded. parseFromString runs decodeValue on every field, which
            // restores the password.
            if(res.contains(",") || res.contains(";")) res = phone.encodeValue(res);
        }
        else {
            if(res.contains(",")) res = phone.replaceText(res, ",", " ", true);
            if(res.contains(";")) res = phone.replaceText(res, ";", " ", true);
        }
        return res;
    }
    
    /**
     * Mode 3 asks accountHandler for the real mode; without a handler it stays 3 and yields the
     * AOR. For example, with username "alice", no server or proxy and an empty setting 8422, mode
     * 4 gives "alice" and mode 5 also gives "alice".
     */
    public String getIdentity(int mode) {
        if(mode == 3) {
            if(phone.accountHandler != null) mode = phone.accountHandler.getIdentityMode(this);
        }
        switch(mode) {
            case 2: return getAor();
            case 3: return getAor();
            case 4:
                if(getUser().length() > 0) return getUser();
                return getDomain();
            case 5:
                if(getDomain().length() > 0) return getDomain();
                return getUser();
            default:
                return serialize();
        }
    }
    
    public String getAor() {
        String u = getUser();
        String d = getDomain();
        if(u.length() > 0 && d.length() > 0) return u + "@" + d;
        else if(u.length() > 0) return u;
        else return d;
    }
    
    // comma separated: server,user,password,expiry,proxy,realm,authuser,displayname,protocol,ismain,isfcm,enabled
    public String serialize() {
        // The field order must match the case indexes 0 to 11 in parseFromString. Only the
        // password is encoded; every other text field has its separators replaced by spaces, so a
        // server such as "a,b" comes back as "a b".
        return normalizeAddress(server) + "," + normalizeAddress(username) + "," + normalizeAddressMode(password, true) + "," + PhoneCore.longToString(expiry) + "," + normalizeAddress(proxy) + "," + normalizeAddress(realm) + "," + normalizeAddress(authUsername) + "," + normalizeAddress(displayName) + "," + PhoneCore.intToString(protocol) + "," + PhoneCore.intToString(isMain) + "," + PhoneCore.boolToString(isFcm) + "," + PhoneCore.boolToString(enabled);
    }
    
    public String describe() {
        String retval = "";
        if(server.length() > 0) retval = "srv: " + server;
        if(realm.length() > 0) {
            if(retval.length() > 0) retval += "/" + realm;
            else retval = "realm: " + realm;
        }
        if(proxy.length() > 0) {
            if(retval.length() > 0) retval += "/" + proxy;
            else retval = "proxy: " + proxy;
        }
        String v = "";
        if(username.length() > 0) v = "usr: " + username;
        if(authUsername.length() > 0) {
            if(v.length() > 0) v += "/" + authUsername;
            else v = "usr: " + authUsername;
        }
        if(displayName.length() > 0) {
            if(v.length() > 0) v += "/" + displayName;
            else v = "display: " + displayName;
        }
        if(retval.length() > 0) {
            if(v.length() > 0) retval += ", " + v;
            retval += ", ";
        }
        else if(v.length() > 0) retval = v + ", ";
        v = getAor();
        if(v.length() > 0) v = "uri: " + v + ", ";
        return v + retval + "plen: " + PhoneCore.intToString(password.length()) + ", reg: " + PhoneCore.longToString(expiry) + ", proto: " + PhoneCore.intToString(protocol) + ", ismain: " + PhoneCore.intToString(isMain) + ", isorigglobal: " + PhoneCore.boolToString(originatedGlobal) + ", isfcm: " + PhoneCore.boolToString(isFcm) + ", enabled: " + PhoneCore.boolToString(enabled);
    }
    
    /**
     * A null argument keeps the current value, while isFcm is always overwritten. Fields stay
     * changed even when the isComplete check then fails and false is returned.
     */
    public boolean loadFields(String newServer, String newProxy, String newUsername, String newAuthUsername, boolean newIsFcm) {
        try {
            if(newServer != null) server = newServer;
            if(newProxy != null) proxy = newProxy;
            if(newUsername != null) username = newUsername;
            if(newAuthUsername != null) authUsername = newAuthUsername;
            isFcm = newIsFcm;
            if(!isComplete()) {
                if(phone.logLevel >= 5) phone.log(5, "WARNING, (account) invalid account load A: " + describe());
                return false;
            }
            if(phone.logLevel >= 8) phone.log(8, "EVENT, (account) loaded A: " + describe());
            return true;
        }
        catch(Throwable t) {
            phone.logError(2, "(account) LoadFrom", t);
        }
        return false;
    }
    
    /**
     * Like loadFields, but protocol, expiry and isMain are also set without a null check. The
     * result is isComplete's verdict, and false is also returned after a logged exception.
     */
    public boolean loadFieldsAll(String newServer, String newProxy, String newUsername, String newAuthUsername, String newDisplayName, String newPassword, int newProtocol, long newExpiry, int newIsMain, boolean newIsFcm) {
        try {
            if(newServer != null) server = newServer;
            if(newProxy != null) proxy = newProxy;
            if(newUsername != null) username = newUsername;
            if(newAuthUsername != null) authUsername = newAuthUsername;
            if(newDisplayName != null) displayName = newDisplayName;
            if(newPassword != null) password = newPassword;
            protocol = newProtocol;
            expiry = newExpiry;
            isMain = newIsMain;
            isFcm = newIsFcm;
            if(!isComplete()) {
                if(phone.logLevel >= 5) phone.log(5, "WARNING, (account) invalid account load B: " + describe());
                return false;
            }
            if(phone.logLevel >= 8) phone.log(8, "EVENT, (account) loaded B: " + describe());
            return true;
        }
        catch(Throwable t) {
            phone.logError(2, "(account) LoadFrom", t);
        }
        return false;
    }
    
    public boolean isEmpty() {
        // username and server are not consulted, so an account holding only those two still counts
        // as empty. A positive expiry alone makes it non-empty.
        if(password.length() > 0 || authUsername.length() > 0 || proxy.length() > 0 || displayName.length() > 0 || realm.length() > 0 || expiry > 0) return false;
        return true;
    }
    
    // accepts either a SIP URI style address or the comma separated form written by serialize()
    public boolean parseFromString(String src) {
        try {
            if(src == null || src.length() < 1) return false;
            // A "[DISABLED]" prefix rejects the string before any field is touched.
            if(src.indexOf("[DISABLED]") == 0) return false;
            boolean hasFlagMain = false;
            // The "[MAIN]" prefix is removed here and remembered. It later sets isMain to 1 in the
            // URI form, or in the comma form when field 9 is empty.
            if(src.indexOf("[MAIN]") == 0) {
                hasFlagMain = true;
                src = phone.substringAfter(src, "[MAIN]", false);
                if(src.length() < 1) return false;
            }
            src = src.trim();
            if(src.length() < 1) return false;
            // The input as it was after prefix removal and trimming, kept for the log lines.
            String original = src;
            if(!src.contains(",") && src.contains("@")) {
                String value = "";
                // A string wrapped entirely in quotes loses both quotes. Otherwise the text up to
                // the closing quote becomes displayName, and the rest is used only if it has at
                // least 3 characters; if not, displayName is cleared.
                if(src.charAt(0) == '"') {
                    if(src.charAt(src.length() - 1) == '"') src = src.substring(1, src.length() - 1);
                    else {
                        String rest = src.substring(1);
                        if(rest.contains("\"")) {
                            displayName = phone.beforeMarker(rest, "\"").trim();
                            rest = phone.afterMarker(rest, "\"").trim();
                            if(rest.length() >= 3) src = rest;
                            else displayName = "";
                        }
                    }
                }
                // One leading '<' and one trailing '>' are dropped independently, so unbalanced
                // brackets are tolerated.
                if(src.charAt(0) == '<') src = src.substring(1);
                if(src.charAt(src.length() - 1) == '>') src = src.substring(0, src.length() - 1);
                src = src.trim();
                if(src.length() < 1) return false;
                if(src.contains(":")) {
                    if(src.toLowerCase().startsWith("sips:")) src = src.substring(5);
                    else if(src.toLowerCase().startsWith("sip:")) src = src.substring(4);
                    else if(src.toLowerCase().startsWith("tel:")) src = src.substring(4);
                    else if(src.toLowerCase().startsWith("udp:")) {
                        src = src.substring(4);
                        protocol = 0;
                    }
                    else if(src.toLowerCase().startsWith("tcp:")) {
                        src = src.substring(4);
                        protocol = 1;
                    }
                    else if(src.toLowerCase().startsWith("tls:")) {
                        src = src.substring(4);
                        protocol = 2;
                    }
                    // Removes at most one backslash and then at most one slash left after the
                    // scheme.
                    if(src.toLowerCase().startsWith("\\")) src = src.substring(1);
                    if(src.toLowerCase().startsWith("/")) src = src.substring(1);
                    src = src.trim();
                    if(src.length() < 1) return false;
                }
                String uri = src;
                // The current server, username and displayName are passed as defaults, so the URI
                // helpers keep the old value when the URI lacks that part.
                server = phone.getHostFromUri(uri, server);
                username = phone.getUserFromUri(uri, username);
                displayName = phone.getDisplayNameFromUri(uri, displayName);
                // A user part such as "alice:secret" is split: the password becomes the decoded
                // "secret", the username becomes the unescaped "alice", and authUsername is
                // cleared.
                if(username.contains(":")) {
                    value = phone.substringAfter(username, ":", false);
                    password = phone.decodeValue(value);
                    value = phone.substringBefore(username, ":", false);
                    username = phone.unescapeValue(value);
                    authUsername = "";
                }
                if(hasFlagMain) isMain = 1;
            }
            else {
                String field;
                String text;
                int index;
                if(src.contains(",")) {
                    // The extra comma lets substringBefore find the last field too. The loop reads
                    // at most 20 fields, and indexes above 11 are read but ignored.
                    src += ",";
                    index = 0;
                    while(index < 20) {
                        field = phone.substringBefore(src, ",", false).trim();
                        // Repeated so that up to two layers of surrounding double quotes are
                        // removed.
                        if(field.length() > 1 && field.charAt(0) == '"' && field.charAt(field.length() - 1) == '"') field = field.substring(1, field.length() - 1).trim();
                        if(field.length() > 1 && field.charAt(0) == '"' && field.charAt(field.length() - 1) == '"') field = field.substring(1, field.length() - 1).trim();
                        // Each field is decoded before it is unescaped, which undoes the encoding
                        // serialize applies to the password.
                        text = phone.decodeValue(field);
                        field = phone.unescapeValue(text).trim();
                        // "DEF" keeps the current value of the field
                        if(field.length() == 3 && field.equals("DEF")) {
                        }
                        else {
                            // "NULL" and "undefined" clear the field, while "DEF" leaves the
                            // existing value in place.
                            if(field.length() == 4 && field.equals("NULL")) field = "";
                            else if(field.length() == 9 && field.equals("undefined")) field = "";
                            switch(index) {
                                case 0:
                                    server = field;
                                    break;
                                case 1:
                                    username = field;
                                    break;
                                case 2:
                                    password = field;
                                    break;
                                case 3:
                                    // An unparsable expiry becomes -1, meaning unset.
                                    expiry = PhoneCore.parseIntOr(field, -1);
                                    break;
                                case 4:
                                    proxy = field;
                                    break;
                                case 5:
                                    realm = field;
                                    break;
                                case 6:
                                    // The auth user, already unescaped for every field above, goes
                                    // through unescapeValue once more.
                                    authUsername = phone.unescapeValue(field);
                                    break;
                                case 7:
                                    displayName = field;
                                    break;
                                case 8:
                                    protocol = PhoneCore.parseProtocol(field);
                                    break;
                                case 9:
                                    // An empty field gives 1 with the "[MAIN]" prefix and 0
                                    // without it. The words "true" and "false" map to 1 and 0, and
                                    // any other text is parsed as a number, keeping the previous
                                    // isMain if that fails.
                                    if(field.length() < 1) {
                                        if(hasFlagMain) isMain = 1;
                                        else isMain = 0;
                                    }
                                    else if(field.equalsIgnoreCase("true")) isMain = 1;
                                    else if(field.equalsIgnoreCase("false")) isMain = 0;
                                    else isMain = PhoneCore.parseIntOr(field, isMain);
                                    break;
                                case 10:
                                    isFcm = PhoneCore.parseBoolOr(field, isFcm);
                                    break;
                                case 11:
                                    enabled = PhoneCore.parseBoolOr(field, enabled);
                                    break;
                            }
                        }
                        // The loop advances past the current comma and stops once nothing follows
                        // it. For example, "srv,alice" becomes "srv,alice,", which reads "srv" and
                        // then "alice" before stopping.
                        text = phone.substringAfter(src, ",", false);
                        if(text.length() < 1) break;
                        src = text;
                        index++;
                    }
                }
                else if(PhoneCore.isValidHost(src)) server = src;
                else {
                    username = src;
                }
            }
            // A "[MAIN]" marker inside the server value is cut off, keeping the text after it,
            // before the server is normalized.
            if(server.indexOf("[MAIN]") >= 0) server = phone.substringAfter(server, "[MAIN]", false);
            server = phone.normalizeServer(server);
            // A name containing a space is replaced by the other name when that one has none. For
            // example, authUsername "Alice Smith" with username "alice" becomes "alice".
            if(authUsername.length() > 0 && authUsername.contains(" ") && username.length() > 0 && !username.contains(" ")) authUsername = username;
            if(username.length() > 0 && username.contains(" ") && authUsername.length() > 0 && !authUsername.contains(" ")) username = authUsername;
            // Success depends only on isComplete. Any fields already assigned stay changed when it
            // fails.
            if(!isComplete()) {
                if(phone.logLevel >= 5) phone.log(5, "WARNING, (account) invalid account string: " + original + " (" + describe() + ")");
                return false;
            }
            if(phone.logLevel >= 8) phone.log(8, "EVENT, (account) loaded from string: " + original + " (" + describe() + ")");
            return true;
        }
        catch(Throwable t) {
            phone.logError(2, "(account) LoadFromString", t);
        }
        return false;
    }
    
    /**
     * Compares this account's names, ignoring case, with the login names from fieldProvider,
     * getLoginUsername(true) or, failing that, getLoginUsername(false), and then the "sipusername"
     * and "username" parameters. The parameters are read only when no earlier counted source had a
     * name, and getLoginUsername(false) is never counted. When a counted name exists but none
     * matches, the result is false. With no counted name, compare 0 accepts, a positive compare
     * rejects, and a negative compare asks accountHandler.isAccountAllowed.
     */
    private boolean matchesUser(int compare) {
        if(username.length() < 1 && authUsername.length() < 1) return false;
        try {
            int userCount = 0;
            if(phone.fieldProvider != null) {
                String v = phone.fieldProvider.GetFieldUsername();
                if(v.length() > 0) {
                    userCount++;
                    if(v.equalsIgnoreCase(username)) return true;
                    if(v.equalsIgnoreCase(authUsername)) return true;
                }
                v = phone.fieldProvider.GetFieldAuthusername();
                if(v.length() > 0) {
                    userCount++;
                    if(v.equalsIgnoreCase(username)) return true;
                    if(v.equalsIgnoreCase(authUsername)) return true;
                }
            }
            String v = phone.getLoginUsername(true);
            if(v.length() > 0) {
                userCount++;
                if(v.equalsIgnoreCase(username)) return true;
                if(v.equalsIgnoreCase(authUsername)) return true;
            }
            else {
                v = phone.getLoginUsername(false);
                if(v.length() > 0) {
                    if(v.equalsIgnoreCase(username)) return true;
                    if(v.equalsIgnoreCase(authUsername)) return true;
                }
            }
            if(userCount < 1) {
                v = phone.getParameter("sipusername");
                if(v.length() > 0) {
                    userCount++;
                    if(v.equalsIgnoreCase(username)) return true;
                    if(v.equalsIgnoreCase(authUsername)) return true;
                }
                v = phone.getParameter("username");
                if(v.length() > 0) {
                    userCount++;
                    if(v.equalsIgnoreCase(username)) return true;
                    if(v.equalsIgnoreCase(authUsername)) return true;
                }
            }
            if(userCount >= 1) return false;
            if(compare == 0) return true;
            if(compare > 0) return false;
            if(phone.accountHandler == null) return false;
            if(!phone.accountHandler.isAccountAllowed(this)) return false;
        }
        catch(Throwable t) {
            phone.logError(2, "(account) GlobalUserNameMatch", t);
            return false;
        }
        return true;
    }
    
    private boolean matchesServer(boolean withStack) {
        try {
            // An account with neither server nor proxy matches only when it has a name, setting
            // 8547 is empty, and matchesUser(1) finds a real name match, because compare 1 rejects
            // when nothing is configured.
            if(server.length() < 1 && proxy.length() < 1) {
                if(username.length() > 0 || authUsername.length() > 0) {
                    if(phone.getSettingString(8547, false).length() < 1 && matchesUser(1)) return true;
                }
                return false;
            }
            // The proxy is checked only if the server lookup failed, and the server and proxy are
            // each checked only when they are set.
            if(server.length() > 0 && phone.isKnownServer(server, false)) return true;
            if(proxy.length() > 0 && phone.isKnownServer(proxy, false)) return true;
            // The lookup with flag true runs only when withStack is set, after the flag-false
            // lookup.
            if(!withStack) return false;
            if(server.length() > 0 && phone.isKnownServer(server, true)) return true;
            if(proxy.length() > 0 && phone.isKnownServer(proxy, true)) return true;
        }
        catch(Throwable t) {
            phone.logError(2, "(account) GlobalServerMatch", t);
            return false;
        }
        return false;
    }
    
    /**
     * The server check runs only after a user match.
     */
    public boolean matchesIdentity(boolean withStack, int compare) {
        if(matchesUser(compare)) return matchesServer(withStack);
        return false;
    }
    
    /**
     * Compare -1 lets accountHandler decide when no login name is configured. withStack chooses
     * whether the second server lookup runs.
     */
    public boolean matchesCurrentIdentity(boolean withStack) {
        if(matchesUser(-1)) return matchesServer(withStack);
        return false;
    }
    
    /**
     * The same as matchesCurrentIdentity(true).
     */
    public boolean matchesDefault() {
        if(matchesUser(-1)) return matchesServer(true);
        return false;
    }
    
    public static boolean isValid(SipAccount account) {
        if(account == null) return false;
        return account.isComplete();
    }
    
    /**
     * Requires a user or auth user, and a valid host in server or in setting 8547. A proxy alone
     * does not satisfy it.
     */
    public boolean isComplete() {
        if(username.length() <= 0 && authUsername.length() <= 0) return false;
        if(!PhoneCore.isValidHost(server) && !PhoneCore.isValidHost(phone.getSettingString(8547, false))) return false;
        return true;
    }
    
    /**
     * The prefix test is case-sensitive, and strings shorter than 5 characters, such as a bare
     * "udp:", are returned unchanged. For example, "tcp:host:5070" becomes "host:5070".
     */
    private String stripTransport(String src) {
        if(src == null || src.length() < 5) return src;
        if(!(src.startsWith("udp:") || src.startsWith("tcp:") || src.startsWith("tls:"))) return src;
        return src.substring(4);
    }
    
    private boolean isStandardPort(int port) {
        // Every port below 6 counts as standard, including the -1 that getPortOrDefault returns
        // here when no port is given. 5060 and 5061 count as standard too. For example, 5080 gives
        // false and -1 gives true.
        if(port >= 6 && port != 5060 && port != 5061) return false;
        return true;
    }
    
    private boolean portMatches(int port, int fcmPort) {
        // When fcmPort is -1, this reduces to isStandardPort, because -1 is already standard.
        if(port == fcmPort) return true;
        return isStandardPort(port);
    }
    
    /**
     * The address passes when its port is standard, including when it has no port, or when it is
     * the FCM server address.
     */
    private boolean hasValidPort(String address) {
        if(address == null || address.length() < 1) return false;
        if(isStandardPort(phone.getPortOrDefault(address, -1))) return true;
        if(isFcmServerAddress(address)) return true;
        return false;
    }
    
    /**
     * Empty input fails and a standard port passes; otherwise the port must equal fcmPort and
     * the address be the FCM server address.
     */
    private boolean matchesPort(String address, int fcmPort) {
        if(address == null || address.length() < 1) return false;
        int port = phone.getPortOrDefault(address,-1);
        if(isStandardPort(port)) return true;
        if(!(port == fcmPort && isFcmServerAddress(address))) return false;
        return true;
    }
    
    private boolean matchesEndpoint(CallSession session) {
        // A null session passes. Each port number and each address-like field must then carry a
        // standard port or the FCM port. For example, a remoteHost of "host:5080" on a session
        // with pushType 0 fails.
        if(session == null) return true;
        int fcmPort = -1;
        // Only sessions with a positive pushType may use the FCM server's port; otherwise the
        // comparison value is -1.
        if(session.pushType > 0) fcmPort = phone.getPortOrDefault(PhoneCore.fcmServerAddress, -1);
        if(!portMatches(session.getPort(), fcmPort)) return false;
        if(!portMatches(session.remotePort, fcmPort)) return false;
        if(!matchesPort(session.remoteHost, fcmPort)) return false;
        if(!matchesPort(session.lastNumber, fcmPort)) return false;
        if(!matchesPort(session.configName, fcmPort)) return false;
        if(!matchesPort(stripTransport(session.debugNote), fcmPort)) return false;
        if(!matchesPort(stripTransport(session.gotoTarget), fcmPort)) return false;
        if(!matchesPort(stripTransport(session.callIdValue), fcmPort)) return false;
        if(!matchesPort(session.alias, fcmPort)) return false;
        if(!matchesPort(session.addressText, fcmPort)) return false;
        if(!matchesPort(session.getHost(), fcmPort)) return false;
        return true;
    }
    
    public boolean isFcmServerAddress(String address) {
        if(address == null || address.length() < 1) return false;
        if(PhoneCore.fcmServerAddress.length() < 1) return false;
        // The address passes when it equals fcmServerAddress ignoring case, or when it is a
        // case-sensitive prefix of it. For example, a host without its port still matches
        // "host:port".
        if(!(address.equalsIgnoreCase(PhoneCore.fcmServerAddress) || PhoneCore.fcmServerAddress.startsWith(address))) return false;
        return true;
    }
    
    /**
     * Maps regState 0..3 to 4, 10, 1, 3 and anything else to 2, minus 1 when disabled, so it
     * stays within 0..10 and only orders sessions inside one hundred of rankEndpoint.
     */
    private int getPriority(CallSession session) {
        if(session == null) return 0;
        int priority = 1;
        switch(session.regState) {
            case 0: priority = 4; break;
            case 1: priority = 10; break;
            case 2: priority = 1; break;
            case 3: priority = 3; break;
            default: priority = 2; break;
        }
        // A disabled account in regState 2 therefore scores 0.
        if(!enabled) priority--;
        return priority;
    }
    
    // 2: exact address match, 1: host match, 0: no match
    private int matchScore(String address, CallSession session) {
        if(address.length() < 1) return 0;
        if(address.equalsIgnoreCase(session.getAddress())) return 2;
        if(address.equalsIgnoreCase(session.remoteHost)) return 2;
        if(address.equalsIgnoreCase(session.lastNumber)) return 2;
        if(address.equalsIgnoreCase(session.proxyAddress)) return 2;
        if(address.equalsIgnoreCase(session.proxyAddress + ":" + PhoneCore.intToString(session.proxyPort))) return 2;
        if(address.equalsIgnoreCase(session.dialedNumber)) return 2;
        if(address.equalsIgnoreCase(session.callLabel)) return 2;
        if(address.equalsIgnoreCase(session.configName)) return 2;
        if(address.equalsIgnoreCase(stripTransport(session.debugNote))) return 2;
        if(address.equalsIgnoreCase(stripTransport(session.gotoTarget))) return 2;
        if(address.equalsIgnoreCase(stripTransport(session.callIdValue))) return 2;
        if(address.equalsIgnoreCase(session.alias)) return 2;
        if(address.equalsIgnoreCase(session.addressText)) return 2;
        if(address.equalsIgnoreCase(session.getContactName())) return 2;
        if(address.equalsIgnoreCase(session.getHost())) return 2;
        String host = phone.extractHost(address);
        if(host.equalsIgnoreCase(phone.extractHost(session.getAddress()))) return 1;
        if(host.equalsIgnoreCase(phone.extractHost(session.remoteHost))) return 1;
        if(host.equalsIgnoreCase(phone.extractHost(session.lastNumber))) return 1;
        if(host.equalsIgnoreCase(phone.extractHost(session.proxyAddress))) return 1;
        if(host.equalsIgnoreCase(phone.extractHost(session.dialedNumber))) return 1;
        if(host.equalsIgnoreCase(phone.extractHost(session.callLabel))) return 1;
        if(host.equalsIgnoreCase(phone.extractHost(session.configName))) return 1;
        if(host.equalsIgnoreCase(phone.extractHost(stripTransport(session.debugNote)))) return 1;
        if(host.equalsIgnoreCase(phone.extractHost(stripTransport(session.gotoTarget)))) return 1;
        if(host.equalsIgnoreCase(phone.extractHost(stripTransport(session.callIdValue)))) return 1;
        if(host.equalsIgnoreCase(phone.extractHost(session.alias))) return 1;
        if(host.equalsIgnoreCase(phone.extractHost(session.addressText))) return 1;
        if(host.equalsIgnoreCase(phone.extractHost(session.getContactName()))) return 1;
        if(host.equalsIgnoreCase(phone.extractHost(session.getHost()))) return 1;
        return 0;
    }
    
    /**
     * Scores a session as hundreds plus getPriority: 300 when user and address match with agreeing
     * ports, 200 when ports differ or names differ only in case, 100 for a partial match, 0 for
     * none. Exact user and server, standard port, matching endpoint and regState 0 give 304.
     */
    public int rankEndpoint(CallSession session) {
        if(session == null) return 0;
        int userScore = 0;
        String fromUser = session.fromUser;
        String accountUser = session.accountUser;
        String authUser = session.authUsername;
        // For sessions with direction 0, the local party name replaces fromUser, and accountUser
        // is ignored once fromUser or the session's auth user is set.
        if(session.direction == 0) {
            fromUser = session.getLocalPartyUsername();
            if(fromUser.length() > 0 || authUser.length() > 0) accountUser = "";
        }
        // A case-insensitive name match gives 2, and an account with no names at all gives 1.
        // Otherwise the session scores 0 and is never chosen.
        if(username.length() > 0 && (accountUser.equalsIgnoreCase(username) || fromUser.equalsIgnoreCase(username) || authUser.equalsIgnoreCase(username))) userScore = 2;
        else if(authUsername.length() > 0 && (accountUser.equalsIgnoreCase(authUsername) || fromUser.equalsIgnoreCase(authUsername) || authUser.equalsIgnoreCase(authUsername))) userScore = 2;
        else if(username.length() < 1 && authUsername.length() < 1) userScore = 1;
        if(userScore < 1) return 0;
        // getDomain is empty only when server, proxy and setting 8422 are all empty. Then only a
        // real name match scores, giving 100 plus priority.
        if(getDomain().length() < 1) {
            if(userScore >= 2) return 100 + getPriority(session);
            return 0;
        }
        // Only a match on the server can keep score 2. A match found through the proxy, or through
        // setting 8422 when both are empty, is capped at 1.
        int endpointScore = matchScore(server, session);
        if(endpointScore < 1) {
            endpointScore = matchScore(proxy, session);
            if(endpointScore < 1) {
                if(server.length() < 1 && proxy.length() < 1) endpointScore = matchScore(phone.getSetting(8422), session);
            }
            if(endpointScore < 1) return 0;
            if(endpointScore > 1) endpointScore = 1;
        }
        if(userScore == 2 && endpointScore >= 1) {
            userScore = 3;
            // Rechecks the names case-sensitively. A difference in case drops to the min rule
            // below, so a server exact match gives 200 and a host-only match gives 100.
            if(username.length() > 0 && !accountUser.equals(username) && !fromUser.equals(username)) userScore = 2;
            else if(authUsername.length() > 0 && !authUser.equals(authUsername)) userScore = 2;
            if(userScore == 3) {
                // The port defaults to 5060 and is taken from the server, then overridden by the
                // proxy port. Either is skipped when it is the FCM server address.
                int port = 5060;
                if(!isFcmServerAddress(server)) port = phone.getPortOrDefault(server, port);
                if(!isFcmServerAddress(proxy)) port = phone.getPortOrDefault(proxy, port);
                // With a standard port, matchesEndpoint decides between 300 and 200. For example,
                // user match, exact server, no ports and regState 1 give 310.
                if(isStandardPort(port)) {
                    if(matchesEndpoint(session)) return 300 + getPriority(session);
                    return 200 + getPriority(session);
                }
                else {
                    // A non-standard port must equal one of the session's port numbers, its
                    // callState, or a port parsed from one of its address fields. For example,
                    // port 5080 with remoteHost "host:5080" gives 300 plus priority, and no match
                    // gives 200.
                    if(port != session.getPort() && port != session.proxyPort && port != session.remotePort && port != session.callState && port != phone.getPortOrDefault(session.remoteHost,-1) && port != phone.getPortOrDefault(session.lastNumber,-1) && port != phone.getPortOrDefault(session.configName,-1) && port != phone.getPortOrDefault(stripTransport(session.debugNote),-1) && port != phone.getPortOrDefault(stripTransport(session.gotoTarget),-1) && port != phone.getPortOrDefault(stripTransport(session.callIdValue),-1) && port != phone.getPortOrDefault(session.alias,-1) && port != phone.getPortOrDefault(session.addressText,-1) && port != phone.getPortOrDefault(session.getHost(),-1)) return 200 + getPriority(session);
                    return 300 + getPriority(session);
                }
            }
        }
        // A nameless account, with userScore 1, is capped by the endpoint score, giving 100 plus
        // priority.
        if(endpointScore < userScore) userScore = endpointScore;
        return userScore * 100 + getPriority(session);
    }
    
    /**
     * Compares only fields set on other: empty text, negative protocol and non-positive expiry
     * mean no preference. Password and auth user are case-sensitive, the rest not.
     */
    public boolean isDifferent(SipAccount other) {
        if(other == null) return false;
        if(other.password.length() > 0) {
            if(!other.password.equals(password)) return true;
        }
        // other.getAuthUser falls back to other's username, so an other with only username "alice"
        // differs from this account when getAuthUser here is "Alice".
        if(other.getAuthUser().length() > 0) {
            if(!other.getAuthUser().equals(getAuthUser())) return true;
        }
        if(other.getUser().length() > 0) {
            if(!other.getUser().equalsIgnoreCase(getUser())) return true;
        }
        if(other.getDomain().length() > 0) {
            if(!other.getDomain().equalsIgnoreCase(getDomain())) return true;
        }
        if(other.proxy.length() > 0) {
            if(!other.proxy.equalsIgnoreCase(proxy)) return true;
        }
        if(other.realm.length() > 0) {
            if(!other.realm.equalsIgnoreCase(realm)) return true;
        }
        if(other.protocol >= 0) {
            if(other.protocol != protocol) return true;
        }
        if(other.expiry > 0) {
            if(other.expiry != expiry) return true;
        }
        return false;
    }
    
    /**
     * Runs exactly the same checks, in the same order, as isDifferent, and returns the same
     * results.
     */
    public boolean hasDifferences(SipAccount other) {
        if(other == null) return false;
        if(other.password.length() > 0) {
            if(!other.password.equals(password)) return true;
        }
        if(other.getAuthUser().length() > 0) {
            if(!other.getAuthUser().equals(getAuthUser())) return true;
        }
        if(other.getUser().length() > 0) {
            if(!other.getUser().equalsIgnoreCase(getUser())) return true;
        }
        if(other.getDomain().length() > 0) {
            if(!other.getDomain().equalsIgnoreCase(getDomain())) return true;
        }
        if(other.proxy.length() > 0) {
            if(!other.proxy.equalsIgnoreCase(proxy)) return true;
        }
        if(other.realm.length() > 0) {
            if(!other.realm.equalsIgnoreCase(realm)) return true;
        }
        if(other.protocol >= 0) {
            if(other.protocol != protocol) return true;
        }
        if(other.expiry > 0) {
            if(other.expiry != expiry) return true;
        }
        return false;
    }
    
    /**
     * Uses strict server and proxy comparison.
     */
    public boolean isSameAs(SipAccount other) {
        return isSameAccount(other, false);
    }
    
    /**
     * Names, display name, password and realm must match exactly, while server and proxy match
     * ignoring case. Protocol and expiry also count as equal when both are non-positive, so
     * protocol 0 and -1 match.
     */
    public boolean isSameAccount(SipAccount other, boolean relaxDomain) {
        if(other == null) return false;
        if(this == other) return true;
        if(!username.equals(other.username)) return false;
        if(!authUsername.equals(other.authUsername)) return false;
        if(!displayName.equals(other.displayName)) return false;
        if(!password.equals(other.password)) return false;
        if(!server.equalsIgnoreCase(other.server)) {
            // With relaxDomain "host:port" here equals plain "host" on other, only in that
            // direction.
            if(!(relaxDomain && phone.hasPortSuffix(server) && !phone.hasPortSuffix(other.server) && phone.getDomainPart(server).equalsIgnoreCase(phone.getDomainPart(other.server)))) return false;
        }
        if(!proxy.equalsIgnoreCase(other.proxy)) {
            if(!(relaxDomain && phone.hasPortSuffix(proxy) && !phone.hasPortSuffix(other.proxy) && phone.getDomainPart(proxy).equalsIgnoreCase(phone.getDomainPart(other.proxy)))) return false;
        }
        if(!realm.equals(other.realm)) return false;
        if(!(protocol == other.protocol || (protocol <= 0 && other.protocol <= 0))) return false;
        if(!(expiry == other.expiry || (expiry <= 0 && other.expiry <= 0))) return false;
        if(isFcm != other.isFcm) return false;
        if(enabled != other.enabled) return false;
        return true;
    }
    
    /**
     * Requires equal flags, password, realm, display name (ignoring case), and equivalent protocol
     * and expiry. It then applies a name score: auth names that are both set but differ give 0,
     * any cross match of user or auth name gives 2, and both sides nameless gives 1.
     */
    public boolean isSameRegistration(SipAccount other) {
        if(other == null) return false;
        if(this == other) return true;
        if(isFcm != other.isFcm) return false;
        if(enabled != other.enabled) return false;
        if(!displayName.equalsIgnoreCase(other.displayName)) return false;
        if(!password.equals(other.password)) return false;
        if(!realm.equals(other.realm)) return false;
        if(!(protocol == other.protocol || (protocol <= 0 && other.protocol <= 0))) return false;
        if(!(expiry == other.expiry || (expiry <= 0 && other.expiry <= 0))) return false;
        int score = 0;
        if(other.authUsername.length() > 0 && authUsername.length() > 0 && !other.authUsername.equals(authUsername)) score = 0;
        else if(other.username.length() > 0 && (username.equalsIgnoreCase(other.username) || authUsername.equalsIgnoreCase(other.username))) score = 2;
        else if(other.authUsername.length() > 0 && (username.equalsIgnoreCase(other.authUsername) || authUsername.equals(other.authUsername))) score = 2;
        else if(other.username.length() < 1 && other.authUsername.length() < 1 && username.length() < 1 && authUsername.length() < 1) score = 1;
        if(score < 1) return false;
        // When neither side has a server or proxy, only a real name match, score 2, is accepted.
        if(other.server.length() < 1 && other.proxy.length() < 1 && server.length() < 1 && proxy.length() < 1) {
            if(score >= 2) return true;
            return false;
        }
        if(!(phone.getDomainPart(getDomain()).equalsIgnoreCase(phone.getDomainPart(other.getDomain())))) return false;
        // The proxy port overrides the server port, with 5060 as the default. For example,
        // "example.org:5060" against "example.org" gives 5060 on both sides and matches, and 5060
        // against 5061 also matches because both are standard.
        int port = phone.getPortOrDefault(server, 5060);
        port = phone.getPortOrDefault(proxy, port);
        int otherPort = phone.getPortOrDefault(other.server, 5060);
        otherPort = phone.getPortOrDefault(other.proxy, otherPort);
        if(port == otherPort) return true;
        if(isStandardPort(port) && isStandardPort(otherPort)) return true;
        return false;
    }
    
    /**
     * Uses the same name, domain and port rules as isSameRegistration, but compares only isFcm
     * among the other fields.
     */
    public boolean isSameEndpoint(SipAccount other) {
        if(other == null) return false;
        if(this == other) return true;
        if(isFcm != other.isFcm) return false;
        int score = 0;
        if(other.authUsername.length() > 0 && authUsername.length() > 0 && !other.authUsername.equals(authUsername)) score = 0;
        else if(other.username.length() > 0 && (username.equalsIgnoreCase(other.username) || authUsername.equalsIgnoreCase(other.username))) score = 2;
        else if(other.authUsername.length() > 0 && (username.equalsIgnoreCase(other.authUsername) || authUsername.equals(other.authUsername))) score = 2;
        else if(other.username.length() < 1 && other.authUsername.length() < 1 && username.length() < 1 && authUsername.length() < 1) score = 1;
        if(score < 1) return false;
        if(other.server.length() < 1 && other.proxy.length() < 1 && server.length() < 1 && proxy.length() < 1) {
            if(score >= 2) return true;
            return false;
        }
        if(!phone.getDomainPart(getDomain()).equalsIgnoreCase(phone.getDomainPart(other.getDomain()))) return false;
        int port = phone.getPortOrDefault(server, 5060);
        port = phone.getPortOrDefault(proxy, port);
        int otherPort = phone.getPortOrDefault(other.server, 5060);
        otherPort = phone.getPortOrDefault(other.proxy, otherPort);
        if(port == otherPort) return true;
        else if(isStandardPort(port) && isStandardPort(otherPort)) return true;
        return false;
    }
    
    public boolean isSameDomain(SipAccount other) {
        if(other == null) return false;
        if(this == other) return true;
        int score = 0;
        if(other.authUsername.length() > 0 && authUsername.length() > 0 && !other.authUsername.equals(authUsername)) score = 0;
        else if(other.username.length() > 0 && (username.equalsIgnoreCase(other.username) || authUsername.equalsIgnoreCase(other.username))) score = 2;
        else if(other.authUsername.length() > 0 && (username.equalsIgnoreCase(other.authUsername) || authUsername.equals(other.authUsername))) score = 2;
        else if((other.username.length() < 1 && other.authUsername.length() < 1) || (username.length() < 1 && authUsername.length() < 1)) score = 1;
        if(score < 1) return false;
        // A match without names needs both accounts to have a domain of their own. getDomain
        // already falls back to setting 8422, so this fails only when that setting is empty too.
        if(score < 2) {
            if(other.getDomain().length() < 1 || getDomain().length() < 1) return false;
        }
        String a = getDomain();
        // An empty domain is compared through setting text 8428 instead.
        if(a.length() < 1) a = phone.getSettingText(8428);
        String b = other.getDomain();
        if(b.length() < 1) b = phone.getSettingText(8428);
        if(phone.getDomainPart(a).equalsIgnoreCase(phone.getDomainPart(b))) return true;
        return false;
    }
    
    /**
     * Below 1, level allows only exact-case user or auth user; otherwise case-insensitive and the
     * display name too.
     */
    public boolean isNameMatch(int level, String nick) {
        if(nick == null || nick.length() < 1) return false;
        if(username.equals(nick)) return true;
        if(authUsername.equals(nick)) return true;
        if(level < 1) return false;
        if(username.equalsIgnoreCase(nick)) return true;
        if(authUsername.equalsIgnoreCase(nick)) return true;
        if(displayName.equalsIgnoreCase(nick)) return true;
        return false;
    }
    
    /**
     * Level 0 allows only a case-insensitive match of the whole server or proxy. Level 1 compares
     * domain parts. Level 2 also resolves a non-IP host, and compares the resulting IP with the
     * resolved domain parts of server and proxy.
     */
    public boolean isServerMatch(int level, String host) {
        if(host == null || host.length() < 1) return false;
        if(server.length() > 0) {
            if(server.equalsIgnoreCase(host)) return true;
        }
        if(proxy.length() > 0) {
            if(proxy.equalsIgnoreCase(host)) return true;
        }
        if(level < 1) return false;
        host = phone.getDomainPart(host);
        if(host.length() < 1) return false;
        if(server.length() > 0) {
            if(phone.getDomainPart(server).equalsIgnoreCase(host)) return true;
        }
        if(proxy.length() > 0) {
            if(phone.getDomainPart(proxy).equalsIgnoreCase(host)) return true;
        }
        if(level < 2) return false;
        if(!phone.isIpAddress(host)) {
            host = phone.resolveHost(host, 84442);
            if(phone.isIpAddress(host)) {
                if(server.length() > 0) {
                    if(phone.resolveHost(phone.getDomainPart(server), 84441).equalsIgnoreCase(host)) return true;
                }
                if(proxy.length() > 0) {
                    if(phone.resolveHost(phone.getDomainPart(proxy), 84441).equalsIgnoreCase(host)) return true;
                }
            }
        }
        return false;
    }
    
    /**
     * A given nick must match; then host or altHost must match a server, altHost tried only when it
     * differs from host.
     */
    public boolean matchesAddress(int level, String nick, String host, String altHost) {
        if(nick == null) nick = "";
        if(host == null) host = "";
        if(altHost == null) altHost = "";
        // At least one of the three values must be given; the empty parts are skipped rather than
        // matched.
        if(nick.length() < 1 && host.length() < 1 && altHost.length() < 1) return false;
        if(nick.length() > 0) {
            if(!isNameMatch(level, nick)) return false;
        }
        if(host.length() > 0 || altHost.length() > 0) {
            boolean matched = false;
            if(host.length() > 0) matched = isServerMatch(level, host);
            if(!matched) {
                if(altHost.length() > 0) {
                    if(!altHost.equalsIgnoreCase(host)) matched = isServerMatch(level, altHost);
                }
            }
            if(!matched) return false;
        }
        return true;
    }
    
    public String getUser() {
        if(username.length() > 0) return username;
        return authUsername;
    }
    
    public String getAuthUser() {
        if(authUsername.length() > 0) return authUsername;
        return username;
    }
    
    /**
     * Unlike getServerHost, this falls back to setting 8422, so it can be non-empty for an account
     * with no server or proxy.
     */
    public String getDomain() {
        if(server.length() > 0) return server;
        if(proxy.length() > 0) return proxy;
        return phone.getSetting(8422);
    }
    
    public String getServerHost() {
        if(server.length() > 0) return server;
        return proxy;
    }
    
    /**
     * Overwrites every account field from source, including empty and unset values. The phone
     * reference is not copied.
     */
    public boolean copyFrom(SipAccount source) {
        if(source == null) return false;
        username = source.username;
        authUsername = source.authUsername;
        displayName = source.displayName;
        password = source.password;
        server = source.server;
        proxy = source.proxy;
        realm = source.realm;
        protocol = source.protocol;
        expiry = source.expiry;
        isMain = source.isMain;
        isFcm = source.isFcm;
        enabled = source.enabled;
        originatedGlobal = source.originatedGlobal;
        return true;
    }
    
    /**
     * Only set values overwrite; enabled can be turned on but never off; isFcm and
     * originatedGlobal always come from source.
     */
    public boolean mergeFrom(SipAccount source) {
        if(source == null) return false;
        if(source.username.length() > 0) username = source.username;
        if(source.authUsername.length() > 0) authUsername = source.authUsername;
        if(source.displayName.length() > 0) displayName = source.displayName;
        if(source.password.length() > 0) password = source.password;
        if(source.server.length() > 0) server = source.server;
        if(source.proxy.length() > 0) proxy = source.proxy;
        if(source.realm.length() > 0) realm = source.realm;
        if(source.protocol >= 0) protocol = source.protocol;
        if(source.expiry > 0) expiry = source.expiry;
        if(source.isMain >= 0) isMain = source.isMain;
        if(source.enabled) enabled = source.enabled;
        isFcm = source.isFcm;
        originatedGlobal = source.originatedGlobal;
        return true;
    }
    
    /**
     * Fills only unset fields, but source's positive isMain always wins; isFcm and originatedGlobal
     * are always replaced.
     */
    public boolean fillMissingFrom(SipAccount source) {
        if(source == null) return false;
        if(username.length() <= 0 && source.username.length() > 0) username = source.username;
        if(authUsername.length() <= 0 && source.authUsername.length() > 0) authUsername = source.authUsername;
        if(displayName.length() <= 0 && source.displayName.length() > 0) displayName = source.displayName;
        if(password.length() <= 0 && source.password.length() > 0) password = source.password;
        if(server.length() <= 0 && source.server.length() > 0) server = source.server;
        if(proxy.length() <= 0 && source.proxy.length() > 0) proxy = source.proxy;
        if(realm.length() <= 0 && source.realm.length() > 0) realm = source.realm;
        if(protocol < 0 && source.protocol >= 0) protocol = source.protocol;
        if(expiry <= 0 && source.expiry > 0) expiry = source.expiry;
        // For example, a source isMain of 1 overrides this account's 0, but a source 0 only
        // replaces an unknown -1.
        if(source.isMain > 0 || (isMain < 0 && source.isMain >= 0)) isMain = source.isMain;
        isFcm = source.isFcm;
        if(source.enabled) enabled = source.enabled;
        originatedGlobal = source.originatedGlobal;
        return true;
    }
    
    /**
     * Passes -1 so that isFcm chooses between FCM and direct registration.
     */
    public boolean register() {
        return registerWith(-1);
    }
    
    public boolean registerWith(int fcmMode) {
        try {
            // The else belongs to the inner if, so a non-negative fcmMode is kept.
            if(fcmMode < 0) if(isFcm) fcmMode = 1;
            else fcmMode = 0;
            // With a null session, toEndpoint creates and adds a new one. The label becomes "acc
            // fcm", "acc secondary" or "acc".
            CallSession ep = toEndpoint(null, fcmMode);
            if(ep == null) return false;
            String label = "acc";
            if(fcmMode > 0) label = label + " fcm";
            else if(isMain < 1) label = label + " secondary";
            return ep.register(label);
        }
        catch(Throwable t) {
            phone.logError(2, "(account) Register", t);
        }
        return false;
    }
    
    /**
     * Like the next two methods, this goes through toEndpoint. With a null session it creates and
     * adds a new session instead of searching; findBestEndpoint is the method that searches.
     */
    public CallSession findEndpoint() {
        return toEndpoint(null, -1);
    }
    
    public CallSession findEndpointAt(int fcmMode) {
        return toEndpoint(null, fcmMode);
    }
    
    public CallSession findEndpointFor(CallSession ep) {
        return toEndpoint(ep, -1);
    }
    
    // applies this account to the given endpoint, creating and adding a new one when ep is null
    public CallSession toEndpoint(CallSession ep, int fcmMode) {
        String authName;
        String label;
        String user;
        String displayName2;
        String password2;
        String server2;
        String proxy2;
        String realm2;
        int protocol2;
        long expires;
        String resolvedServer;
        int transportMode;
        try {
            // The endpoint manager is needed only when a new session has to be created.
            if(ep == null && phone.endpointManager == null) return null;
            // A negative fcmMode means this account's isFcm flag decides.
            if(fcmMode < 0) {
                if(isFcm) fcmMode = 1;
                else fcmMode = 0;
            }
            if(phone.registerLogLevel >= 3) {
                label = "";
                if(fcmMode > 0) label += "fcm ";
                if(isMain >= 1) label += "main ";
                else label += "secondary ";
                phone.log(3, "EVENT, (account) register " + label + describe());
            }
            // Work happens on local copies, so the fallbacks below never change the account's own
            // fields.
            user = username;
            authName = authUsername;
            displayName2 = displayName;
            password2 = password;
            server2 = server;
            proxy2 = proxy;
            realm2 = realm;
            protocol2 = protocol;
            expires = expiry;
            if(user.length() < 1) user = authName;
            if(displayName2.length() < 1) displayName2 = user;
            // Server fallback order: the session's remote host or host, then fieldProvider's
            // server, then setting 8422.
            if(!PhoneCore.isValidHost(server2)) {
                if(ep != null) {
                    if(ep.remoteHost.length() > 0) server2 = ep.remoteHost;
                    else server2 = ep.getHost();
                }
            }
            if(!PhoneCore.isValidHost(server2)) {
                if(phone.fieldProvider != null) {
                    server2 = phone.fieldProvider.GetFieldServer();
                }
            }
            if(!PhoneCore.isValidHost(server2)) {
                server2 = phone.getSetting(8422);
            }
            if(protocol2 < 0) {
                if(ep != null) {
                    protocol2 = ep.forcedTransport;
                }
            }
            // With no protocol from the account or the session, a detected port of 5061 selects
            // TLS (2), but only when runtimeVersion is 40 or higher.
            if(protocol2 < 0) {
                if(phone.detectPort(server2) == 5061) {
                    if(PhoneCore.runtimeVersion >= 40) {
                        protocol2 = 2;
                    }
                }
            }
            // Below runtime 40, TLS falls back to the session's transport, or to -1 when that is
            // also TLS or when there is no session, and a warning is shown.
            if(protocol2 == 2) {
                if(PhoneCore.runtimeVersion < 40) {
                    if(ep != null) protocol2 = ep.forcedTransport;
                    if(protocol2 == 2) protocol2 = -1;
                    phone.showWarning("WARNING, TLS " + phone.tlsStatusText);
                }
            }
            // The phone-wide preferred transport is set only once, from the first non-FCM account
            // with a positive protocol.
            if(phone.preferredTransport < 0) {
                if(protocol2 > 0) {
                    if(fcmMode < 1) {
                        phone.preferredTransport = protocol2;
                    }
                }
            }
            // The resolved server is kept because FCM mode replaces the server with
            // fcmServerAddress; it is stored later in debugNote. FCM expiry is at least 3600.
            resolvedServer = server2;
            if(fcmMode > 0) {
                server2 = PhoneCore.fcmServerAddress;
                if(expires < 3600) expires = 3600;
            }
            // An expiry below 10 is replaced by the session's value, else by 3600. In the 3600
            // case a main non-FCM account also calls updateRegistrationState(true, false).
            if(expires < 10) {
                if(ep != null) expires = ep.expires;
                if(expires < 10) {
                    if(isMain >= 1) {
                        if(fcmMode < 1) phone.updateRegistrationState(true, false);
                    }
                    expires = 3600;
                }
            }
            boolean didCreate = false;
            int endpointType;
            // Type 1 is used only for a main non-FCM account; FCM and secondary accounts get type
            // 2.
            if(fcmMode <= 0 && isMain >= 1) endpointType = 1;
            else endpointType = 2;
            if(ep == null) {
                ep = new CallSession(1, 4, phone.fieldProvider, phone.endpointManager, server2, user, password2, endpointType);
                didCreate = true;
            }
            // Only non-empty values overwrite the session, so an existing session keeps fields the
            // account leaves unset.
            if(server2.length() > 0) ep.setServerAddress(server2);
            if(authName.length() > 0) ep.authUsername = authName;
            if(username.length() > 0) ep.fromUser = username;
            // A nonempty username stands in for the auth user only when this account has none.
            if(username.length() > 0 && authName.length() < 1) ep.authUsername = username;
            if(displayName2.length() > 0) ep.displayName = displayName2;
            if(password.length() > 0) ep.password = password;
            if(password.length() > 0) ep.accountPassword = password;
            if(realm2.length() > 0) ep.realm = realm2;
            String proxyAddress = phone.normalizeServer(proxy2);
            // Proxy values of two characters or fewer are ignored; for FCM the proxy goes to
            // gotoTarget instead of proxyPort and proxyAddress.
            if(proxyAddress.length() > 2) {
                if(fcmMode < 1) {
                    ep.proxyPort = phone.parsePort(proxyAddress);
                    ep.proxyAddress = phone.resolveHost(phone.extractHost(proxyAddress), 711147);
                }
            }
            // secondary is false only for a main non-FCM account; loadFromEndpoint maps secondary back
            // to isMain 0.
            if(!(isMain >= 1) || (fcmMode >= 1)) {
                ep.secondary = true;
            }
            else {
                ep.secondary = false;
            }
            // An existing session keeps its own expiry unless that is below 10.
            if(ep == null || ep.expires < 10) ep.expires = expires;
            if(protocol2 >= 0) ep.forcedTransport = protocol2;
            if(fcmMode > 0) {
                ep.secondary = true;
                ep.gotoTarget = proxyAddress;
                ep.debugNote = resolvedServer;
                if(isMain >= 1) {
                    if(matchesDefault()) {
                        if(ep.debugNote.equalsIgnoreCase(phone.extractHost(phone.getSettingText(87157)))) ep.debugNote = phone.getSettingHost(87157);
                        ep.callIdValue = phone.getSetting(87157);
                    }
                }
                else if(isMain < 1) {
                    ep.callIdValue = "null";
                }
                // The transport name, lowercased and followed by a colon, is prefixed to the first
                // usable value among gotoTarget, callIdValue (skipping "null") and debugNote.
                // stripTransport removes such prefixes again when sessions are matched.
                transportMode = protocol2;
                if(transportMode == 0 || transportMode == 1 || transportMode == 2) {
                    if(ep.gotoTarget.length() > 0) {
                        ep.gotoTarget = PhoneCore.protocolName(transportMode).toLowerCase() + ":" + ep.gotoTarget;
                    }
                    else if(ep.callIdValue.length() > 0 && !ep.callIdValue.equalsIgnoreCase("null")) {
                        ep.callIdValue = PhoneCore.protocolName(transportMode).toLowerCase() + ":" + ep.callIdValue;
                    }
                    else if(ep.debugNote.length() > 0) {
                        ep.debugNote = PhoneCore.protocolName(transportMode).toLowerCase() + ":" + ep.debugNote;
                    }
                }
                // Once the transport is written into an address, the FCM session's forcedTransport
                // is reset to 0.
                ep.forcedTransport = 0;
                if(isMain >= 1) {
                    // pushType marks FCM endpoints, 1 for main and 2 for secondary;
                    // findBestEndpoint and loadFromEndpoint treat any positive value as FCM.
                    ep.pushType = 1;
                }
                else {
                    ep.pushType = 2;
                }
            }
            // A new session is added only after all its fields are set. If an exception occurs
            // before this, the session is returned partly set up and not added.
            if(didCreate) phone.endpointManager.addEndpoint(ep);
        }
        catch(Throwable t) {
            phone.logError(2, "(account) SetToEp", t);
        }
        return ep;
    }
    
    /**
     * Reverses toEndpoint: positive pushType means FCM, secondary means isMain 0; fields stay
     * changed on failure and enabled is set only on success.
     */
    public boolean loadFromEndpoint(CallSession ep) {
        try {
            if(ep == null) return false;
            if(ep.pushType > 0) isFcm = true;
            else isFcm = false;
            if(ep.secondary) isMain = 0;
            else isMain = 1;
            authUsername = ep.authUsername;
            // The username falls back to accountUser, the password to accountPassword, and the
            // server to the session host.
            if(ep.fromUser.length() > 0) username = ep.fromUser;
            else username = ep.accountUser;
            displayName = ep.displayName;
            if(ep.password.length() > 0) password = ep.password;
            else password = ep.accountPassword;
            if(ep.remoteHost.length() > 0) server = ep.remoteHost;
            else server = ep.getHost();
            // The proxy is rebuilt from the session's address and port through joinHostPort, so it
            // may differ from the proxy text first given to toEndpoint.
            proxy = phone.joinHostPort(ep.getAddress(), ep.getPort());
            realm = ep.realm;
            protocol = ep.forcedTransport;
            expiry = ep.expires;
            if(!isComplete()) {
                if(phone.logLevel >= 5) phone.log(5, "WARNING, (account) invalid account load from ep");
                return false;
            }
            enabled = true;
            return true;
        }
        catch(Throwable t) {
            phone.logError(2, "(account) LoadFromEp", t);
        }
        return false;
    }
    
    /**
     * Counts how complete the account is, from 0 to 8. For example, an enabled main account with
     * user, password and server scores 1 + 3 + 1 + 2 + 1 = 8; a disabled one scores 0.
     */
    private int countFilledFields() {
        if(!enabled) return 0;
        int score = 1;
        if(getUser().length() > 0) {
            score += 3;
            if(password.length() > 0) score++;
        }
        if(getServerHost().length() > 0) score += 2;
        if(isMain > 0 || originatedGlobal) score++;
        return score;
    }
    
    /**
     * Tiers come from the best session's regState: 50 for state 1, 40 for 0, 30 for 3, 20 for
     * others, 10 with no session, and 0 for state 2. The fill count, at most 8, never crosses a
     * tier; for example, a complete account in state 1 gives 58.
     */
    public int getTransportRank() {
        CallSession ep = findBestEndpoint(-1);
        if(ep == null) return 10 + countFilledFields();
        switch(ep.regState) {
            case 0: return 40 + countFilledFields();
            case 1: return 50 + countFilledFields();
            case 2: return 0 + countFilledFields();
            case 3: return 30 + countFilledFields();
            default: return 20 + countFilledFields();
        }
    }
    
    public CallSession getBestEndpoint() {
        return findBestEndpoint(-1);
    }
    
    /**
     * A negative fcmMode lets isFcm decide. The scan walks the manager's live session list and
     * keeps the highest rankEndpoint result. After an exception, the best session found so far is
     * returned.
     */
    public CallSession findBestEndpoint(int fcmMode) {
        CallSession ep = null;
        try {
            if(phone.endpointManager == null || phone.endpointManager.endpoints == null) return null;
            if(fcmMode < 0) {
                if(isFcm) fcmMode = 1;
                else fcmMode = 0;
            }
            Iterator<CallSession> it = phone.endpointManager.endpoints.iterator();
            int topRank = 0;
            while(it.hasNext()) {
                CallSession session = it.next();
                // Only state 4, direction 1 sessions are ranked; FCM accounts need pushType of
                // 1 or more, others 0 or less. Ties keep the earlier session and rank 0 is never
                // chosen.
                if(session != null && session.state == 4 && session.direction == 1) {
                    if(fcmMode <= 0 || session.pushType >= 1) {
                    if(fcmMode >= 1 || session.pushType <= 0) {
                        int rank = rankEndpoint(session);
                        if(rank > topRank) {
                            topRank = rank;
                            ep = session;
                        }
                    }
                    }
                }
            }
        }
        catch(Throwable t) {
            phone.logError(2, "(account) GetRegisterEpB", t);
        }
        return ep;
    }
}
