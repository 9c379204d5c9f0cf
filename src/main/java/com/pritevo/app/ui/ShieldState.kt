/*
 * Three shield states, from fully on through partial to off.
 */
package com.pritevo.app.ui

enum class ShieldState { ON, PARTIAL, OFF }
