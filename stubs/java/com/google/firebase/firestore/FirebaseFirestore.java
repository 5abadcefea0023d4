/*
 * Stand-in for Cloud Firestore (firebase-firestore, not served by the registry) for this build: an
 * in-memory store of collections -> documents -> field maps, with only the calls the app makes.
 * Nothing leaves the process; what is read back is what was written.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    /** Document path ("collection/id") -> fields. */
    private final Map<String, Map<String, Object>> documents = new HashMap<>();
    private final Map<String, List<EventListener<DocumentSnapshot>>> listeners = new HashMap<>();

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    synchronized DocumentSnapshot read(DocumentReference ref) {
        Map<String, Object> fields = documents.get(ref.path);
        return new DocumentSnapshot(fields == null ? null : new HashMap<>(fields));
    }

    /** Stores the fields; with replace false the document must exist and only gets the given fields. */
    synchronized boolean write(DocumentReference ref, Map<String, Object> fields, boolean replace) {
        Map<String, Object> current = documents.get(ref.path);
        if (!replace && current == null) return false;
        if (replace) {
            documents.put(ref.path, new HashMap<>(fields));
        } else {
            current.putAll(fields);
        }
        notifyListeners(ref);
        return true;
    }

    synchronized ListenerRegistration listen(DocumentReference ref, EventListener<DocumentSnapshot> listener) {
        List<EventListener<DocumentSnapshot>> list = listeners.get(ref.path);
        if (list == null) listeners.put(ref.path, list = new ArrayList<>());
        list.add(listener);
        // As in the SDK, a new listener first hears the document's current state.
        deliver(listener, read(ref));
        final List<EventListener<DocumentSnapshot>> registered = list;
        return () -> {
            synchronized (FirebaseFirestore.this) { registered.remove(listener); }
        };
    }

    private void notifyListeners(DocumentReference ref) {
        List<EventListener<DocumentSnapshot>> list = listeners.get(ref.path);
        if (list == null) return;
        DocumentSnapshot snapshot = read(ref);
        for (EventListener<DocumentSnapshot> listener : new ArrayList<>(list)) deliver(listener, snapshot);
    }

    /** Snapshot events reach listeners on the main thread, as with the SDK's default executor. */
    private static void deliver(EventListener<DocumentSnapshot> listener, DocumentSnapshot snapshot) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onEvent(snapshot, null));
    }

    /** Turns written data into plain values as the SDK does: maps, lists, scalars, POJOs by getters. */
    static Object toPlain(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Double || value instanceof Long) return value;
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(e.getKey()), toPlain(e.getValue()));
            }
            return map;
        }
        if (value instanceof Iterable) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Iterable<?>) value) list.add(toPlain(item));
            return list;
        }
        Map<String, Object> map = new HashMap<>();
        for (Method m : value.getClass().getMethods()) {
            String name = m.getName();
            if (m.getParameterCount() != 0 || Modifier.isStatic(m.getModifiers())
                    || m.getDeclaringClass() == Object.class) continue;
            int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
            if (prefix == 0 || name.length() == prefix) continue;
            try {
                String field = Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1);
                map.put(field, toPlain(m.invoke(value)));
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Could not serialize " + name, e);
            }
        }
        return map;
    }
}
