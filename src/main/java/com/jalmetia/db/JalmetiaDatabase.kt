/*
 * Serves as the single process-wide entry point to a local database that syncs with a server. init
 * stores the Application, builds a server communicator from the Invoker and routes "DB:"-prefixed
 * log lines to a file. It then subscribes to timer ticks, server sync requests and invoker
 * readiness. Each registerDocument call builds a syncer over a SharedPrefStore and records it in
 * the shared lookup tables, which are concurrent because dbExecutor threads read them while
 * registration may run elsewhere. Sync, reinitialize and clear requests are queued onto
 * dbExecutor, and each document's SyncTriggers decide which automatic events may start a diff
 * sync.
 */
package com.jalmetia.db

import android.app.Application
import android.content.Context
import com.interfaces.Invoker
import com.syroza.ConsoleLogger
import com.syroza.FileLogger
import com.syroza.FilterLogger
import com.syroza.logger
import com.jalmetia.db.containerStore.SharedPrefStore
import com.jalmetia.db.server.MyMeServerCommunicator
import com.jalmetia.db.server.MyMeServerEventsConsumer
import com.jalmetia.db.sync.DocumentSyncer
import com.jalmetia.db.sync.ServerComunicator
import com.jalmetia.db.sync.SyncTriggers
import com.jalmetia.db.sync.containerBasedDoc.ContainerBasedDocumentSyncer
import com.jalmetia.db.sync.containerBasedDoc.ContainersDocument
import com.jalmetia.db.sync.objectBasedDoc.ObjectBasedDocumentSyncer
import com.jalmetia.db.sync.objectBasedDoc.ObjectDocument
import io.reactivex.Completable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executor
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * init must run before any registerDocument call: app and serverCommunicator are lateinit, so
 * building a SharedPrefStore or syncer earlier throws UninitializedPropertyAccessException.
 */
object JalmetiaDatabase {

    class AccessingDbInMainThreadException : RuntimeException("accessing the DB is not allowed on the main thread!")

    @Volatile private lateinit var app: Application
    @Volatile private lateinit var serverCommunicator: ServerComunicator

    lateinit var fileLogger: FileLogger
        private set

    private val bgThreadPool = Executors.newCachedThreadPool()
    /**
     * Every job runs on the cached pool, and any Exception it throws is caught and logged here.
     * For example, the unknown-name RuntimeException thrown inside sync() or reinitalize() never
     * reaches the caller.
     */
    internal val dbExecutor = Executor { runnable -> bgThreadPool.execute {
        try {
            runnable.run()
        } catch (e: Exception) {
            logger.error("DB: error in executor", e)
        }
    }}
    /**
     * Holds both container-based and object-based syncers, so document names must be unique across
     * both kinds.
     */
    internal val registeredSyncers: MutableList<DocumentSyncer> = CopyOnWriteArrayList()
    internal val syncerByContainer: MutableMap<Container<*>, DocumentSyncer> = ConcurrentHashMap()
    internal val syncerByObjectDoc: MutableMap<ObjectDocument<*>, DocumentSyncer> = ConcurrentHashMap()
    /**
     * Each syncer's triggers are read by the timer and invoker subscriptions to decide whether an
     * automatic event may start a sync.
     */
    internal val syncTriggersBySyncer: MutableMap<DocumentSyncer, SyncTriggers> = ConcurrentHashMap()
    @Volatile internal var isOkToSync: (docName: String) -> Boolean = { true }

    private val neverDispose = CompositeDisposable()
    private val timer = DbTimer()

    @Volatile private var mainThreadStrategy = MainThreadDbStartegy.THROW_EXCEPTION

    fun init(invoker: Invoker, context: Context, consoleLogging: Boolean): JalmetiaDatabase {
        this.app = context.applicationContext as Application
        this.serverCommunicator = MyMeServerCommunicator(invoker)

        fileLogger = FileLogger(
            context = app,
            logName = "db_sync_log",
            clear = false,
            keepPrevious = false)
        // The match is on the start of the message and ignores case, so "db: saved" reaches the
        // file log but "sync DB: saved" does not.
        logger.useSpecial(FilterLogger(fileLogger) { it.msg.startsWith("DB:", ignoreCase = true) })

        listenToInvoker(invoker)
        listenToTimer()

        if (consoleLogging) {
            logger.useSpecial(FilterLogger(ConsoleLogger()) { it.msg.startsWith("DB:", ignoreCase = true) })
        }

        logger.verbose("DB: did init JalmetiaDatabase")

        return this
    }

