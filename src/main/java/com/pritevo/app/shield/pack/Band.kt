/*
 * Four band values with no data or behaviour attached.
 */
package com.pritevo.app.shield.pack

enum class Band { ONE, TWO, THREE, SHADOW }
