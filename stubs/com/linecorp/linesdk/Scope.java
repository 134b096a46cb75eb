// Stand-in for the LINE SDK's Scope (not available here): the profile scope.
package com.linecorp.linesdk;

public class Scope {
    public static final Scope PROFILE = new Scope("profile");

    private final String code;

    private Scope(String code) {
        this.code = code;
    }

    // The scope's code, as the login screen is asked for it.
    @Override
    public String toString() {
        return code;
    }
}
