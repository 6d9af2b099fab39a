// Stand-in for the platform class android.net.sip.SipProfile, which android-all 15 lacks; no network.
package android.net.sip;

import java.text.ParseException;

public class SipProfile {
    private String userName;
    private String domain;
    private int port = 5060;

    private SipProfile() {
    }

    /** Like the platform: "sip:user@domain", with ":port" only when the port is not 5060. */
    public String getUriString() {
        return "sip:" + userName + "@" + domain + (port != 5060 ? ":" + port : "");
    }

    /** No builder method sets a display name, so this is always null (callers fall back to the user name). */
    public String getDisplayName() {
        return null;
    }

    public String getUserName() {
        return userName;
    }

    public static class Builder {
        private final SipProfile profile = new SipProfile();

        public Builder(String username, String serverDomain) throws ParseException {
            if (username == null || serverDomain == null) {
                throw new NullPointerException("username and serverDomain cannot be null");
            }
            // Only an empty domain fails here; the platform parses the whole URI.
            if (serverDomain.isEmpty()) {
                throw new ParseException("empty server domain", 0);
            }
            profile.userName = username;
            profile.domain = serverDomain;
        }

        /** Kept by the platform for registering; the stand-in registers without it. */
        public Builder setPassword(String password) {
            return this;
        }

        public Builder setPort(int port) {
            profile.port = port;
            return this;
        }

        public SipProfile build() {
            return profile;
        }
    }
}
