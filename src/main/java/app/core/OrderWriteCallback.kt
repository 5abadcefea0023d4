/*
 * Writes one order into the user's document in "orders", as a field named by its order id, in two
 * passes. A callback with a non-zero key fetches the document from the server and registers a copy
 * of itself with key 0. That copy casts its result to the snapshot and writes.
 */
package app.core

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Source
import com.lanvaria.tornv2301860.data.OrderDataObject
import app.work.CallbackAdapter
import app.diagnostics.DiagnosticsCallback

class OrderWriteCallback(
    private val session: AuthSession,
    private val order: OrderDataObject,
    private val key: Int,
) : (Any?) -> Unit {
    override operator fun invoke(result: Any?) {
        if (key != 0) {
            session.firestore
                .collection("orders")
                .document(session.userId)
                .get(Source.SERVER)
                .addOnSuccessListener(
                    CallbackAdapter(
                        OrderWriteCallback(session, order, 0),
                        10,
                    ),
                )
                .addOnFailureListener(DiagnosticsCallback(23))
            return
        }
        val snapshot = result as DocumentSnapshot
        val ref = session.firestore.collection("orders").document(session.userId)
        val updateMap = mapOf(order.orderId to order)
        // update() needs an existing document, so a missing one is created with set().
        if (snapshot.exists()) {
            ref.update(updateMap)
        } else {
            ref.set(updateMap)
        }
    }
}
