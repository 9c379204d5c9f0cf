package com.pritevo.app.ui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pritevo.app.BuildConfig
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.debuglog.ConversationLog
import com.pritevo.app.health.StepSync
import com.pritevo.app.health.StepsCounter
import com.pritevo.app.net.NareaApi
import com.pritevo.app.voice.CloudTtsManager
import com.pritevo.app.voice.HybridSpeechManager
import com.pritevo.app.wellness.MorningWellnessManager
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class CompanionViewModel(app: Application) : AndroidViewModel(app) {

    private val ctx = app
    private val api = NareaApi()
    private val prefs: SharedPreferences =
        app.getSharedPreferences("narea_session", Context.MODE_PRIVATE)
    private val wellnessManager = MorningWellnessManager(app)
    private val stepsCounter = StepsCounter(app)

    private val tts = CloudTtsManager(app)
    private val speech = HybridSpeechManager(app, ttsControl = tts)

    // UIが監視する会話
    private val messages: SnapshotStateList<ChatMessage> = mutableStateListOf()

    // 最後に読み上げた文に質問が含まれていたか
    @Volatile
    private var lastSpokenContainsQuestion = false

    fun addAndSpeak(text: String) {
        messages.add(ChatMessage(fromUser = false, text = text))
        // This is set before speech starts, so it already reflects the new text while it is being
        // spoken.
        lastSpokenContainsQuestion = SpokenQuestion.containsQuestion(text)
        // Speech runs in the background; saving does not wait for it to finish.
        viewModelScope.launch { tts.speak(text) }
        saveMessages()
    }
    fun speak(text: String) { viewModelScope.launch { tts.speak(text) } }

    // ── 会話の永続化（再起動しても残す）──
    private fun saveMessages() {
        val arr = JSONArray()
        // Only the newest 200 messages are stored; the in-memory list is not trimmed, so older
        // ones disappear after a restart.
        messages.takeLast(200).forEach { m ->
            val o = JSONObject()
            o.put(JK_U, m.fromUser); o.put(JK_T, m.text); o.put(JK_A, m.at)
            // 表示専用は d:true で印す（通常メッセージは付けない）。
            if (m.displayOnly) o.put(JK_D, true)
            arr.put(o)
        }
        // commit() で同期保存
        prefs.edit().putString("saved_messages", arr.toString()).commit()

        // 会話ログ: 有効なときだけ、未記録分を記録する。
        if (ConversationLog.enabledFor(BuildConfig.DEBUG)) {
            val lines = messages.map { ConversationLog.ChatLine(it.fromUser, it.text, it.at) }
            ConversationLog.unloggedChatLines(lines, chatLoggedUpTo).forEach { l ->
                ConversationLog.record(ctx, "chat", if (l.fromUser) "host" else "narea", l.text)
            }
        }
        // This runs even when logging is off, so enabling logging later does not record lines that
        // were already saved.
        messages.maxOfOrNull { it.at }?.let { if (it > chatLoggedUpTo) chatLoggedUpTo = it }
    }

    // chatLoggedUpTo は、会話ログへ記録済みの最新のメッセージ時刻。
    // saveMessages() はこれより新しい行だけをログへ足し、この値は下げない。
    private var chatLoggedUpTo: Long = 0L

    private fun loadSavedMessages() {
        // With no saved history, chatLoggedUpTo stays 0.
        val raw = prefs.getString("saved_messages", null) ?: return
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // d（displayOnly）が無い保存分は false として読む。
                messages.add(ChatMessage(o.getBoolean(JK_U), o.getString(JK_T), o.getLong(JK_A), o.optBoolean(JK_D, false)))
            }
        } catch (_: Throwable) {
            // 保存データが壊れていても続行する
        }
        // 読み込んだ履歴は記録済みとして扱う。
        chatLoggedUpTo = messages.maxOfOrNull { it.at } ?: 0L
    }

    private fun clearSavedMessages() {
        // Unlike saveMessages(), this removal is written asynchronously.
        prefs.edit().remove("saved_messages").apply()
    }

    // 歩数をサーバーへ同期する。失敗は無視する。
    fun syncStepsNow() {
        // Without a household id, nothing is synced.
        val hh = HouseholdSession.householdId(ctx) ?: return
        viewModelScope.launch {
            try { StepSync.sync(ctx, api, hh) } catch (_: Throwable) { }
        }
    }

    override fun onCleared() {
        stepsCounter.stop()
        syncStepsNow()   // 終了時の最新歩数を送る
        wellnessManager.stop()
        tts.shutdown()
        speech.shutdown()
        memoryEmbedder.close()
        super.onCleared()
    }

    /**
     * These keys are stored in saved history; renaming one makes earlier saved messages fail to
     * load.
     */
    private companion object {
        private const val JK_U = "u"
        private const val JK_T = "t"
        private const val JK_A = "a"
        private const val JK_D = "d"
    }

    private class RecordingHold {
        @Volatile
        var handedOver: Boolean = false
    }
}
