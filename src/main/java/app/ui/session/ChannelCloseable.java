/*
 * Holds a Scope2 together with a channel created by w_2.C(0, 7, null) at construction; close()
 * passes C_2.a to that channel's k method.
 */
package app.ui.session;

import K3.w_2;

import g9.C_2;

import J9.e_2;

import Q.g_2;

public final class ChannelCloseable implements g_2 {
    public final e_2 channel;
    public final Scope2 scope;

    public ChannelCloseable(Scope2 scope) {
        this.scope = scope;
        this.channel = w_2.C(0, 7, null);
    }

    @Override
    public final void close() {
        channel.k(C_2.a);
    }
}
