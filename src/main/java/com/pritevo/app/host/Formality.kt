package com.pritevo.app.host

/**
 * How formally Narea addresses the host.
 */
enum class Formality { FORMAL, INFORMAL_RESPECTFUL, INFORMAL }
