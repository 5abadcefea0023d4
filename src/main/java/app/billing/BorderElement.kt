/*
 * Describes a one-pixel-wide border by its colour and brush, and makes or refreshes a BorderNode
 * from them. Equality and hashing both use colour, width and brush, so two elements with the same
 * values count as the same. createNode fills a new node. updateNode copies the colour every time,
 * swaps the brush only when it differs, and always asks for a redraw.
 */
package app.billing

import graphics.ColorValue
import graphics.FillStyle
import hashing.LongHash
import modifier.ElementNode
import nodes.NodeElement
import nodes.NodeUpdates
import units.Hashing

internal class BorderElement(val color: Long, val brush: FillStyle) : NodeElement()
{
    val width = 1.0f

    override fun equals(other: kotlin.Any?): Boolean
    {
        val border: BorderElement? = other as? BorderElement
        // Colours are compared through ColorValue.sameColor, not with ==, and brushes are compared
        // with equals.
        return border != null &&
               ColorValue.sameColor(color, border.color) && width == border.width &&
               brush.equals(border.brush)
    }

    override fun hashCode(): Int
    {
        val key = ColorValue.KEY
        // Colour and width are mixed together, and the brush hash is added on top, so any value
        // that affects equals also affects the hash.
        return brush.hashCode() +
               Hashing.mix(LongHash.of(color) * 961, width, 31)
    }

    override fun createNode(): ElementNode
    {
        val node = BorderNode()
        node.color = color
        node.brush = brush
        node.size = 9205357640488583168L
        return node
    }

    override fun updateNode(target: ElementNode)
    {
        val node: BorderNode = target as BorderNode
        node.color = color
        val currentBrush = node.brush
        // Uses equals through !=, so a brush that is a different object but equal in value keeps
        // the old one and does not invalidate the content.
        if (currentBrush != brush)
        {
            node.brush = brush
            NodeUpdates.invalidateContent(node)
        }
        // The draw is invalidated on every update, even when only the colour changed.
        NodeUpdates.invalidateDraw(node)
    }
}
