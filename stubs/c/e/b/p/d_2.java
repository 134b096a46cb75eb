// Stand-in for the LINE SDK's LineLoginResult (not available here): the outcome code.
package c.e.b.p;

import c.e.b.f_2;

public class d_2 {
    private final f_2 code;

    public d_2(f_2 code) {
        this.code = code;
    }

    public f_2 a() {
        return code;
    }
}