    /**
     * With sameThread = true, the Executor runs each job inline on the calling thread instead of
     * on the background pool.
     */
    fun session(sameThread: Boolean = false, name: String? = null) =
        Session(if (sameThread) Executor { it.run() } else dbExecutor, name)

    fun setIsOkToSync(isOk: (docName: String) -> Boolean): JalmetiaDatabase {
        this.isOkToSync = isOk
        return this
    }

    fun setSyncTimer(period: Long, unit: TimeUnit): JalmetiaDatabase {
        timer.setRecurringTimer(period, unit)
        return this
    }

    fun setMainThreadDbStrategy(strategy: MainThreadDbStartegy): JalmetiaDatabase {
        mainThreadStrategy = strategy
        return this
    }

    fun registerDocument(document: ContainersDocument, syncTriggers: SyncTriggers): JalmetiaDatabase {
        // The duplicate check compares only docName, so a ContainersDocument and an ObjectDocument
        // with the same name also collide.
        val alreadyExists = registeredSyncers.firstOrNull { it.documentName == document.docName } != null
        require(!alreadyExists) { "could not register document (name: ${document.docName}) - a document with the same name already exist!" }

        // For a document named "notes", the store name is "db_document_notes".
        val storeName = "db_document_${document.docName}"

        val containersDocumentSharedPrefStore = SharedPrefStore(app, storeName)

        val clientId = getClientId()

        val syncer = ContainerBasedDocumentSyncer(document, clientId, serverCommunicator, dbExecutor, containersDocumentSharedPrefStore)
        // Triggers are stored before the syncer is added to registeredSyncers, so a subscriber
        // that iterates the list already finds that syncer's triggers.
        syncTriggersBySyncer[syncer] = syncTriggers
        registeredSyncers.add(syncer)
        syncer.start()
        // putAll maps every container of this document to its syncer and replaces any earlier
        // mapping for the same container.
        syncerByContainer.putAll(document.containers().map { it to syncer }.toMap())

        logger.verbose("DB: did register a syncer for document ${document.docName}")

        return this
    }

    fun registerDocument(document: ObjectDocument<*>, syncTriggers: SyncTriggers): JalmetiaDatabase {
        val alreadyExists = registeredSyncers.firstOrNull { it.documentName == document.docName } != null
        require(!alreadyExists) { "could not register document (name: ${document.docName}) - a document with the same name already exist!" }

        val storeName = "db_document_${document.docName}"

        val containersDocumentSharedPrefStore = SharedPrefStore(app, storeName)

        val clientId = getClientId()

        val syncer = ObjectBasedDocumentSyncer(document, clientId, serverCommunicator,
            dbExecutor, containersDocumentSharedPrefStore, document.isReadOnly)
        syncTriggersBySyncer[syncer] = syncTriggers
        registeredSyncers.add(syncer)
        syncer.start()
        syncerByObjectDoc[document] = syncer
        logger.verbose("DB: did register a syncer for document ${document.docName}")

        return this
    }

    fun sync(docName: String): JalmetiaDatabase {
        dbExecutor.execute {
            val syncer = registeredSyncers.firstOrNull { it.documentName == docName }
                ?: throw RuntimeException("no registered document with name $docName!")
            logger.verbose("DB: will sync document ${syncer.documentName} - user requested")
            syncer.startDiffSyncFlow(logTrigger = true)
        }
        return this
    }

    fun reinitalize(docName: String): JalmetiaDatabase {
        dbExecutor.execute {
            val syncer = registeredSyncers.firstOrNull { it.documentName == docName }
                ?: throw RuntimeException("no registered document with name $docName!")
            logger.verbose("DB: will reinitialize document ${syncer.documentName} - user requested")
            // Local data is cleared first, so the following diff sync starts from an emptied
            // store.
            syncer.clearAllData()
            syncer.startDiffSyncFlow(logTrigger = true)
        }
        return this
    }

    fun syncAll(): JalmetiaDatabase {
        dbExecutor.execute {
            logger.verbose("DB: will sync all registered documents in the db: ${getAllSyncerNames()}")
            registeredSyncers.forEach { it.startDiffSyncFlow(logTrigger = true) }
        }
        return this
    }

