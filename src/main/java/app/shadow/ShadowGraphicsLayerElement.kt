/*
 * Holds shadow settings for a layer node. j creates a D0.p_2 whose block is DispatchLambda kind 1,
 * which copies these values onto the layer scope. k gives an existing node a fresh block of the
 * same kind. equals and hashCode both draw on all five fields.
 */
package app.shadow

import D0.O_2
import D0.u_2

import W0.Z_2

import g9.w_2

import w0.p_2

class ShadowGraphicsLayerElement(
    @JvmField val elevation: Float,
    @JvmField val shape: O_2,
    @JvmField val clip: Boolean,
    @JvmField val ambientColor: Long,
    @JvmField val spotColor: Long,
): Z_2<p_2>() {
    override fun j(): p_2 = D0.p_2(DispatchLambda(this, 1))

    override fun k(node: p_2): Unit = (node as D0.p_2).run {
        val layerBlock = DispatchLambda(this@ShadowGraphicsLayerElement, 1)
        B = layerBlock
        // Only when a.A is true is the layer reached through W0.k.t with 2 given the new block via
        // h1; otherwise only B changes.
        if (a.A) {
            val layer = W0.k.t(this, 2).C
            layer?.h1(true, layerBlock)
        }
    }

    override fun hashCode(): Int {
        var result = elevation.hashCode()
        result = 31 * result + shape.hashCode()
        result = 31 * result + clip.hashCode()
        result = A1.c_2.q(31 * result, 31, ambientColor)
        return result + w_2.a(spotColor)
    }

    override fun toString(): String {
        val builder = StringBuilder("ShadowGraphicsLayerElement(elevation=")
        A1.c_2.C(elevation, builder, ", shape=")
        builder.append(shape)
        builder.append(", clip=")
        builder.append(clip)
        builder.append(", ambientColor=")
        A1.c_2.E(ambientColor, ", spotColor=", builder)
        return builder.append(u_2.i(spotColor)).append(')').toString()
    }

    /**
     * elevation is compared with t1.g_2.b and the colors with u_2.c instead of ==.
     */
    override fun equals(other: Any?): Boolean { return when { this === other -> true; other !is ShadowGraphicsLayerElement -> false; else -> t1.g_2.b(elevation, other.elevation) && shape == other.shape && clip == other.clip && u_2.c(ambientColor, other.ambientColor) && u_2.c(spotColor, other.spotColor) }}
}
