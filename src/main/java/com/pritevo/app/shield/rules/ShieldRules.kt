package com.pritevo.app.shield.rules

/**
 * Blank entries are dropped from the rule lists instead of rejecting the
 * whole rules file.
 */
private fun List<String>.nonBlank() = filter { it.isNotBlank() }

/**
 * Fields not named here, such as stage and version, are copied unchanged.
 */
fun ShieldRules.sanitized(): ShieldRules = copy(
    lists = lists.sanitized(),
    feedChannels = feedChannels.nonBlank(),
    trustedSenders = trustedSenders.nonBlank(),
    brands = brands.mapNotNull { brand ->
        val token = brand.token.trim()
        // Trimming first means a whitespace-only token drops the whole brand with its domains;
        // domains are filtered but not trimmed.
        if (token.isEmpty()) null
        else brand.copy(token = token, domains = brand.domains.nonBlank())
    },
    urlShorteners = urlShorteners.nonBlank(),
    blockedHosts = blockedHosts.nonBlank(),
    scamNumberPrefixes = scamNumberPrefixes.nonBlank(),
    attackForms = attackForms.mapNotNull { form ->
        // Forms without `all` groups, or with a group left empty after dropping blanks, are removed.
        val safeAll = form.all.map { it.nonBlank() }
        // Example: all = [["a"], [" "]] becomes [["a"], []], so the form is dropped. Empty any or
        // none lists do not drop it.
        if (safeAll.isEmpty() || safeAll.any { it.isEmpty() }) null
        else form.copy(all = safeAll, any = form.any.nonBlank(), none = form.none.nonBlank())
    },
)

/**
 * Every list is named here, so a list added to RuleLists must be added here too, or its parsed
 * entries are not kept.
 */
private fun RuleLists.sanitized(): RuleLists = RuleLists(
    otpWords = otpWords.nonBlank(),
    otpSafeWarnings = otpSafeWarnings.nonBlank(),
    otpMoneyDisqualifiers = otpMoneyDisqualifiers.nonBlank(),
    otpDisqualifiers = otpDisqualifiers.nonBlank(),
    urgency = urgency.nonBlank(),
    money = money.nonBlank(),
    valuables = valuables.nonBlank(),
    valuablesRequestMarkers = valuablesRequestMarkers.nonBlank(),
    moneyAskMarkers = moneyAskMarkers.nonBlank(),
    readerAskMarkers = readerAskMarkers.nonBlank(),
    strongUrgency = strongUrgency.nonBlank(),
    clearMoneyAskMarkers = clearMoneyAskMarkers.nonBlank(),
    clearMoneyAskPatterns = clearMoneyAskPatterns.nonBlank(),
    ambiguousMoney = ambiguousMoney.nonBlank(),
    moneyRequestMarkers = moneyRequestMarkers.nonBlank(),
    identity = identity.nonBlank(),
    identityClaimMarkers = identityClaimMarkers.nonBlank(),
    isolation = isolation.nonBlank(),
    romance = romance.nonBlank(),
    techSupport = techSupport.nonBlank(),
)
