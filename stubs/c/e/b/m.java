// Stand-in for the LINE SDK's login scope (Scope; not available here): c is the profile scope.
package c.e.b;

public class m {
    public static final m c = new m("profile");

    private final String code;

    private m(String code) {
        this.code = code;
    }

    // The scope's code, as the login screen is asked for it.
    @Override
    public String toString() {
        return code;
    }
}
