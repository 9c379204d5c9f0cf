/*
 * Defines an exception whose message is always the fixed string "health_not_shared" and that
 * carries no cause or extra data.
 */
package com.pritevo.app.family.net

class HealthNotSharedException : Exception("health_not_shared")
