// Stand-in for the LINE SDK's LineAuthenticationParams (not available here): the scopes asked.
package c.e.b.p;

import c.e.b.m;

import java.util.List;

public class b_2 {
    final List<m> scopes;

    b_2(List<m> scopes) {
        this.scopes = scopes;
    }

    // Builder.
    public static class c_2 {
        private List<m> scopes = List.of();

        public c_2 a(List<m> scopes) {
            this.scopes = scopes;
            return this;
        }

        public b_2 a() {
            return new b_2(scopes);
        }
    }
}
