package com.solverex.csgaccount;

/**
 * Immutable login details; server is stored but has no getter.
 */
class Credentials {
    private String server = null;
    private String login = null;
    private String password = null;
    private String token = null;

    Credentials(String server, String login, String password, String token) {
        this.server = server;
        this.login = login;
        this.password = password;
        this.token = token;
    }


    String getLogin() {
        return this.login;
    }

    String getToken() {
        return this.token;
    }

    String getPassword() {
        return this.password;
    }
}
