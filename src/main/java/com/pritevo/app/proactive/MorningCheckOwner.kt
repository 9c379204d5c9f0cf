package com.pritevo.app.proactive

/**
 * Beslisregels voor welke laag een ochtendcheck-levering afhandelt.
 *
 * Geen Android-afhankelijkheid, dus testbaar zonder Robolectric.
 */
object MorningCheckOwner {

    /**
     * Schrijft deze levering zelf een `Interaction`-rij?
     *
     * - [DeliveryChannel.NOTIFICATION] / [DeliveryChannel.SILENT_CARD]: nee.
     * - [DeliveryChannel.IN_CHAT]: alleen voor [TriggerSourceType.MORNING_WELLNESS_CHECKIN].
     */
    fun writesInteractionRow(channel: DeliveryChannel, sourceType: TriggerSourceType): Boolean =
        when (channel) {
            // These channels never write a row themselves, whatever the source.
            DeliveryChannel.NOTIFICATION, DeliveryChannel.SILENT_CARD -> false
            // In chat only the morning check writes its own row; other sources return false here.
            DeliveryChannel.IN_CHAT -> sourceType == TriggerSourceType.MORNING_WELLNESS_CHECKIN
            else -> true
        }

    /**
     * Moet de vraag gemarkeerd worden om later opnieuw getoond te worden? Alleen voor de
     * ochtendcheck, en alleen wanneer die buiten de chat is bezorgd.
     */
    fun marksPendingReplay(channel: DeliveryChannel, sourceType: TriggerSourceType): Boolean =
        sourceType == TriggerSourceType.MORNING_WELLNESS_CHECKIN &&
            (channel == DeliveryChannel.NOTIFICATION ||
                channel == DeliveryChannel.SILENT_CARD)

    /**
     * Mag de vraag opnieuw getoond worden? Alleen als ze vandaag nog niet gesteld is
     * en het slaaponderwerp nog niet beantwoord is.
     */
    fun mayReplay(alreadyAskedToday: Boolean, sleepTopicAnswered: Boolean): Boolean =
        !alreadyAskedToday && !sleepTopicAnswered
}
