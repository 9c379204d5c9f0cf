package com.pritevo.app.ui

// The embedding of the new message alone, fed to the history selector.
private fun CompanionViewModel.currentTurnEmbedding(trimmed: String): FloatArray = memoryEmbedder.embed(trimmed)
