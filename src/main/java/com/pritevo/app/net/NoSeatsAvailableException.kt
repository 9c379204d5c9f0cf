/*
 * Thrown by createHousehold when the server answers with status 402.
 */
package com.pritevo.app.net

class NoSeatsAvailableException : Exception("No self-shield seats available on the sponsor plan")
