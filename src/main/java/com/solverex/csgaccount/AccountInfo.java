package com.solverex.csgaccount;

/**
 * Mutable account record; string fields start empty except password, which starts null, as does
 * data.
 */
public class AccountInfo {
    String name = "";
    String userId = "";
    String token = "";
    String email = "";
    boolean active = false;
    byte [] data = null;
    /**
     * May be null until setPassword is called, so callers of getPassword must handle null.
     */
    String  password = null;
    String hwid = "";
    /**
     * Has a setter but no getter here, like email.
     */
    int state = 0;
    int port  = 0;
    boolean enabled = false;

    public String getName() {
        return name;
    }

    public int getPort() {
        return port;
    }

    public String getUserId() {
        return userId;
    }

    public String getPassword() {
        return password;
    }

    public String getToken() {
        return token;
    }

    public byte [] getData() {
        return data;
    }

    public String getHwid() {
        return hwid;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setName(String value) {
        name = value;
    }

    public void setUserId(String value) {
        userId = value;
    }

    public void setPassword(String value) {
        password = value;
    }

    public void setToken(String value) {
        token = value;
    }

    public void setEmail(String value) {
        email = value;
    }

    public void setPort(int value) {
        port = value;
    }

    public void setData(byte [] value) {
        data = value;
    }

    public void setState(int value) {
        state = value;
    }

    public void setHwid(String value) {
        hwid = value;
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }
}
