package quarivia;

import java.util.Iterator;

/**
 * Empty text and -1 mean unset; merge and compare methods rely on that.
 */
public class SipAccount {
    PhoneCore phone = null;
    
    public String username = "";
    public String authUsername = "";
    
    public String displayName = "";
    public String password = "";
    
    public String server = "";
    public String proxy = "";
    
    public String realm = "";
    
    public int protocol = -1;
    
    public long expiry = -1;
    
    public boolean originatedGlobal = false;
    
    public int isMain = -1;
    public boolean isFcm = false;
    public boolean enabled = true;
    
    /**
     * A null argument falls back to the shared instance; every method dereferences phone.
     */
    public SipAccount(PhoneCore ph) {
        phone = ph;
        if(phone == null) phone = PhoneCore.getInstance();
    }

    public String normalizeAddress(String toSet) {
        return normalizeAddressMode(toSet, false);
    }
    
    /**
     * Always trims first, so null input throws; decode encodes a value containing ',' or ';'
     * whole, otherwise each becomes a space, e.g. "a,b;c" to "a b c".
     */
    public String normalizeAddressMode(String toSet, boolean decode) {
        String res = toSet.trim();
        if(decode) {
            if(res.contains(",") || res.contains(";")) res = phone.encodeValue(res);
        }
        else {
            if(res.contains(",")) res = phone.replaceText(res, ",", " ", true);
            if(res.contains(";")) res = phone.replaceText(res, ";", " ", true);
        }
        return res;
    }
    
