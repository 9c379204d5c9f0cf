package com.pritevo.app.family.ui

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pritevo.app.R
import com.pritevo.app.family.data.FamilySession
import kotlinx.coroutines.launch

class FamilyViewModel(internal val ctx: Application) : AndroidViewModel(ctx) {

    private val _medicationSupportSaved = mutableStateOf<String?>(null)
    var medicationSupportSaved: String?
        get() = _medicationSupportSaved.value
        private set(value) { _medicationSupportSaved.value = value }

    /** メンバーのSOS on/off。
     *  楽観的にUIを更新 → 失敗時はロールバック。 */
    fun setMemberSosEnabled(memberId: String, enabled: Boolean) {
        val hid = FamilySession.householdId(ctx) ?: return
        // The list is updated before the request so the toggle shows at once.
        members = members.map { if (it.id == memberId) it.copy(sosEnabled = enabled) else it }
        viewModelScope.launch {
            runCatching { api.setSosEnabled(hid, memberId, enabled) }
                .onFailure {
                    // The rollback sets the opposite of the requested value rather than a saved
                    // copy, and maps over the current list, so other members' changes made
                    // meanwhile are kept.
                    members = members.map { m -> if (m.id == memberId) m.copy(sosEnabled = !enabled) else m }
                }
        }
    }

    /** 名前・続柄の編集。成功時は再読込してからonDone(true)、失敗時はonDone(false)。 */
    fun updateMember(memberId: String, name: String?, relationship: String?, onDone: (Boolean) -> Unit) {
        // Without a household id, nothing runs and onDone is never called.
        val v = FamilySession.householdId(ctx) ?: return
        viewModelScope.launch {
            runCatching { api.updateMember(v, memberId, name, relationship) }
                .onSuccess { refresh(); onDone(true) }
                .onFailure { onDone(false) }
        }
    }

    /** SOS要求の既読記録（失敗は無視）。 */
    fun markSosSeen(requestId: String) {
        val mid = myMemberId() ?: return
        viewModelScope.launch {
            runCatching { api.markSeen(requestId, mid) }
        }
    }

    /** 支援付きの服薬済み記録。成功時は記録済みの要求IDを保持して当日分を再読込、失敗時はエラー表示。 */
    fun markMedicationTakenWithSupport(requestId: String, medicationId: Int, takenAt: Long) {
        if (FamilySession.householdId(ctx) == null) return
        personalId()
        // These are read from current state before launching, so later list changes don't affect
        // this call. If the request is not found, the slot is null.
        val scopeUserId = scopeOfRequest(requestId)
        val req = requests.firstOrNull { it.id == requestId }
        val slot = req?.at
        val med = medications.firstOrNull { it.id == medicationId }
        val doseSlot = supportDose(slot, med?.timeOfDay, medicationId)
        viewModelScope.launch {
            runCatching {
                api.markMedicationTakenWithSupport(
                    householdId = scopeUserId,
                    medicationId = medicationId,
                    takenAt = takenAt,
                    dose = doseSlot
                )
            }.onSuccess {
                // Set only after success, so the request shows as saved only once the server has
                // recorded it.
                _medicationSupportSaved.value = requestId
                loadTakenToday()
            }.onFailure {
                setError(str(R.string.familyvm_medication_support_error))
            }
        }
    }
}
