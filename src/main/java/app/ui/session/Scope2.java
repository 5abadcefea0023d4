/*
 * Contract offering a Q.c_2 registry, plus source and timeout lookups keyed by u_2 options.
 */
package app.ui.session;

import U0.u_2;
import C0.c_2;

public interface Scope2 {

    Q.c_2 getRegistry();

    c_2 getSource(u_2 options);

    long getTimeoutMillis(u_2 options);
}
