/*
 * Follows one pointer from its first down event to decide whether it drags past the touch slop
 * before the long-press timeout. Only in that case does it act on the GestureFocusNode. When the
 * node is not focused yet, it first searches the node and then its subtree for a FocusTarget and
 * requests focus on the first one found. Next it fires onSlopExceeded. Then it keeps consuming
 * that pointer's events until the pointer is released or its events are gone. Any other outcome,
 * such as a wrong pointer type, a timeout, an event of type 2 or the pointer lifting early,
 * returns without touching the node.
 */
package focus

import diagnostics.failCheck
import gesture.awaitFirstDown
import nodes.CompositeNode
import nodes.popNode
import nodes.pushChildren
import pointer.FocusCandidate
import pointer.FocusState
import pointer.ViewState
import target.FocusTarget
import ui.UiNode
import util.requestFocus
import vectors.NodeVector

/**
 * Pointer input handler of [node]: once a pointer of type 3 or 4 moves past the touch slop,
 * focuses the node, runs its callback and consumes the pointer's further events.
 */
class FocusSearchContinuation(
    private val node: GestureFocusNode,
) {
    suspend fun run(scope: ViewState) {
        // The down event fixes the pointer id and start time and position used by every later
        // check.
        val candidate = scope.awaitFirstDown(true, FocusState.Initial)
        // Only pointer types 3 and 4 are handled
        if (candidate.type != 3 && candidate.type != 4) {
            return
        }
        val position = candidate.position
        val layoutBounds = scope.inputNode.boundsSize
        // The width and height bounds are exclusive: with width 100, x = 100 counts as outside.
        val isWithinBounds = position.x >= 0f && position.x < layoutBounds.width &&
            position.y >= 0f && position.y < layoutBounds.height

        // The Main pass is used only for an unfocused node touched outside its bounds; all other
        // cases wait in the Initial pass.
        val targetState = if (!node.isFocused && !isWithinBounds) {
            FocusState.Main
        } else {
            FocusState.Initial
        }
        var candidateResult = scope.awaitPointerEvent(targetState)
        var targetCandidate: FocusCandidate?
        while (true) {
            // Only an unconsumed, still pressed change with the same pointer id keeps the drag
            // alive.
            targetCandidate = candidateResult.changes.firstOrNull {
                !it.isConsumed && it.id == candidate.id && it.pressed
            }
            // Give up after the timeout or on an event of type 2
            if (targetCandidate == null ||
                targetCandidate.uptimeMillis - candidate.uptimeMillis >= scope.viewConfiguration.longPressTimeoutMillis ||
                candidateResult.type == 2
            ) {
                // Clearing the candidate here makes the check after the loop return, so only a
                // slop break reaches the focus step.
                targetCandidate = null
                break
            }
            // The slop check is strict: a move exactly equal to touchSlop keeps waiting. The
            // timeout check uses >=, so with a 500 ms timeout a move 500 ms after the down gives
            // up.
            if ((targetCandidate.position - candidate.position).distance() > scope.viewConfiguration.touchSlop) {
                break
            }
            candidateResult = scope.awaitPointerEvent(targetState)
        }
        if (targetCandidate == null) {
            return
        }
        if (!node.isFocused) {
            // Request focus on the first focus target found in the node itself or below it;
            // 0x400 is the kind bit of the nodes searched for
            var current: UiNode? = node.node
            var pending: NodeVector<UiNode>? = null
            while (true) {
                // A null current means the node-level search ran out of candidates.
                if (current == null) {
                    if (!node.node.isAttached) {
                        failCheck("visitChildren called on an unattached node")
                    }
                    // Work stack for a depth-first walk; children are pushed and the last one is
                    // popped first.
                    val branches = NodeVector(arrayOfNulls<UiNode>(16))
                    val self = node.node
                    val firstChild = self.child
                    if (firstChild == null) {
                        pushChildren(branches, self)
                    } else {
                        branches.add(firstChild)
                    }
                    branchLoop@ while (true) {
                        var last = branches.size
                        if (last == 0) {
                            break
                        }
                        last--
                        var branch: UiNode? = branches.removeAt(last)
                        // A branch whose aggregated child kinds lack bit 0x400 is not walked along
                        // its own chain; its children are pushed instead.
                        if ((branch!!.aggregateChildKindSet and 0x400) == 0) {
                            pushChildren(branches, branch)
                            continue
                        }
                        // Follows the child links of the popped branch down to the first node
                        // carrying bit 0x400.
                        chainLoop@ while (true) {
                            if (branch == null) {
                                continue@branchLoop
                            }
                            if ((branch.kindSet and 0x400) != 0) {
                                var delegates: NodeVector<UiNode>? = null
                                while (branch != null) {
                                    if (branch is FocusTarget) {
                                        branch.requestFocus()
                                        break@chainLoop
                                    }
                                    // A composite node with exactly one matching delegate is
                                    // replaced by that delegate and rechecked. With two or more,
                                    // the node and all matching delegates go on the delegates
                                    // stack to be tried in turn.
                                    if ((branch.kindSet and 0x400) != 0 && branch is CompositeNode) {
                                        var delegate = branch.delegate
                                        var count = 0
                                        while (delegate != null) {
                                            if ((delegate.kindSet and 0x400) != 0) {
                                                if (++count == 1) {
                                                    branch = delegate
                                                } else {
                                                    if (delegates == null) {
                                                        delegates = NodeVector(arrayOfNulls<UiNode>(16))
                                                    }
                                                    if (branch != null) {
                                                        delegates.add(branch)
                                                        branch = null
                                                    }
                                                    delegates.add(delegate)
                                                }
                                            }
                                            delegate = delegate.child
                                        }
                                        if (count == 1) {
                                            continue
                                        }
                                    }
                                    // The loop ends when popNode returns null, meaning no
                                    // candidate in this chain was a FocusTarget.
                                    branch = popNode(delegates)
                                }
                                continue@branchLoop
                            }
                            branch = branch.child
                        }
                        // Reached only after requestFocus, so the first FocusTarget found ends the
                        // whole search.
                        break
                    }
                    break
                }
                if (current is FocusTarget) {
                    current.requestFocus()
                    break
                }
                // Same delegate handling as in the subtree walk, with pending as the stack.
                if ((current.kindSet and 0x400) != 0 && current is CompositeNode) {
                    var delegate = current.delegate
                    var count = 0
                    while (delegate != null) {
                        if ((delegate.kindSet and 0x400) != 0) {
                            if (++count == 1) {
                                current = delegate
                            } else {
                                if (pending == null) {
                                    pending = NodeVector(arrayOfNulls<UiNode>(16))
                                }
                                if (current != null) {
                                    pending.add(current)
                                    current = null
                                }
                                pending.add(delegate)
                            }
                        }
                        delegate = delegate.child
                    }
                    if (count == 1) {
                        continue
                    }
                }
                current = popNode(pending)
            }
        }
        // Focus, if it was needed, is requested before the callback runs, and the moving change is
        // consumed after it.
        node.onSlopExceeded.invoke()
        targetCandidate.consume()
        // From here on, each later change of the same pointer is consumed so no other handler
        // reacts to it; the loop returns once none is left pressed and unconsumed.
        var stateResult = scope.awaitPointerEvent(FocusState.Initial)
        while (true) {
            val nextCandidate = stateResult.changes.firstOrNull {
                !it.isConsumed && it.id == candidate.id && it.pressed
            } ?: return
            nextCandidate.consume()
            stateResult = scope.awaitPointerEvent(FocusState.Initial)
        }
    }
}