    /**
     * Mode 3 may be replaced by accountHandler's choice; 2 and 3 give the AOR, 4 prefers the user,
     * 5 the domain, any other the serialize string.
     */
    public String getIdentity(int compare) {
        if(compare == 3) {
            if(phone.accountHandler != null) compare = phone.accountHandler.getIdentityMode(this);
        }
        switch(compare) {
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
        // Order must match indexes 0..11 in parseFromString; plain fields turn commas and
        // semicolons into spaces so the list keeps 12 fields, while the password is encoded so its
        // characters survive.
        return normalizeAddress(server) + "," + normalizeAddress(username) + "," + normalizeAddressMode(password, true) + "," + PhoneCore.longToString(expiry) + "," + normalizeAddress(proxy) + "," + normalizeAddress(realm) + "," + normalizeAddress(authUsername) + "," + normalizeAddress(displayName) + "," + PhoneCore.intToString(protocol) + "," + PhoneCore.intToString(isMain) + "," + PhoneCore.boolToString(isFcm) + "," + PhoneCore.boolToString(enabled);
    }
    
    /**
     * Shows only the password length, never its text.
     */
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
     * Null arguments keep current values but isFcm is always replaced; fields stay changed even
     * when false is returned.
     */
    public boolean loadFields(String portDomain, String src, String tgt, String username2, boolean ofcm) {
        try {
            if(portDomain != null) server = portDomain;
            if(src != null) proxy = src;
            if(tgt != null) username = tgt;
            if(username2 != null) authUsername = username2;
            isFcm = ofcm;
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
     * As loadFields; protocol, expiry and isMain are always overwritten.
     */
    public boolean loadFieldsAll(String portDomain, String src, String tgt, String username2, String dn, String password2, int isProto, long isPort, int isIndex, boolean ofcm) {
        try {
            if(portDomain != null) server = portDomain;
            if(src != null) proxy = src;
            if(tgt != null) username = tgt;
            if(username2 != null) authUsername = username2;
            if(dn != null) displayName = dn;
            if(password2 != null) password = password2;
            protocol = isProto;
            expiry = isPort;
            isMain = isIndex;
            isFcm = ofcm;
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
    
    /**
     * username and server are not checked, so an account holding only those counts as empty.
     */
    public boolean isEmpty() {
        if(password.length() > 0 || authUsername.length() > 0 || proxy.length() > 0 || displayName.length() > 0 || realm.length() > 0 || expiry > 0) return false;
        return true;
    }
    
    // accepts either a SIP URI style address or the comma separated form written by serialize()
    public boolean parseFromString(String src) {
        try {
            if(src == null || src.length() < 1) return false;
            // A "[DISABLED]" prefix rejects the string without touching any field.
            if(src.indexOf("[DISABLED]") == 0) return false;
            boolean hasFlagMain = false;
            // "[MAIN]" counts only at the very start; URI forms then get isMain 1, lists use it
            // only for an empty isMain field.
            if(src.indexOf("[MAIN]") == 0) {
                hasFlagMain = true;
                src = phone.substringAfter(src, "[MAIN]", false);
                if(src.length() < 1) return false;
            }
            src = src.trim();
            if(src.length() < 1) return false;
            String storedUrl = src;
            // URI form needs an '@' and no comma; otherwise the text is a comma list, a bare host
            // or a bare user name.
            if(!src.contains(",") && src.contains("@")) {
                String value = "";
                // A fully quoted value loses its quotes; for "Name" followed by an address the
                // name goes to displayName only if at least 3 characters follow the closing quote.
                if(src.charAt(0) == '"') {
                    if(src.charAt(src.length() - 1) == '"') src = src.substring(1, src.length() - 1);
                    else {
                        String ty = src.substring(1);
                        if(ty.contains("\"")) {
                            displayName = phone.beforeMarker(ty, "\"").trim();
                            ty = phone.afterMarker(ty, "\"").trim();
                            if(ty.length() >= 3) src = ty;
                            else displayName = "";
                        }
                    }
                }
                if(src.charAt(0) == '<') src = src.substring(1);
                if(src.charAt(src.length() - 1) == '>') src = src.substring(0, src.length() - 1);
                src = src.trim();
                if(src.length() < 1) return false;
                // "udp:", "tcp:" and "tls:" set protocol 0, 1 and 2; sip, sips and tel prefixes
                // leave protocol unchanged.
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
                    if(src.toLowerCase().startsWith("\\")) src = src.substring(1);
                    if(src.toLowerCase().startsWith("/")) src = src.substring(1);
                    src = src.trim();
                    if(src.length() < 1) return false;
                }
                String ue = src;
                // Current server, username and display name are passed as fallbacks for parts the
                // URI does not hold.
                server = phone.getHostFromUri(ue, server);
                username = phone.getUserFromUri(ue, username);
                displayName = phone.getDisplayNameFromUri(ue, displayName);
                // In "user:pass@host" text after the colon becomes the decoded password and
                // authUsername is cleared.
                if(username.contains(":")) {
                    value = phone.substringAfter(username, ":", false);
                    password = phone.decodeValue(value);
                    value = phone.substringBefore(username, ":", false);
                    username = phone.unescapeValue(value);
                    authUsername = "";
                }
                // Without "[MAIN]" isMain keeps its previous value.
                if(hasFlagMain) isMain = 1;
            }
            else {
                String other;
                String len;
                int q;
                if(src.contains(",")) {
                    // A trailing comma terminates the last field; the loop stops after 20 fields
                    // or when no text is left, and fields past index 11 are ignored.
                    src += ",";
                    q = 0;
                    while(q < 20) {
                        other = phone.substringBefore(src, ",", false).trim();
                        // Up to two layers of surrounding double quotes are removed.
                        if(other.length() > 1 && other.charAt(0) == '"' && other.charAt(other.length() - 1) == '"') other = other.substring(1, other.length() - 1).trim();
                        if(other.length() > 1 && other.charAt(0) == '"' && other.charAt(other.length() - 1) == '"') other = other.substring(1, other.length() - 1).trim();
                        // Each field is decoded then unescaped, which reverses the encoding
                        // serialize applies to the password.
                        len = phone.decodeValue(other);
                        other = phone.unescapeValue(len).trim();
                        // "DEF" keeps the current value of the field
                        if(other.length() == 3 && other.equals("DEF")) {
                        }
                        else {
                            // "NULL" and "undefined" clear the field.
                            if(other.length() == 4 && other.equals("NULL")) other = "";
                            else if(other.length() == 9 && other.equals("undefined")) other = "";
                            switch(q) {
                                case 0:
                                    server = other;
                                    break;
                                case 1:
                                    username = other;
                                    break;
                                case 2:
                                    password = other;
                                    break;
                                case 3:
                                    // Unparsable expiry becomes -1, the unset value.
                                    expiry = PhoneCore.parseIntOr(other, -1);
                                    break;
                                case 4:
                                    proxy = other;
                                    break;
                                case 5:
                                    realm = other;
                                    break;
                                case 6:
                                    authUsername = phone.unescapeValue(other);
                                    break;
                                case 7:
                                    displayName = other;
                                    break;
                                case 8:
                                    protocol = PhoneCore.parseProtocol(other);
                                    break;
                                case 9:
                                    // Empty isMain becomes 1 with "[MAIN]" else 0; "true" and
                                    // "false" map to 1 and 0; other unparsable text keeps the old
                                    // value.
                                    if(other.length() < 1) {
                                        if(hasFlagMain) isMain = 1;
                                        else isMain = 0;
                                    }
                                    else if(other.equalsIgnoreCase("true")) isMain = 1;
                                    else if(other.equalsIgnoreCase("false")) isMain = 0;
                                    else isMain = PhoneCore.parseIntOr(other, isMain);
                                    break;
                                case 10:
                                    isFcm = PhoneCore.parseBoolOr(other, isFcm);
                                    break;
                                case 11:
                                    enabled = PhoneCore.parseBoolOr(other, enabled);
                                    break;
                            }
                        }
                        len = phone.substringAfter(src, ",", false);
                        if(len.length() < 1) break;
                        src = len;
                        q++;
                    }
                }
                else if(PhoneCore.isValidHost(src)) server = src;
                else {
                    username = src;
                }
            }
            // Removes a "[MAIN]" marker left inside the server field by the comma form.
            if(server.indexOf("[MAIN]") >= 0) server = phone.substringAfter(server, "[MAIN]", false);
            server = phone.normalizeServer(server);
            // When one name holds a space and the other does not, the space-free name replaces it;
            // serialize turns commas and semicolons into spaces.
            if(authUsername.length() > 0 && authUsername.contains(" ") && username.length() > 0 && !username.contains(" ")) authUsername = username;
            if(username.length() > 0 && username.contains(" ") && authUsername.length() > 0 && !authUsername.contains(" ")) username = authUsername;
            // Fields set above stay set even when the account is rejected here.
            if(!isComplete()) {
                if(phone.logLevel >= 5) phone.log(5, "WARNING, (account) invalid account string: " + storedUrl + " (" + describe() + ")");
                return false;
            }
            if(phone.logLevel >= 8) phone.log(8, "EVENT, (account) loaded from string: " + storedUrl + " (" + describe() + ")");
            return true;
        }
        catch(Throwable t) {
            phone.logError(2, "(account) LoadFromString", t);
        }
        return false;
    }
    
    /**
     * True when a configured login name equals username or authUsername ignoring case; parameters
     * are consulted only when no earlier source counted.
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
                // getLoginUsername(false) does not raise userCount, so the parameters are still
                // checked after it.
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
            // A name was configured but none matched. Without one, compare 0 accepts, positive
            // rejects, negative leaves it to accountHandler and rejects without one.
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
    
    private boolean matchesServer(boolean getCored) {
        try {
            // With neither server nor proxy only a named user match counts, and only while setting
            // 8547 is empty; matchesUser(1) rejects when no login name exists.
            if(server.length() < 1 && proxy.length() < 1) {
                if(username.length() > 0 || authUsername.length() > 0) {
                    if(phone.getSettingString(8547, false).length() < 1 && matchesUser(1)) return true;
                }
                return false;
            }
            if(server.length() > 0 && phone.isKnownServer(server, false)) return true;
            if(proxy.length() > 0 && phone.isKnownServer(proxy, false)) return true;
            // The lookup with flag true runs only when getCored is set, after the flag-false
            // lookup.
            if(!getCored) return false;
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
     * Server is checked only after the user matches.
     */
    public boolean matchesIdentity(boolean getCored, int compare) {
        if(matchesUser(compare)) return matchesServer(getCored);
        return false;
    }
    
    /**
     * Same as matchesIdentity with compare -1.
     */
    public boolean matchesCurrentIdentity(boolean getCored) {
        if(matchesUser(-1)) return matchesServer(getCored);
        return false;
    }
    
    public boolean matchesDefault() {
        if(matchesUser(-1)) return matchesServer(true);
        return false;
    }
    
    public static boolean isValid(SipAccount fromString) {
        if(fromString == null) return false;
        return fromString.isComplete();
    }
    
    /**
     * Needs a user or auth user and a valid host in server or setting 8547; password, proxy and
     * protocol are not required.
     */
    public boolean isComplete() {
        if(username.length() <= 0 && authUsername.length() <= 0) return false;
        if(!PhoneCore.isValidHost(server) && !PhoneCore.isValidHost(phone.getSettingString(8547, false))) return false;
        return true;
    }
    
    private String stripTransport(String src) {
        // Only lowercase prefixes are removed, and only from strings of at least 5 characters, so
        // "tcp:" alone is returned as is.
        if(src == null || src.length() < 5) return src;
        if(!(src.startsWith("udp:") || src.startsWith("tcp:") || src.startsWith("tls:"))) return src;
        return src.substring(4);
    }
    
    /**
     * True for 5060, 5061 and any value below 6, which covers -1 for no port; 5080 gives false.
     */
    private boolean isStandardPort(int portEp) {
        if(portEp >= 6 && portEp != 5060 && portEp != 5061) return false;
        return true;
    }
    
    private boolean portMatches(int port, int portActSip) {
        if(port == portActSip) return true;
        return isStandardPort(port);
    }
    
    /**
     * Empty input fails; passes on a standard port or the FCM server address.
     */
    private boolean hasValidPort(String portDecActSip) {
        if(portDecActSip == null || portDecActSip.length() < 1) return false;
        if(isStandardPort(phone.getPortOrDefault(portDecActSip, -1))) return true;
        if(isLocalAddress(portDecActSip)) return true;
        return false;
    }
    
    /**
     * Empty input fails and a standard port passes; otherwise the port must equal portActSip and
     * the address be the FCM server address.
     */
    private boolean matchesPort(String portDecActSip, int portActSip) {
        if(portDecActSip == null || portDecActSip.length() < 1) return false;
        int portAct = phone.getPortOrDefault(portDecActSip,-1);
        if(isStandardPort(portAct)) return true;
        if(!(portAct == portActSip && isLocalAddress(portDecActSip))) return false;
        return true;
    }
    
    /**
     * A null session passes; otherwise every port must be standard or equal the comparison port,
     * and every listed address must be nonempty.
     */
    private boolean matchesEndpoint(CallSession i) {
        if(i == null) return true;
        int pendingCountSip = -1;
        // Only sessions with a positive pendingCount may use the FCM server's port; otherwise the
        // comparison value is -1.
        if(i.pendingCount > 0) pendingCountSip = phone.getPortOrDefault(PhoneCore.fcmServerAddress, -1);
        if(!portMatches(i.getPort(), pendingCountSip)) return false;
        if(!portMatches(i.remotePort, pendingCountSip)) return false;
        // matchesPort rejects empty strings, so any empty address field here fails the whole
        // check.
        if(!matchesPort(i.remoteHost, pendingCountSip)) return false;
        if(!matchesPort(i.lastNumber, pendingCountSip)) return false;
        if(!matchesPort(i.configName, pendingCountSip)) return false;
        if(!matchesPort(stripTransport(i.debugNote), pendingCountSip)) return false;
        if(!matchesPort(stripTransport(i.gotoTarget), pendingCountSip)) return false;
        if(!matchesPort(stripTransport(i.callIdValue), pendingCountSip)) return false;
        if(!matchesPort(i.alias, pendingCountSip)) return false;
        if(!matchesPort(i.addressText, pendingCountSip)) return false;
        if(!matchesPort(i.getHost(), pendingCountSip)) return false;
        return true;
    }
    
    public boolean isLocalAddress(String portDecActSip) {
        if(portDecActSip == null || portDecActSip.length() < 1) return false;
        if(PhoneCore.fcmServerAddress.length() < 1) return false;
        if(!(portDecActSip.equalsIgnoreCase(PhoneCore.fcmServerAddress) || PhoneCore.fcmServerAddress.startsWith(portDecActSip))) return false;
        return true;
    }
    
    /**
     * Maps authRetryFlag 0..3 to 4, 10, 1, 3 and anything else to 2, minus 1 when disabled, so it
     * stays within 0..10 and only orders sessions inside one hundred of rankEndpoint.
     */
    private int getPriority(CallSession i) {
        if(i == null) return 0;
        int priority = 1;
        switch(i.authRetryFlag) {
            case 0: priority = 4; break;
            case 1: priority = 10; break;
            case 2: priority = 1; break;
            case 3: priority = 3; break;
            default: priority = 2; break;
        }
        if(!enabled) priority--;
        return priority;
    }
    
    // 2: exact address match, 1: host match, 0: no match
    private int matchScore(String portDecActSip, CallSession i) {
        // An empty address never matches.
        if(portDecActSip.length() < 1) return 0;
        if(portDecActSip.equalsIgnoreCase(i.getAddress())) return 2;
        if(portDecActSip.equalsIgnoreCase(i.remoteHost)) return 2;
        if(portDecActSip.equalsIgnoreCase(i.lastNumber)) return 2;
        if(portDecActSip.equalsIgnoreCase(i.remoteAddress)) return 2;
        if(portDecActSip.equalsIgnoreCase(i.remoteAddress + ":" + PhoneCore.intToString(i.port))) return 2;
        if(portDecActSip.equalsIgnoreCase(i.dialedNumber)) return 2;
        if(portDecActSip.equalsIgnoreCase(i.callLabel)) return 2;
        if(portDecActSip.equalsIgnoreCase(i.configName)) return 2;
        if(portDecActSip.equalsIgnoreCase(stripTransport(i.debugNote))) return 2;
        if(portDecActSip.equalsIgnoreCase(stripTransport(i.gotoTarget))) return 2;
        if(portDecActSip.equalsIgnoreCase(stripTransport(i.callIdValue))) return 2;
        if(portDecActSip.equalsIgnoreCase(i.alias)) return 2;
        if(portDecActSip.equalsIgnoreCase(i.addressText)) return 2;
        if(portDecActSip.equalsIgnoreCase(i.getContactName())) return 2;
        if(portDecActSip.equalsIgnoreCase(i.getHost())) return 2;
        // Host-only comparison runs only after every exact comparison failed.
        String itemIp = phone.extractHost(portDecActSip);
        if(itemIp.equalsIgnoreCase(phone.extractHost(i.getAddress()))) return 1;
        if(itemIp.equalsIgnoreCase(phone.extractHost(i.remoteHost))) return 1;
        if(itemIp.equalsIgnoreCase(phone.extractHost(i.lastNumber))) return 1;
        if(itemIp.equalsIgnoreCase(phone.extractHost(i.remoteAddress))) return 1;
        if(itemIp.equalsIgnoreCase(phone.extractHost(i.dialedNumber))) return 1;
        if(itemIp.equalsIgnoreCase(phone.extractHost(i.callLabel))) return 1;
        if(itemIp.equalsIgnoreCase(phone.extractHost(i.configName))) return 1;
        if(itemIp.equalsIgnoreCase(phone.extractHost(stripTransport(i.debugNote)))) return 1;
        if(itemIp.equalsIgnoreCase(phone.extractHost(stripTransport(i.gotoTarget)))) return 1;
        if(itemIp.equalsIgnoreCase(phone.extractHost(stripTransport(i.callIdValue)))) return 1;
        if(itemIp.equalsIgnoreCase(phone.extractHost(i.alias))) return 1;
        if(itemIp.equalsIgnoreCase(phone.extractHost(i.addressText))) return 1;
        if(itemIp.equalsIgnoreCase(phone.extractHost(i.getContactName()))) return 1;
        if(itemIp.equalsIgnoreCase(phone.extractHost(i.getHost()))) return 1;
        return 0;
    }
    
    /**
     * Scores a session as hundreds plus getPriority: 300 when user and address match with agreeing
     * ports, 200 when ports differ or names differ only in case, 100 for a partial match, 0 for
     * none. Exact user and server, standard port, matching endpoint and authRetryFlag 0 give 304.
     */
    public int rankEndpoint(CallSession i) {
        if(i == null) return 0;
        int userScore = 0;
        String toMatchSrc = i.fromUser;
        String userSrc = i.accountUser;
        String doNicks = i.authUsername;
        // For direction 0 the local party name replaces fromUser, and accountUser is ignored once
        // the local party name or authUsername is nonempty.
        if(i.direction == 0) {
            toMatchSrc = i.getLocalPartyUsername();
            if(toMatchSrc.length() > 0 || doNicks.length() > 0) userSrc = "";
        }
        // Compared ignoring case; userScore 1 means the account has no user name at all and
        // matches any session.
        if(username.length() > 0 && (userSrc.equalsIgnoreCase(username) || toMatchSrc.equalsIgnoreCase(username) || doNicks.equalsIgnoreCase(username))) userScore = 2;
        else if(authUsername.length() > 0 && (userSrc.equalsIgnoreCase(authUsername) || toMatchSrc.equalsIgnoreCase(authUsername) || doNicks.equalsIgnoreCase(authUsername))) userScore = 2;
        else if(username.length() < 1 && authUsername.length() < 1) userScore = 1;
        if(userScore < 1) return 0;
        // Without any domain (getDomain also checks setting 8422) only a named match counts,
        // ranked 100 plus priority.
        if(getDomain().length() < 1) {
            if(userScore >= 2) return 100 + getPriority(i);
            return 0;
        }
        int endpointScore = matchScore(server, i);
        // Matches via the proxy or setting 8422 are capped at 1, so only a server match can reach
        // 200 or 300.
        if(endpointScore < 1) {
            endpointScore = matchScore(proxy, i);
            if(endpointScore < 1) {
                if(server.length() < 1 && proxy.length() < 1) endpointScore = matchScore(phone.getSetting(8422), i);
            }
            if(endpointScore < 1) return 0;
            if(endpointScore > 1) endpointScore = 1;
        }
        if(userScore == 2 && endpointScore >= 1) {
            userScore = 3;
            // Level 3 needs case-sensitive name equality; a case-only difference drops back to 2.
            if(username.length() > 0 && !userSrc.equals(username) && !toMatchSrc.equals(username)) userScore = 2;
            else if(authUsername.length() > 0 && !doNicks.equals(authUsername)) userScore = 2;
            if(userScore == 3) {
                // Port comes from the proxy if it has one, else the server, else 5060; addresses
                // equal to the FCM server address are skipped.
                int md = 5060;
                if(!isLocalAddress(server)) md = phone.getPortOrDefault(server, md);
                if(!isLocalAddress(proxy)) md = phone.getPortOrDefault(proxy, md);
                if(isStandardPort(md)) {
                    if(matchesEndpoint(i)) return 300 + getPriority(i);
                    return 200 + getPriority(i);
                }
                else {
                    // A non-standard account port must appear in at least one session port or
                    // address field to reach 300.
                    if(md != i.getPort() && md != i.port && md != i.remotePort && md != i.callState && md != phone.getPortOrDefault(i.remoteHost,-1) && md != phone.getPortOrDefault(i.lastNumber,-1) && md != phone.getPortOrDefault(i.configName,-1) && md != phone.getPortOrDefault(stripTransport(i.debugNote),-1) && md != phone.getPortOrDefault(stripTransport(i.gotoTarget),-1) && md != phone.getPortOrDefault(stripTransport(i.callIdValue),-1) && md != phone.getPortOrDefault(i.alias,-1) && md != phone.getPortOrDefault(i.addressText,-1) && md != phone.getPortOrDefault(i.getHost(),-1)) return 200 + getPriority(i);
                    return 300 + getPriority(i);
                }
            }
        }
        // Result uses the weaker of user and endpoint score.
        if(endpointScore < userScore) userScore = endpointScore;
        return userScore * 100 + getPriority(i);
    }
    
    /**
     * Compares only fields set on output: empty text, negative protocol and non-positive expiry
     * mean no preference. Password and auth user are case-sensitive, the rest not.
     */
    public boolean isDifferent(SipAccount output) {
        if(output == null) return false;
        if(output.password.length() > 0) {
            if(!output.password.equals(password)) return true;
        }
        if(output.getAuthUser().length() > 0) {
            if(!output.getAuthUser().equals(getAuthUser())) return true;
        }
        if(output.getUser().length() > 0) {
            if(!output.getUser().equalsIgnoreCase(getUser())) return true;
        }
        if(output.getDomain().length() > 0) {
            if(!output.getDomain().equalsIgnoreCase(getDomain())) return true;
        }
        if(output.proxy.length() > 0) {
            if(!output.proxy.equalsIgnoreCase(proxy)) return true;
        }
        if(output.realm.length() > 0) {
            if(!output.realm.equalsIgnoreCase(realm)) return true;
        }
        if(output.protocol >= 0) {
            if(output.protocol != protocol) return true;
        }
        if(output.expiry > 0) {
            if(output.expiry != expiry) return true;
        }
        return false;
    }
    
    /**
     * Applies the same rules as isDifferent.
     */
    public boolean hasDifferences(SipAccount output) {
        if(output == null) return false;
        if(output.password.length() > 0) {
            if(!output.password.equals(password)) return true;
        }
        if(output.getAuthUser().length() > 0) {
            if(!output.getAuthUser().equals(getAuthUser())) return true;
        }
        if(output.getUser().length() > 0) {
            if(!output.getUser().equalsIgnoreCase(getUser())) return true;
        }
        if(output.getDomain().length() > 0) {
            if(!output.getDomain().equalsIgnoreCase(getDomain())) return true;
        }
        if(output.proxy.length() > 0) {
            if(!output.proxy.equalsIgnoreCase(proxy)) return true;
        }
        if(output.realm.length() > 0) {
            if(!output.realm.equalsIgnoreCase(realm)) return true;
        }
        if(output.protocol >= 0) {
            if(output.protocol != protocol) return true;
        }
        if(output.expiry > 0) {
            if(output.expiry != expiry) return true;
        }
        return false;
    }
    
    public boolean isSameAs(SipAccount output) {
        return isSameAccount(output, false);
    }
    
    /**
     * protocol values of 0 or less count as equal, as do expiries of 0 or less; isMain and
     * originatedGlobal are not compared.
     */
    public boolean isSameAccount(SipAccount output, boolean relaxDomain) {
        if(output == null) return false;
        if(this == output) return true;
        if(!username.equals(output.username)) return false;
        if(!authUsername.equals(output.authUsername)) return false;
        if(!displayName.equals(output.displayName)) return false;
        if(!password.equals(output.password)) return false;
        if(!server.equalsIgnoreCase(output.server)) {
            // With relaxDomain "host:port" here equals plain "host" on output, only in that
            // direction.
            if(!(relaxDomain && phone.hasPortSuffix(server) && !phone.hasPortSuffix(output.server) && phone.getDomainPart(server).equalsIgnoreCase(phone.getDomainPart(output.server)))) return false;
        }
        if(!proxy.equalsIgnoreCase(output.proxy)) {
            if(!(relaxDomain && phone.hasPortSuffix(proxy) && !phone.hasPortSuffix(output.proxy) && phone.getDomainPart(proxy).equalsIgnoreCase(phone.getDomainPart(output.proxy)))) return false;
        }
        if(!realm.equals(output.realm)) return false;
        if(!(protocol == output.protocol || (protocol <= 0 && output.protocol <= 0))) return false;
        if(!(expiry == output.expiry || (expiry <= 0 && output.expiry <= 0))) return false;
        if(isFcm != output.isFcm) return false;
        if(enabled != output.enabled) return false;
        return true;
    }
    
    public boolean isSameRegistration(SipAccount output) {
        if(output == null) return false;
        if(this == output) return true;
        if(isFcm != output.isFcm) return false;
        if(enabled != output.enabled) return false;
        if(!displayName.equalsIgnoreCase(output.displayName)) return false;
        if(!password.equals(output.password)) return false;
        if(!realm.equals(output.realm)) return false;
        if(!(protocol == output.protocol || (protocol <= 0 && output.protocol <= 0))) return false;
        if(!(expiry == output.expiry || (expiry <= 0 && output.expiry <= 0))) return false;
        int score = 0;
        // Two nonempty different auth names never match; a name match on either field scores 2, no
        // names on either side 1.
        if(output.authUsername.length() > 0 && authUsername.length() > 0 && !output.authUsername.equals(authUsername)) score = 0;
        else if(output.username.length() > 0 && (username.equalsIgnoreCase(output.username) || authUsername.equalsIgnoreCase(output.username))) score = 2;
        else if(output.authUsername.length() > 0 && (username.equalsIgnoreCase(output.authUsername) || authUsername.equals(output.authUsername))) score = 2;
        else if(output.username.length() < 1 && output.authUsername.length() < 1 && username.length() < 1 && authUsername.length() < 1) score = 1;
        if(score < 1) return false;
        if(output.server.length() < 1 && output.proxy.length() < 1 && server.length() < 1 && proxy.length() < 1) {
            if(score >= 2) return true;
            return false;
        }
        if(!(phone.getDomainPart(getDomain()).equalsIgnoreCase(phone.getDomainPart(output.getDomain())))) return false;
        // Proxy port overrides server port, default 5060; 5060 and 5061 count as equal, 5060 and
        // 5080 do not.
        int pt = phone.getPortOrDefault(server, 5060);
        pt = phone.getPortOrDefault(proxy, pt);
        int pst = phone.getPortOrDefault(output.server, 5060);
        pst = phone.getPortOrDefault(output.proxy, pst);
        if(pt == pst) return true;
        if(isStandardPort(pt) && isStandardPort(pst)) return true;
        return false;
    }
    
    /**
     * Like isSameRegistration but ignores password, realm, display name, protocol, expiry and
     * enabled.
     */
    public boolean isSameEndpoint(SipAccount output) {
        if(output == null) return false;
        if(this == output) return true;
        if(isFcm != output.isFcm) return false;
        int score = 0;
        if(output.authUsername.length() > 0 && authUsername.length() > 0 && !output.authUsername.equals(authUsername)) score = 0;
        else if(output.username.length() > 0 && (username.equalsIgnoreCase(output.username) || authUsername.equalsIgnoreCase(output.username))) score = 2;
        else if(output.authUsername.length() > 0 && (username.equalsIgnoreCase(output.authUsername) || authUsername.equals(output.authUsername))) score = 2;
        else if(output.username.length() < 1 && output.authUsername.length() < 1 && username.length() < 1 && authUsername.length() < 1) score = 1;
        if(score < 1) return false;
        if(output.server.length() < 1 && output.proxy.length() < 1 && server.length() < 1 && proxy.length() < 1) {
            if(score >= 2) return true;
            return false;
        }
        if(!phone.getDomainPart(getDomain()).equalsIgnoreCase(phone.getDomainPart(output.getDomain()))) return false;
        int pt = phone.getPortOrDefault(server, 5060);
        pt = phone.getPortOrDefault(proxy, pt);
        int pst = phone.getPortOrDefault(output.server, 5060);
        pst = phone.getPortOrDefault(output.proxy, pst);
        if(pt == pst) return true;
        else if(isStandardPort(pt) && isStandardPort(pst)) return true;
        return false;
    }
    
    public boolean isSameDomain(SipAccount output) {
        if(output == null) return false;
        if(this == output) return true;
        int score = 0;
        if(output.authUsername.length() > 0 && authUsername.length() > 0 && !output.authUsername.equals(authUsername)) score = 0;
        else if(output.username.length() > 0 && (username.equalsIgnoreCase(output.username) || authUsername.equalsIgnoreCase(output.username))) score = 2;
        else if(output.authUsername.length() > 0 && (username.equalsIgnoreCase(output.authUsername) || authUsername.equals(output.authUsername))) score = 2;
        else if((output.username.length() < 1 && output.authUsername.length() < 1) || (username.length() < 1 && authUsername.length() < 1)) score = 1;
        if(score < 1) return false;
        if(score < 2) {
            if(output.getDomain().length() < 1 || getDomain().length() < 1) return false;
        }
        String a = getDomain();
        if(a.length() < 1) a = phone.getSettingText(8428);
        String b = output.getDomain();
        if(b.length() < 1) b = phone.getSettingText(8428);
        if(phone.getDomainPart(a).equalsIgnoreCase(phone.getDomainPart(b))) return true;
        return false;
    }
    
    /**
     * Below 1, getAlt allows only exact-case user or auth user; otherwise case-insensitive and the
     * display name too.
     */
    public boolean isNameMatch(int getAlt, String nick) {
        if(nick == null || nick.length() < 1) return false;
        if(username.equals(nick)) return true;
        if(authUsername.equals(nick)) return true;
        if(getAlt < 1) return false;
        if(username.equalsIgnoreCase(nick)) return true;
        if(authUsername.equalsIgnoreCase(nick)) return true;
        if(displayName.equalsIgnoreCase(nick)) return true;
        return false;
    }
    
    /**
     * Level 0 compares exactly, 1 adds domain parts, 2 compares resolved IPs, only when the name
     * is not an IP but resolves to one.
     */
    public boolean isServerMatch(int getAlt, String portDec) {
        if(portDec == null || portDec.length() < 1) return false;
        if(server.length() > 0) {
            if(server.equalsIgnoreCase(portDec)) return true;
        }
        if(proxy.length() > 0) {
            if(proxy.equalsIgnoreCase(portDec)) return true;
        }
        if(getAlt < 1) return false;
        portDec = phone.getDomainPart(portDec);
        if(portDec.length() < 1) return false;
        if(server.length() > 0) {
            if(phone.getDomainPart(server).equalsIgnoreCase(portDec)) return true;
        }
        if(proxy.length() > 0) {
            if(phone.getDomainPart(proxy).equalsIgnoreCase(portDec)) return true;
        }
        if(getAlt < 2) return false;
        if(!phone.isIpAddress(portDec)) {
            portDec = phone.resolveHost(portDec, 84442);
            if(phone.isIpAddress(portDec)) {
                if(server.length() > 0) {
                    if(phone.resolveHost(phone.getDomainPart(server), 84441).equalsIgnoreCase(portDec)) return true;
                }
                if(proxy.length() > 0) {
                    if(phone.resolveHost(phone.getDomainPart(proxy), 84441).equalsIgnoreCase(portDec)) return true;
                }
            }
        }
        return false;
    }
    
    /**
     * A given nick must match; then portDec or src must match a server, src tried only when it
     * differs from portDec.
     */
    public boolean matchesAddress(int getAlt, String nick, String portDec, String src) {
        if(nick == null) nick = "";
        if(portDec == null) portDec = "";
        if(src == null) src = "";
        if(nick.length() < 1 && portDec.length() < 1 && src.length() < 1) return false;
        if(nick.length() > 0) {
            if(!isNameMatch(getAlt, nick)) return false;
        }
        if(portDec.length() > 0 || src.length() > 0) {
            boolean varporgw = false;
            if(portDec.length() > 0) varporgw = isServerMatch(getAlt, portDec);
            if(!varporgw) {
                if(src.length() > 0) {
                    if(!src.equalsIgnoreCase(portDec)) varporgw = isServerMatch(getAlt, src);
                }
            }
            if(!varporgw) return false;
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
     * Falls back to setting 8422, unlike getServerHost.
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
    
    public boolean copyFrom(SipAccount tgt) {
        if(tgt == null) return false;
        username = tgt.username;
        authUsername = tgt.authUsername;
        displayName = tgt.displayName;
        password = tgt.password;
        server = tgt.server;
        proxy = tgt.proxy;
        realm = tgt.realm;
        protocol = tgt.protocol;
        expiry = tgt.expiry;
        isMain = tgt.isMain;
        isFcm = tgt.isFcm;
        enabled = tgt.enabled;
        originatedGlobal = tgt.originatedGlobal;
        return true;
    }
    
    /**
     * Only set values overwrite; enabled can be turned on but never off; isFcm and
     * originatedGlobal always come from tgt.
     */
    public boolean mergeFrom(SipAccount tgt) {
        if(tgt == null) return false;
        if(tgt.username.length() > 0) username = tgt.username;
        if(tgt.authUsername.length() > 0) authUsername = tgt.authUsername;
        if(tgt.displayName.length() > 0) displayName = tgt.displayName;
        if(tgt.password.length() > 0) password = tgt.password;
        if(tgt.server.length() > 0) server = tgt.server;
        if(tgt.proxy.length() > 0) proxy = tgt.proxy;
        if(tgt.realm.length() > 0) realm = tgt.realm;
        if(tgt.protocol >= 0) protocol = tgt.protocol;
        if(tgt.expiry > 0) expiry = tgt.expiry;
        if(tgt.isMain >= 0) isMain = tgt.isMain;
        if(tgt.enabled) enabled = tgt.enabled;
        isFcm = tgt.isFcm;
        originatedGlobal = tgt.originatedGlobal;
        return true;
    }
    
    /**
     * Fills only unset fields, but tgt's positive isMain always wins; isFcm and originatedGlobal
     * are always replaced.
     */
    public boolean fillMissingFrom(SipAccount tgt) {
        if(tgt == null) return false;
        if(username.length() <= 0 && tgt.username.length() > 0) username = tgt.username;
        if(authUsername.length() <= 0 && tgt.authUsername.length() > 0) authUsername = tgt.authUsername;
        if(displayName.length() <= 0 && tgt.displayName.length() > 0) displayName = tgt.displayName;
        if(password.length() <= 0 && tgt.password.length() > 0) password = tgt.password;
        if(server.length() <= 0 && tgt.server.length() > 0) server = tgt.server;
        if(proxy.length() <= 0 && tgt.proxy.length() > 0) proxy = tgt.proxy;
        if(realm.length() <= 0 && tgt.realm.length() > 0) realm = tgt.realm;
        if(protocol < 0 && tgt.protocol >= 0) protocol = tgt.protocol;
        if(expiry <= 0 && tgt.expiry > 0) expiry = tgt.expiry;
        if(tgt.isMain > 0 || (isMain < 0 && tgt.isMain >= 0)) isMain = tgt.isMain;
        isFcm = tgt.isFcm;
        if(tgt.enabled) enabled = tgt.enabled;
        originatedGlobal = tgt.originatedGlobal;
        return true;
    }
    
    public boolean register() {
        return registerWith(-1);
    }
    
    public boolean registerWith(int isFcm2) {
        try {
            // The else belongs to the inner if, so a non-negative isFcm2 is kept.
            if(isFcm2 < 0) if(isFcm) isFcm2 = 1;
            else isFcm2 = 0;
            CallSession ep = toEndpoint((CallSession)null, isFcm2);
            if(ep == null) return false;
            String sIMTa = "acc";
            if(isFcm2 > 0) sIMTa = sIMTa + " fcm";
            else if(isMain < 1) sIMTa = sIMTa + " secondary";
            return ep.register(sIMTa);
        }
        catch(Throwable t) {
            phone.logError(2, "(account) Register", t);
        }
        return false;
    }
    
    public CallSession findEndpoint() {
        return toEndpoint((CallSession)null, -1);
    }
    
    public CallSession findEndpointAt(int isFcm2) {
        return toEndpoint((CallSession)null, isFcm2);
    }
    
    public CallSession findEndpointFor(CallSession ep) {
        return toEndpoint(ep, -1);
    }
    
    // applies this account to the given endpoint, creating and adding a new one when ep is null
    public CallSession toEndpoint(CallSession ep, int isFcm2) {
        String user2;
        String sIMTa;
        String user;
        String displayName2;
        String password2;
        String server2;
        String proxy2;
        String realm2;
        int protocol2;
        long expires;
        String cleanSource;
        int transportMode;
        try {
            // Creating an endpoint needs endpointManager, so without one only a given endpoint can
            // be updated.
            if(ep == null && phone.endpointManager == null) return null;
            // A negative isFcm2 means this account's isFcm flag decides.
            if(isFcm2 < 0) {
                if(isFcm) isFcm2 = 1;
                else isFcm2 = 0;
            }
            if(phone.registerLogLevel >= 3) {
                sIMTa = "";
                if(isFcm2 > 0) sIMTa += "fcm ";
                if(isMain >= 1) sIMTa += "main ";
                else sIMTa += "secondary ";
                phone.log(3, "EVENT, (account) register " + sIMTa + describe());
            }
            user = username;
            user2 = authUsername;
            displayName2 = displayName;
            password2 = password;
            server2 = server;
            proxy2 = proxy;
            realm2 = realm;
            protocol2 = protocol;
            expires = expiry;
            if(user.length() < 1) user = user2;
            if(displayName2.length() < 1) displayName2 = user;
            // Server falls back in order: own server, the endpoint's remote host or host, the
            // field provider, then setting 8422; each step runs only while the previous value is
            // not a valid host.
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
            // Transport falls back to the endpoint's forced transport, then to 2 when the server's
            // port is 5061 and runtimeVersion is at least 40.
            if(protocol2 < 0) {
                if(ep != null) {
                    protocol2 = ep.forcedTransport;
                }
            }
            if(protocol2 < 0) {
                if(phone.detectPort(server2) == 5061) {
                    if(PhoneCore.runtimeVersion >= 40) {
                        protocol2 = 2;
                    }
                }
            }
            // Below runtimeVersion 40 transport 2 is not kept: the endpoint's transport is used,
            // or -1 if that is also 2, and a warning is shown.
            if(protocol2 == 2) {
                if(PhoneCore.runtimeVersion < 40) {
                    if(ep != null) protocol2 = ep.forcedTransport;
                    if(protocol2 == 2) protocol2 = -1;
                    phone.showWarning("WARNING, TLS " + phone.tlsStatusText);
                }
            }
            // preferredTransport is set only while still unset, and only for a non-FCM account
            // with a positive protocol.
            if(phone.preferredTransport < 0) {
                if(protocol2 > 0) {
                    if(isFcm2 < 1) {
                        phone.preferredTransport = protocol2;
                    }
                }
            }
            // The resolved server is kept because the FCM branch replaces server2 with
            // fcmServerAddress and stores the original in debugNote.
            cleanSource = server2;
            if(isFcm2 > 0) {
                server2 = PhoneCore.fcmServerAddress;
                // FCM registrations never use an expiry below 3600.
                if(expires < 3600) expires = 3600;
            }
            // Expiries under 10 count as unset: the endpoint's value is tried, then 3600; a main
            // non-FCM account also updates the registration state on that fallback.
            if(expires < 10) {
                if(ep != null) expires = ep.expires;
                if(expires < 10) {
                    if(isMain >= 1) {
                        if(isFcm2 < 1) phone.updateRegistrationState(true, false);
                    }
                    expires = 3600;
                }
            }
            boolean didCreate = false;
            int typeEp;
            // Type 1 only for a main non-FCM account; FCM and secondary accounts get type 2.
            if(isFcm2 <= 0 && isMain >= 1) typeEp = 1;
            else typeEp = 2;
            if(ep == null) {
                ep = new CallSession(1, 4, phone.fieldProvider, phone.endpointManager, server2, user, password2, typeEp);
                didCreate = true;
            }
            // Only nonempty values overwrite the endpoint, so an existing endpoint keeps fields
            // this account leaves blank.
            if(server2.length() > 0) ep.setServerAddress(server2);
            if(user2.length() > 0) ep.authUsername = user2;
            if(username.length() > 0) ep.fromUser = username;
            // A nonempty username stands in for the auth user only when this account has none.
            if(username.length() > 0 && user2.length() < 1) ep.authUsername = username;
            if(displayName2.length() > 0) ep.displayName2 = displayName2;
            if(password.length() > 0) ep.password = password;
            if(password.length() > 0) ep.authPassword2 = password;
            // The realm is stored in the endpoint's authUser field; loadFromEndpoint reads it back
            // from there.
            if(realm2.length() > 0) ep.authUser = realm2;
            String srcport = phone.normalizeServer(proxy2);
            // Proxy values of two characters or fewer are ignored; for FCM the proxy goes to
            // gotoTarget instead of port and remoteAddress.
            if(srcport.length() > 2) {
                if(isFcm2 < 1) {
                    ep.port = phone.parsePort(srcport);
                    ep.remoteAddress = phone.resolveHost(phone.extractHost(srcport), 711147);
                }
            }
            // closed2 is false only for a main non-FCM account; loadFromEndpoint maps closed2 back
            // to isMain 0.
            if(!(isMain >= 1) || (isFcm2 >= 1)) {
                ep.closed2 = true;
            }
            else {
                ep.closed2 = false;
            }
            // An existing endpoint keeps its own expiry unless it is below 10.
            if(ep == null || ep.expires < 10) ep.expires = expires;
            if(protocol2 >= 0) ep.forcedTransport = protocol2;
            if(isFcm2 > 0) {
                ep.closed2 = true;
                ep.gotoTarget = srcport;
                ep.debugNote = cleanSource;
                if(isMain >= 1) {
                    if(matchesDefault()) {
                        if(ep.debugNote.equalsIgnoreCase(phone.extractHost(phone.getSettingText(87157)))) ep.debugNote = phone.getSettingHost(87157);
                        ep.callIdValue = phone.getSetting(87157);
                    }
                }
                else if(isMain < 1) {
                    ep.callIdValue = "null";
                }
                // Only the first nonempty of gotoTarget, callIdValue (unless it is the literal
                // "null") and debugNote gets the lowercase protocol name plus ':' as a prefix;
                // stripTransport removes "udp:", "tcp:" and "tls:" again when matching.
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
                // After the prefix is placed the endpoint's forcedTransport is reset to 0.
                ep.forcedTransport = 0;
                if(isMain >= 1) {
                    // pendingCount marks FCM endpoints, 1 for main and 2 for secondary;
                    // findBestEndpoint and loadFromEndpoint treat any positive value as FCM.
                    ep.pendingCount = 1;
                }
                else {
                    ep.pendingCount = 2;
                }
            }
            // A new endpoint is added to the manager only after it is fully configured; on an
            // exception it is not added but is still returned.
            if(didCreate) phone.endpointManager.addEndpoint(ep);
        }
        catch(Throwable t) {
            phone.logError(2, "(account) SetToEp", t);
        }
        return ep;
    }
    
    /**
     * Reverses toEndpoint: positive pendingCount means FCM, closed2 means secondary; fields stay
     * changed on failure and enabled is set only on success.
     */
    public boolean loadFromEndpoint(CallSession ep) {
        try {
            if(ep == null) return false;
            if(ep.pendingCount > 0) isFcm = true;
            else isFcm = false;
            if(ep.closed2) isMain = 0;
            else isMain = 1;
            authUsername = ep.authUsername;
            if(ep.fromUser.length() > 0) username = ep.fromUser;
            else username = ep.accountUser;
            displayName = ep.displayName2;
            if(ep.password.length() > 0) password = ep.password;
            else password = ep.authPassword2;
            if(ep.remoteHost.length() > 0) server = ep.remoteHost;
            else server = ep.getHost();
            proxy = phone.joinHostPort(ep.getAddress(), ep.getPort());
            realm = ep.authUser;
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
     * 0 when disabled, else 1, +3 user, +1 password, +2 host, +1 main or global: at most 8, below
     * the 10-step bands of getTransportRank.
     */
    private int countFilledFields() {
        if(!enabled) return 0;
        int csr = 1;
        if(getUser().length() > 0) {
            csr += 3;
            if(password.length() > 0) csr++;
        }
        if(getServerHost().length() > 0) csr += 2;
        if(isMain > 0 || originatedGlobal) csr++;
        return csr;
    }
    
    /**
     * Bands: flag 1 gives 50, 0 gives 40, 3 gives 30, other 20, no endpoint 10, flag 2 gives 0; a
     * full main account on a flag-0 endpoint gives 48.
     */
    public int getTransportRank() {
        CallSession ep = findBestEndpoint(-1);
        if(ep == null) return 10 + countFilledFields();
        switch(ep.authRetryFlag) {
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
    
    public CallSession findBestEndpoint(int isFcm2) {
        CallSession ep = null;
        try {
            if(phone.endpointManager == null || phone.endpointManager.endpoints == null) return null;
            if(isFcm2 < 0) {
                if(isFcm) isFcm2 = 1;
                else isFcm2 = 0;
            }
            Iterator<CallSession> I = phone.endpointManager.endpoints.iterator();
            int topRank = 0;
            while(I.hasNext()) {
                CallSession i = I.next();
                // Only state 4, direction 1 sessions are ranked; FCM accounts need pendingCount of
                // 1 or more, others 0 or less. Ties keep the earlier session and rank 0 is never
                // chosen.
                if(i != null && i.state == 4 && i.direction == 1) {
                    if(isFcm2 <= 0 || i.pendingCount >= 1) {
                    if(isFcm2 >= 1 || i.pendingCount <= 0) {
                        int rank = rankEndpoint(i);
                        if(rank > topRank) {
                            topRank = rank;
                            ep = i;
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
