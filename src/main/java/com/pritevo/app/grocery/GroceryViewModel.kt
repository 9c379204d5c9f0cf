package com.pritevo.app.grocery

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The send is never delayed by this; it only sets how long `sending` stays true.
 */
private const val MIN_SENDING_MS = 1600L

/**
 * Estado de la lista de supermercado. Una lista activa a la vez. Poll con delta cada 15 s.
 * El servidor es la verdad.
 */
class GroceryViewModel(app: Application) : AndroidViewModel(app) {
    private val sessionStore = SessionStore(app)
    private val dao = NareaDatabase.get(app).groceryDao()

    private var familyId: String? = null
    private var meId: String? = null
    private var members: Map<String, String> = emptyMap()

    private val _activeList = MutableStateFlow<GroceryList?>(null)
    val activeList: StateFlow<GroceryList?> = _activeList

    private val _items = MutableStateFlow<List<GroceryItem>>(emptyList())
    val items: StateFlow<List<GroceryItem>> = _items

    private val _sending = MutableStateFlow(false)
    val sending: StateFlow<Boolean> = _sending

    private val _sent = MutableStateFlow(false)
    val sent: StateFlow<Boolean> = _sent

    private var pollJob: Job? = null

    init {
        viewModelScope.launch {
            familyId = sessionStore.familyId.first()
            meId = sessionStore.userId.first()
            try {
                // On failure `members` stays empty, so `nameForUser` returns "Alguien" for
                // everyone.
                members = ApiProvider.api.getFamily().members.associate { it.userId to it.displayName }
            } catch (e: Exception) {
            }
            // The cache is loaded first so the last known list appears before the network answers.
            loadFromCache()
            syncAndWatch()
        }
    }

    override fun onCleared() {
        pollJob?.cancel()
        super.onCleared()
    }

    /** Pinta la lista (y sus items) desde Room al instante; después sync atrae lo del servidor. */
    private suspend fun loadFromCache() {
        val fid = familyId ?: return
        val cached = dao.getActiveList(fid) ?: return
        _activeList.value = cached
        _items.value = dao.getItems(cached.id)
    }

    private fun syncAndWatch() {
        // The first sync runs right away. The loop below waits 15 s before each later one.
        viewModelScope.launch { syncOnce() }
        // Cancelling any earlier loop keeps a single poller.
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            while (true) {
                delay(15_000)
                syncOnce()
            }
        }
    }

    /**
     * Refresca del servidor con delta (`?since=lastSync`). Guarda en Room antes de exponer y
     * vuelve a leer la lista activa desde ahí.
     */
    private suspend fun syncOnce() {
        try {
            // With no stored cursor, the epoch timestamp requests everything.
            val since = sessionStore.groceryLastSync.first()?.toString() ?: "1970-01-01T00:00:00Z"
            val resp = ApiProvider.api.getGroceries(since)
            if (!resp.items.isNullOrEmpty()) {
                dao.upsertLists(resp.items)
            }
            if (!resp.itemsEntries.isNullOrEmpty()) {
                dao.upsertItems(resp.itemsEntries)
            }
            val fid = familyId
            if (fid != null) {
                // Exposed state is always re-read from Room after the upsert and never taken from
                // the response.
                _activeList.value = dao.getActiveList(fid)
                _items.value = _activeList.value?.let { dao.getItems(it.id) } ?: emptyList()
                // Cursor de la próxima sync.
                val cursor = dao.maxUpdatedAt(fid)
                // A null cursor means nothing is stored for the family, so the previous cursor is
                // kept.
                if (cursor != null) {
                    sessionStore.saveGroceryLastSync(cursor)
                }
            }
        } catch (e: Exception) {
            // sin conexión: queda lo cacheado (lectura offline).
        }
    }

    /** `true` si el último envío a supermercado tardó MENOS de 2 s → mostrar el aviso de posible
     *  error de forma no intrusiva (no bloquea). */
    @Volatile
    var lastSendWasSuspiciouslyFast: Boolean = false
        private set

    /**
     * Mandar a supermercado = completar la lista cargada. Optimista: se marca completada en Room al
     * instante y después se sincroniza con el servidor. Muestra el visor "Mandando a supermercado…"
     * al menos ~1,6 s para que se aprecie, sin demorar el envío.
     */
    fun sendToSupermarket() {
        val current = _activeList.value ?: return
        // Calls made while `sending` is true are ignored.
        if (_sending.value) return
        viewModelScope.launch {
            val start = System.currentTimeMillis()
            _sending.value = true
            try {
                // Optimista: se marca completada localmente antes de sincronizar.
                dao.markCompleted(current.id, current.updatedAt.plusMillis(1))
                loadFromCache()
                // `syncOnce` catches its own exceptions, so offline the send still ends with
                // `sent` true and only the local change.
                syncOnce()
                _sent.value = true
            } catch (e: Exception) {
                // falló el cambio local: no se marca como enviado
            } finally {
                // visor mínimo: si el envío terminó muy rápido, esperar para que se aprecie
                val elapsed = System.currentTimeMillis() - start
                // Runs even after a failure. For example, 400 ms elapsed waits 1200 ms, and 2500
                // ms elapsed waits 0.
                delay((MIN_SENDING_MS - elapsed).coerceAtLeast(0))
                // `elapsed` is taken before the padding delay, so the flag reflects the real send
                // time, not the visible minimum.
                lastSendWasSuspiciouslyFast = elapsed < 2000
                _sending.value = false
            }
        }
    }

    private var noticeJob: Job? = null

    /** Quita el aviso de envío rápido. */
    fun clearSendNotice() {
        lastSendWasSuspiciouslyFast = false
        noticeJob?.cancel()
    }

    /** Arma el auto-borrado del aviso: se va solo tras ~4 s. */
    fun startNoticeTimer() {
        // Only the latest 4 s countdown survives a restart.
        noticeJob?.cancel()
        noticeJob = viewModelScope.launch {
            delay(4000)
            clearSendNotice()
        }
    }

    fun nameForUser(userId: String): String = members[userId] ?: "Alguien"

    fun isMine(userId: String): Boolean = userId == meId

    /**
     * Agrega ítems sin cantidad a la lista activa.
     */
    fun addItemsFromHome(names: List<String>) {
        viewModelScope.launch {
            names.forEach { name ->
                if (name.trim().isEmpty()) return@forEach
                // Each `addItem` launches its own coroutine, and this loop does not wait for them.
                addItem(name, "")
            }
        }
    }

    fun addItem(name: String, quantity: String = "") {
        viewModelScope.launch {
            val trimmed = name.trim()
            if (trimmed.isEmpty()) return@launch
            // An active list is obtained first so the new item has a `listId`.
            val list = ensureActiveList()
            _activeList.value = list
            val qty = quantity.trim()
            // Optimista: se guarda en Room y se pinta al instante.
            val item = GroceryItem(listId = list.id, name = trimmed, quantity = qty)
            dao.insertItem(item)
            // Re-reading after the insert shows the row as Room stored it.
            _items.value = dao.getItems(list.id)
        }
    }
}
