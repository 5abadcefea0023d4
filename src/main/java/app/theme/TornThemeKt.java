/*
 * Builds a dark and a light palette once at class initialization. TornTheme then picks one, copies
 * its a and f fields into a TornColors, pairs that with a TypographyPair of one font, and passes
 * both provided values with the content to r_2.b. The darkTheme argument is replaced by the system
 * night-mode setting unless bit 0 of changed is set and composerImpl.y() is false. After either
 * branch, an A_2 holding the same arguments is stored on the scope from composerImpl.r() when that
 * scope is non-null.
 */
package app.theme;

import D0.u_2;

import N.A_2;

import W2.m_2;

import X0.N_2;

import android.content.res.Configuration;

import app.ui.compose.p_2;
import app.ui.compose.q_2;

import f0.e_2;

import app.state.H_2;
import app.state.L_2;
import app.state.Z0;
import app.state.l_2;
import app.state.r_2;
import app.state.t0_2;
import app.state.u0_2;

import h1.M_2;

public abstract class TornThemeKt {
    public static final p_2 DarkPalette;
    public static final p_2 LightPalette;
    public static final g0.u_2 LocalTornColors;
    public static final Z0 LocalTypographyPair;

    static {
        TornColors.Companion.getClass();
        long primary = TornColors.Gray46;
        long secondary = u_2.c;
        Z0 colorSchemeLocal = q_2.a;
        long tokenJ = e_2.j;
        long tokenZ = e_2.z;
        long tokenK = e_2.k;
        long tokenE = e_2.e;
        long tokenN = e_2.n;
        long tokenCapD = e_2.D;
        long tokenO = e_2.o;
        long tokenCapP = e_2.P;
        long tokenT = e_2.t;
        long tokenCapQ = e_2.Q;
        long tokenU = e_2.u;
        long tokenA = e_2.a;
        long tokenG = e_2.g;
        long tokenCapG = e_2.G;
        long tokenR = e_2.r;
        long tokenCapO = e_2.O;
        long tokenS = e_2.s;
        long tokenF = e_2.f;
        long tokenD = e_2.d;
        long tokenB = e_2.b;
        long tokenH = e_2.h;
        long tokenC = e_2.c;
        long tokenI = e_2.i;
        long tokenX = e_2.x;
        long tokenY = e_2.y;
        long tokenCapC = e_2.C;
        long tokenCapH = e_2.H;
        long tokenCapI = e_2.I;
        long tokenCapJ = e_2.J;
        long tokenCapK = e_2.K;
        long tokenCapL = e_2.L;
        long tokenCapM = e_2.M;
        long tokenCapN = e_2.N;
        long tokenCapA = e_2.A;
        long tokenCapB = e_2.B;
        long tokenL = e_2.l;
        long tokenM = e_2.m;
        long tokenCapE = e_2.E;
        long tokenCapF = e_2.F;
        long tokenP = e_2.p;
        long tokenQ = e_2.q;
        long tokenCapR = e_2.R;
        long tokenCapS = e_2.S;
        long tokenV = e_2.v;
        long tokenW = e_2.w;
        // Argument position matters: Gray46 is both the 1st and the 20th argument and u_2.c is the
        // 6th, and tokenCapN is passed between tokenCapH and tokenCapI rather than in declaration
        // order.
        DarkPalette = new p_2(primary, tokenJ, tokenZ, tokenK, tokenE, secondary, tokenN, tokenCapD, tokenO, tokenCapP, tokenT, tokenCapQ, tokenU, tokenA, tokenG, tokenCapG, tokenR, tokenCapO, tokenS, primary, tokenF, tokenD, tokenB, tokenH, tokenC, tokenI, tokenX, tokenY, tokenCapC, tokenCapH, tokenCapN, tokenCapI, tokenCapJ, tokenCapK, tokenCapL, tokenCapM, tokenCapA, tokenCapB, tokenL, tokenM, tokenCapE, tokenCapF, tokenP, tokenQ, tokenCapR, tokenCapS, tokenV, tokenW);
        // Built from the same primary and secondary as the dark palette, with the extra argument
        // -34.
        LightPalette = q_2.c(primary, secondary, -34);
        L_2 colorsDefault = new L_2(2);
        LocalTornColors = new g0.u_2(colorsDefault);
        L_2 typographyDefault = new L_2(3);
        LocalTypographyPair = new Z0(typographyDefault);
    }

    public static final void TornTheme(boolean darkTheme, final q0.d_2 content, l_2 composer, final int changed) {
        p_2 palette;
        H_2 composerImpl = (H_2) composer;
        composerImpl.a0(-780256803);
        // The mask 19 keeps bits 0, 1 and 4, with bit 1 forced on, so the result is 18 only when
        // bit 4 is set and bit 0 is clear: changed = 16 gives 18, and changed = 17 gives 19.
        int skipBits = (changed | 2) & 19;
        if (skipBits == 18 && composerImpl.A()) {
            composerImpl.R();
        } else {
            composerImpl.T();
            if ((changed & 1) != 0 && !composerImpl.y()) {
                composerImpl.R();
            } else if ((((Configuration) composerImpl.j(N_2.a)).uiMode & 48) == 32) {
                darkTheme = true;
            } else {
                darkTheme = false;
            }
            composerImpl.q();
            if (darkTheme) {
                palette = DarkPalette;
            } else {
                palette = LightPalette;
            }
            // Only fields a and f of the chosen palette reach TornColors, as primary and
            // secondary.
            TornColors colors = new TornColors(palette.a, palette.f);
            M_2 font = M_2.d;
            TypographyPair typographyPair = new TypographyPair(font, font);
            r_2.b(new t0_2[]{LocalTornColors.a(colors), LocalTypographyPair.a(typographyPair)}, q0.e_2.e(447786653, new m_2(8, palette, content), composerImpl), composerImpl, 56);
        }
        u0_2 scope = composerImpl.r();
        if (scope != null) {
            scope.d = new A_2(darkTheme, content, changed, 4);
        }
    }

}
