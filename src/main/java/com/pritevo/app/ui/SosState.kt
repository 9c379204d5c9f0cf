/*
 * Seven states an SOS can be in, from Idle to Sent, NotConnected or Failed.
 */
package com.pritevo.app.ui

enum class SosState { Idle, Listening, Confirming, Sending, Sent, NotConnected, Failed }
