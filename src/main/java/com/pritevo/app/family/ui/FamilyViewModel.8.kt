package com.pritevo.app.family.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pritevo.app.R
import com.pritevo.app.family.data.FamilySession
import com.pritevo.app.family.net.ApiHttpException
import com.pritevo.app.family.net.DomainAccessDeniedException
import com.pritevo.app.family.net.HealthNotSharedException
import com.pritevo.app.family.push.AlarmPlayer
import kotlinx.coroutines.launch

class FamilyViewModel(application: Application) : AndroidViewModel(application) {
    /** id персоны, для которой загружены персональные данные (null — ещё не загружались). */
    private var personalLoadedFor: String? = null
    /** id входящих SOS, замеченных в прошлом обновлении — чтобы сирена звучала только по НОВОМУ SOS. */
    private var seenSosIds: Set<String> = emptySet()
    private val ctx: Application = application

    /** Загружает круг семьи и связанные разделы; флаг загрузки снимается в любом исходе. */
    fun refresh(alarmOnNewSos: Boolean = false) {
        // Without a household nothing starts and the loading flag is left untouched.
        val hid = FamilySession.householdId(ctx) ?: return
        setLoading(true); setError(null)
        viewModelScope.launch {
            try {
            val res = api.circle(hid)
            setLegacyParentName(res.household.parentName); setPairingCode(res.household.pairingCode)
            setMembers(res.members); setShieldStatus(res.shieldStatus)
            setHosts(if (isCaregiver) CareHosts.allowedHosts(res.hosts, res.members, myMemberId(), hid) else res.hosts)
            // Must follow setHosts: the caregiver filter reads the already restricted hosts list,
            // not res.hosts.
            setHostProtections(
                if (isCaregiver) {
                    // Защиту показываем только для допущенных хозяев.
                    val allowedIds = hosts.map { it.memberId }.toSet()
                    res.hostProtections.filter { it.memberId in allowedIds }
                } else res.hostProtections,
            )
            setFormerHosts(if (isCaregiver) emptyList() else res.formerHosts)
            // Сменилась персона — сбросить персональные данные прошлой.
            val pid = personalId()
            if (personalLoadedFor != pid) {
                // The first load has nothing to clear. Only a real switch between persons wipes
                // personal state.
                if (personalLoadedFor != null) {
                    clearPersonalState(true); syncRequestsSeen()
                }
                personalLoadedFor = pid
            }
            if (!isCaregiver) {
                val mr = MergedRequests.load(hosts, hid, legacyParentName) { token ->
                    api.requests(token).requests
                }
                val list = mr.items
                setRequestsPartial(mr.partial)
                // Ответ устарел, если за время запроса сменилась персона.
                if (personalId() != pid) return@launch
                val sosNow = list.map { it.request }.filter { it.kind == "sos" }.map { it.id }.toSet()
                if (alarmOnNewSos && MergedRequests.hasNewSos(seenSosIds, sosNow)) {
                    AlarmPlayer.play(ctx)
                }
                // Updated even when alarmOnNewSos is false. A later alarming refresh then sounds
                // only for SOS that appeared after this one, not for ones already on screen.
                seenSosIds = sosNow
                setHostRequests(list)
                // Syncs only when some scope has no seen timestamp yet.
                if (seenScopes().any { !requestsSeenAtByScope.containsKey(it) }) syncRequestsSeen()
            }

            // A failed consent request leaves the denied flag as it was.
            runCatching { api.healthConsent(pid).consent.status }
                .onSuccess { status ->
                    if (personalId() == pid) setHealthConsentDenied(HealthSharing.notShared(status))
                }

            runCatching {
                val wellness = api.wellnessLatest(pid)
                // return@launch leaves the whole coroutine, not just this lambda. A stale wellness
                // reply skips every later load, but finally still clears the loading flag.
                if (personalId() != pid) return@launch
                setLatestWellness(wellness.wellness)
                setMorningCheckToday(wellness.morningCheckToday)
            }
                .onSuccess {
                    if (personalId() != pid) return@launch
                    setWellnessDeniedApi(false)
                }
                .onFailure { e ->
                    if (personalId() != pid) return@launch
                    setWellnessDeniedApi(e is DomainAccessDeniedException)
                    if (e is HealthNotSharedException) setHealthConsentDenied(true)
                }

            runCatching {
                val health = api.healthSummary(pid).health
                if (personalId() == pid) setHealthSummary(health)
            }
                .onSuccess {
                    if (personalId() != pid) return@launch
                    setMedicationDeniedApi(false)
                }
                .onFailure { e ->
                    if (personalId() != pid) return@launch
                    // The health summary decides the medication denial flag; the medications
                    // request below can only add to it.
                    setMedicationDeniedApi(e is DomainAccessDeniedException)
                }

            // Права, оплата, списки покупок и флаги — только не для опекуна.
            if (!isCaregiver) {
                // Each load is wrapped on its own, so one failure does not stop the rest.
                runCatching { loadCaregiverRights(pid) }
                runCatching { loadBilling(hid) }
                runCatching { setGroceryLists(api.groceryLists(hid).lists) }
                runCatching { setFeatureFlags(api.getFeatures(hid).features) }
            }

            runCatching {
                val medications = api.medications(pid).medications
                if (personalId() == pid) setMedications(medications)
            }
                .onSuccess {
                    if (personalId() != pid) return@launch
                    setMedicationDeniedApi(false)
                }
                .onFailure { e ->
                    if (personalId() != pid) return@launch
                    // Keeps a denial already set by the health summary request, so medication
                    // success alone does not clear it.
                    setMedicationDeniedApi(medicationDeniedApi || e is DomainAccessDeniedException)
                }

            runCatching {
                val taken = api.medicationsTakenToday(pid).taken
                if (personalId() == pid) setTakenToday(taken)
            }
            runCatching {
                val shared = api.sharedMemories(pid).shared
                if (personalId() == pid) setSharedMemories(shared)
            }
            runCatching { loadJournalWeek(pid, journalWeekStart) }
            runCatching { loadRestEvents(pid) }

            // Дневник заполнен, если в профиле есть все его домены.
            runCatching { api.getProfile(pid).sections.map { it.domain }.toSet() }
                .onSuccess { domains ->
                    if (personalId() == pid) setJournalComplete(JOURNAL_DOMAINS.all { it in domains })
                }
            } catch (e: ApiHttpException) {
                // 410 means the household link is gone, so it is removed locally.
                if (e.code == 410) {
                    // Имя берём до удаления подопечного.
                    val parent = parentName
                    removeElderly(hid)
                    setError(
                        if (parent.isNotBlank()) str(R.string.familyvm_refresh_disconnected_named, parent)
                        else str(R.string.familyvm_refresh_disconnected_generic),
                    )
                } else setError(str(R.string.familyvm_refresh_load_failed))
            } catch (e: Exception) { setError(str(R.string.familyvm_refresh_load_failed)) }
            finally { setLoading(false) }
        }
    }
}
