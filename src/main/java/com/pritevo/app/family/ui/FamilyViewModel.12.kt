package com.pritevo.app.family.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pritevo.app.R
import com.pritevo.app.family.data.FamilySession
import kotlinx.coroutines.launch

class FamilyViewModel(private val ctx: Application) : AndroidViewModel(ctx) {

    private companion object {
        /** Journal authorization domains (children): notes, health, and private education. */
        val JOURNAL_DOMAINS = setOf("behavior_notes", "health_events", "private_education")
    }

    // ---- Shopping list ----

    fun loadGroceryLists() {
        // Without a household nothing loads and no status is set.
        val hid = FamilySession.householdId(ctx) ?: return
        viewModelScope.launch {
            try {
                groceryLists = api.groceryLists(hid).lists
            } catch (e: Throwable) {
                // On failure the previously loaded lists stay shown; only the status changes.
                groceryStatus = str(R.string.familyvm_grocery_load_error)
            }
        }
    }

    fun archiveGroceryList(listId: String) {
        val hid = FamilySession.householdId(ctx) ?: return
        viewModelScope.launch {
            try {
                val updated = api.archiveGroceryList(hid, listId).list
                // The archived list is swapped in at its old position. An unknown id leaves the
                // list unchanged.
                groceryLists = groceryLists.map { if (it.id == listId) updated else it }
                groceryStatus = str(R.string.familyvm_grocery_archive_success)
            } catch (e: Throwable) {
                groceryStatus = str(R.string.familyvm_grocery_archive_error)
            }
        }
    }

    fun deleteGroceryList(listId: String) {
        val hid = FamilySession.householdId(ctx) ?: return
        viewModelScope.launch {
            try {
                api.deleteGroceryList(hid, listId)
                // Removed locally only after the server call succeeds, so a failed delete keeps
                // the row.
                groceryLists = groceryLists.filterNot { it.id == listId }
                groceryStatus = str(R.string.familyvm_grocery_delete_success)
            } catch (e: Throwable) {
                groceryStatus = str(R.string.familyvm_grocery_delete_error)
            }
        }
    }

    // ---- Caregiver-scope settings ----
    var caregiverRights by mutableStateOf<Map<String, Map<String, Boolean>>>(emptyMap())
        private set

    private suspend fun loadCaregiverRights(patientId: String) {
        val grants = api.caregiverGrants(patientId).grants
        val hid = FamilySession.householdId(ctx) ?: ""
        // Bind the result to the scope it was fetched for: if the user switched members during the
        // fetch, drop it rather than apply one member's rights to another.
        if (personalId() == patientId) {
            caregiverRights = caregiverRightsFrom(members, grants, hid, patientId)
        }
    }

    fun setCaregiverRight(memberId: String, domain: String, active: Boolean) {
        if (FamilySession.householdId(ctx) == null) return
        val patientId = personalId() // the scope this write belongs to — never mutated mid-flight
        // Snapshot taken before the optimistic write, so a failed call can restore it.
        val prev = caregiverRights
        // Optimistic write: only this member's domain entry changes, other members and domains
        // stay. With {m1: {health_events: false}}, setting m1 behavior_notes true gives {m1:
        // {health_events: false, behavior_notes: true}}.
        caregiverRights = prev + (memberId to ((prev[memberId] ?: emptyMap()) + (domain to active)))
        viewModelScope.launch {
            try {
                api.setCaregiverGrant(patientId, memberId, domain, active)
            } catch (e: Throwable) {
                // Roll back only if the same member is still in scope.
                if (personalId() == patientId) caregiverRights = prev
            }
        }
    }

}
