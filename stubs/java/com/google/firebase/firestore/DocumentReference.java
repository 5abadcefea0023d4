/* Stand-in for the unserved Cloud Firestore SDK, in-memory, for this build (see FirebaseFirestore). */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    /** Every source reads the same in-memory store. */
    public Task<DocumentSnapshot> get(Source source) {
        return Tasks.forResult(firestore.read(this));
    }

    /** Replaces the whole document; as in the SDK, data must be a map or a POJO. */
    @SuppressWarnings("unchecked")
    public Task<Void> set(Object data) {
        Object plain = FirebaseFirestore.toPlain(data);
        if (!(plain instanceof Map)) {
            throw new IllegalArgumentException(
                    "Invalid data. Data must be a Map<String, Object> or a suitable POJO object");
        }
        firestore.write(this, (Map<String, Object>) plain, true);
        return Tasks.forResult(null);
    }

    /** Changes only the given fields; fails with NOT_FOUND when the document does not exist. */
    @SuppressWarnings("unchecked")
    public Task<Void> update(Map<String, Object> data) {
        if (!firestore.write(this, (Map<String, Object>) FirebaseFirestore.toPlain(data), false)) {
            return Tasks.forException(new FirebaseFirestoreException(
                    "NOT_FOUND: No document to update: " + path, FirebaseFirestoreException.Code.NOT_FOUND));
        }
        return Tasks.forResult(null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.listen(this, listener);
    }
}
