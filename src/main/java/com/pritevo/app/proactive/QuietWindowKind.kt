package com.pritevo.app.proactive

/**
 * What KIND of silence a [QuietWindow] expresses. Every kind keeps Narea silent —
 * the kind exists so that *telling the host about* the silence can differ:
 *
 *  - [MEDICAL] – an appointment.
 *  - [SOCIAL] – someone leaving the room for a moment.
 *  - [HOST_REQUESTED] – the host asked for quiet. Narea must not question or
 *    analyse the request — she just obliges.
 *  - [HOST_REST_MULTIDAY] – multi-day rest in window form. While open, no
 *    proactive send lands inside it.
 */
enum class QuietWindowKind { MEDICAL, SOCIAL, HOST_REQUESTED, HOST_REST_MULTIDAY }