    fun clearAll(refreshRelevantData: Boolean = false, completion: () -> Unit = {}): JalmetiaDatabase {
        // Logged on the caller's thread before the work is queued. The "did clear" message is
        // logged later, from the executor.
        logger.special("DB: will clear all data from all registered documents in the db")
        dbExecutor.execute {
            registeredSyncers.forEach { it.clearAllData() }
            if (refreshRelevantData) {
                registeredSyncers.forEach { it.startDiffSyncFlow(logTrigger = true) }
            }
            logger.verbose("DB: did clear all data from all registered documents in the db: ${getAllSyncerNames()}")
            // The completion callback runs on a dbExecutor thread, after clearAllData and any
            // refresh calls have returned, not on the caller's thread.
            completion()
        }
        return this
    }

    /**
     * Merges only the syncers registered at call time, and completes once all of them complete.
     * With no registered syncers, the merge of an empty list completes immediately.
     */
    fun isReadyRx() = registeredSyncers
        .map { it.isReadyRx }
        .let { Completable.merge(it) }

    // below is private & utility code
    
    internal fun getAllSyncerNames(): List<String> = registeredSyncers.map { it.documentName }

    internal fun validateMainThread() {
        val currentThread = Thread.currentThread()

        // The main thread is detected by its name only. Any thread not named "main" passes without
        // a check.
        if (currentThread.name != "main") return

        when (mainThreadStrategy) {
            MainThreadDbStartegy.THROW_EXCEPTION -> {
                throw AccessingDbInMainThreadException()
            }
            MainThreadDbStartegy.ALLOW_AND_WARNING -> {
                // ALLOW_AND_WARNING logs a fresh exception only to record the stack trace, then
                // lets the access go ahead.
                logger.error("DB: requesting db access in the main thread", AccessingDbInMainThreadException())
            }
            MainThreadDbStartegy.ALLOW -> {}
        }
    }

    /**
     * If init has not run yet, an empty id is used instead of reading the device setting.
     */
    private fun getClientId() = if (::app.isInitialized) getClientId(app) else ""

    private fun listenToTimer() {
        // Timer ticks are moved onto dbExecutor, so sync flows never start on the timer's own
        // thread.
        neverDispose.add(timer.output
            .observeOn(Schedulers.from(dbExecutor))
            .subscribe {
                logger.special("DB: timer did emit. will sync documents")
                registeredSyncers.forEach { syncer ->
                    val syncTriggers = syncTriggersBySyncer[syncer]
                    // A syncer without a triggers entry counts as false and is skipped.
                    if (syncTriggers?.recurringtimerFires == true) {
                        syncer.startDiffSyncFlow(logTrigger = true)
                    }
                }
            })
    }

    private fun listenToInvoker(invoker: Invoker) {
        neverDispose.add(MyMeServerEventsConsumer(invoker).output
            .observeOn(Schedulers.from(dbExecutor))
            .subscribe { docName ->
                logger.special("DB: did get server request to sync $docName")
                // A server request naming an unregistered document is ignored silently, unlike
                // sync(), which throws for an unknown name.
                val syncer = registeredSyncers.firstOrNull { it.documentName == docName }
                if (syncer != null) {
                    val syncTriggers = syncTriggersBySyncer[syncer]
                    if (syncTriggers?.armRequestsToSync == true) {
                        syncer.startDiffSyncFlow(logTrigger = true)
                    }
                }
            })

        // Only true readiness values pass. Each one, including repeated ones, restarts syncs for
        // every syncer whose triggers set invokerReadyToSendApiCalls.
        neverDispose.add(invoker.isReadyRx.filter { it }
            .observeOn(Schedulers.from(dbExecutor))
            .subscribe {
                registeredSyncers.forEach { syncer ->
                    val syncTriggers = syncTriggersBySyncer[syncer]
                    if (syncTriggers?.invokerReadyToSendApiCalls == true) {
                        syncer.startDiffSyncFlow(logTrigger = true)
                    }
                }
            })
    }
}

/**
 * The id this phone syncs under: the device's ANDROID_ID.
 */
private fun getClientId(context: Context): String =
    android.provider.Settings.Secure.getString(context.contentResolver, android.provider.Settings.Secure.ANDROID_ID) ?: ""
