package com.pritevo.app.host

/**
 * How often Narea checks back that it understood the host.
 */
enum class ConfirmationFrequency { LOW, MEDIUM, HIGH }
