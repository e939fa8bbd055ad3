// Replacement for Cloud Firestore: the in-process document store behind FirebaseFirestore. One
// store belongs to the running Application (a new Application starts empty). Writes apply at once;
// snapshot listeners get their events posted to the main looper.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.firebase.Timestamp
import java.lang.ref.WeakReference
import java.time.Instant
import java.util.TreeMap

internal class FirestoreStore {

    /** Collection path -> document id -> fields, documents in id order as Firestore keeps them. */
    private val collections = HashMap<String, TreeMap<String, HashMap<String, Any?>>>()
    private val registrations = ArrayList<Registration>()

    sealed class Write(val path: String) {
        class Set(path: String, val data: Map<String, Any?>, val merge: Boolean) : Write(path)
        class Update(path: String, val data: Map<String, Any?>) : Write(path)
        class Delete(path: String) : Write(path)
    }

    @Synchronized
    fun read(path: String): HashMap<String, Any?>? =
        collections[parentOf(path)]?.get(idOf(path))?.let { deepCopy(it) }

    @Synchronized
    fun documentsIn(collectionPath: String): List<Pair<String, HashMap<String, Any?>>> =
        collections[collectionPath]?.map { (id, fields) -> id to deepCopy(fields) } ?: emptyList()

    /**
     * Applies the writes together, or none of them when one fails (an update of a missing
     * document). Returns that failure, or null.
     */
    fun commit(writes: List<Write>): Exception? {
        // Every write takes effect in memory before commit returns, and a commit fails only on an
        // update of a missing document; Firestore's security rules, size limits and quotas are
        // never checked here.
        val changed: Set<String>
        synchronized(this) {
            val time = serverTime()
            val staged = LinkedHashMap<String, HashMap<String, Any?>?>()
            for (w in writes) {
                val current = if (staged.containsKey(w.path)) staged[w.path] else read(w.path)
                staged[w.path] = when (w) {
                    is Write.Set -> mergeInto(if (w.merge) current ?: HashMap() else HashMap(), w.data, time)
                    is Write.Update -> {
                        if (current == null) {
                            return FirebaseFirestoreException("NOT_FOUND: No document to update: ${w.path}")
                        }
                        updateFields(current, w.data, time)
                    }
                    is Write.Delete -> null
                }
            }
            for ((path, fields) in staged) {
                if (fields == null) {
                    collections[parentOf(path)]?.remove(idOf(path))
                } else {
                    collections.getOrPut(parentOf(path)) { TreeMap() }[idOf(path)] = fields
                }
            }
            changed = staged.keys
        }
        for (r in synchronized(this) { ArrayList(registrations) }) r.storeChanged(changed)
        return null
    }

    @Synchronized
    fun register(r: Registration) {
        registrations.add(r)
    }

    @Synchronized
    fun unregister(r: Registration) {
        registrations.remove(r)
    }

    /** A snapshot listener; it keeps what it last reported and posts the differences. */
    abstract class Registration(protected val store: FirestoreStore) : ListenerRegistration {
        @Volatile
        var removed = false

        abstract fun storeChanged(paths: Set<String>)

        fun post(event: () -> Unit) {
            Handler(Looper.getMainLooper()).post { if (!removed) event() }
        }

        override fun remove() {
            removed = true
            store.unregister(this)
        }
    }

    class QueryRegistration(
        store: FirestoreStore,
        private val query: Query,
        private val listener: EventListener<QuerySnapshot>
    ) : Registration(store) {
        private var last: List<QueryDocumentSnapshot> = emptyList()

        fun start() {
            last = query.run(store)
            val snapshot = QuerySnapshot(last, last.map { DocumentChange(DocumentChange.Type.ADDED, it) })
            post { listener.onEvent(snapshot, null) }
        }

        override fun storeChanged(paths: Set<String>) {
            if (paths.none { parentOf(it) == query.collectionPath }) return
            val now = query.run(store)
            val oldById = last.associateBy { it.id }
            val newIds = now.map { it.id }.toSet()
            val changes = ArrayList<DocumentChange>()
            for (doc in last) {
                if (doc.id !in newIds) changes.add(DocumentChange(DocumentChange.Type.REMOVED, doc))
            }
            for (doc in now) {
                val before = oldById[doc.id]
                if (before == null) {
                    changes.add(DocumentChange(DocumentChange.Type.ADDED, doc))
                } else if (before.data != doc.data) {
                    changes.add(DocumentChange(DocumentChange.Type.MODIFIED, doc))
                }
            }
            if (changes.isEmpty()) return
            last = now
            val snapshot = QuerySnapshot(now, changes)
            post { listener.onEvent(snapshot, null) }
        }
    }

    class DocumentRegistration(
        store: FirestoreStore,
        private val reference: DocumentReference,
        private val listener: EventListener<DocumentSnapshot>
    ) : Registration(store) {
        private var last: Map<String, Any?>? = null

        fun start() {
            last = store.read(reference.path)
            val snapshot = DocumentSnapshot(reference, last)
            post { listener.onEvent(snapshot, null) }
        }

        override fun storeChanged(paths: Set<String>) {
            if (reference.path !in paths) return
            val now = store.read(reference.path)
            if (now == last) return
            last = now
            val snapshot = DocumentSnapshot(reference, now)
            post { listener.onEvent(snapshot, null) }
        }
    }

    companion object {
        private var application: WeakReference<Any>? = null
        private var store: FirestoreStore? = null
        private val noApplication = Any()
        private var lastServerTime: Timestamp? = null

        /** The store of the running Application: a new Application gets a new, empty store. */
        @Synchronized
        fun current(): FirestoreStore {
            val app = currentApplication() ?: noApplication
            val s = store
            // A store lives only as long as its Application object, so its data is gone when the
            // app restarts, unlike Firestore on Android, which by default keeps documents in a
            // local cache and on the server.
            if (s != null && application?.get() === app) return s
            return FirestoreStore().also {
                store = it
                application = WeakReference(app)
            }
        }

        private fun currentApplication(): Any? = try {
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null)
        } catch (e: Exception) {
            null
        }

        /** The time a commit gets for its server timestamps; never earlier than the one before. */
        @Synchronized
        fun serverTime(): Timestamp {
            // Server timestamps come from the device clock here, cut to whole microseconds and
            // moved one microsecond past the last one when the clock has not advanced, unlike
            // Firestore, where the server sets them when it applies the write.
            val now = Instant.now()
            var t = Timestamp(now.epochSecond, now.nano / 1000 * 1000)
            val before = lastServerTime
            if (before != null && t <= before) {
                t = if (before.nanoseconds + 1000 < 1_000_000_000) Timestamp(before.seconds, before.nanoseconds + 1000)
                else Timestamp(before.seconds + 1, 0)
            }
            lastServerTime = t
            return t
        }

        fun parentOf(path: String): String = path.substringBeforeLast('/', "")
        fun idOf(path: String): String = path.substringAfterLast('/')
    }
}
