/*
 * Ties an indication factory to an interaction source and attaches the indication instance that
 * the factory makes to an IndicationNode. Two elements are equal only when both the source and the
 * factory are equal, and the hash is built from the same two fields. Each time a node is created
 * or updated, a new instance is made from the factory, and on update the old instance is detached
 * before the new one is attached.
 */
package app.billing

import interaction.InteractionStream
import modifier.ElementNode
import nodes.NodeElement

internal class IndicationElement(val interactionSource: InteractionStream, val indication: IndicationFactory) :
    NodeElement()
{
    override fun equals(obj: kotlin.Any?): Boolean
    {
        if (this === obj)
        {
            return true
        }
        if (obj !is IndicationElement)
        {
            return false
        }
        val indicationModifierElement = obj
        // The interaction source is checked first, so the factory comparison runs only when the
        // sources match.
        return if (interactionSource ==
            indicationModifierElement.interactionSource
        )
        {
            indication ==
                    indicationModifierElement.indication
        } else false
    }

    override fun hashCode(): Int
    {
        // Uses the same two fields as equals, which keeps equal elements hashing alike.
        return indication.hashCode() +
               interactionSource.hashCode() * 31
    }

    override fun createNode(): ElementNode
    {
        val instance = indication.create(interactionSource)
        val node = IndicationNode()
        node.indicationInstance = instance
        node.attachIndication(instance)
        return node
    }

    override fun updateNode(target: ElementNode)
    {
        val node: IndicationNode = target as IndicationNode
        // A new instance is made on every update, even when nothing changed. The previous one must
        // be detached before the node's field is overwritten, or the old instance would be lost
        // while still attached.
        val instance = indication.create(interactionSource)
        node.detachIndication(node.indicationInstance)
        node.indicationInstance = instance
        node.attachIndication(instance)
    }
}
