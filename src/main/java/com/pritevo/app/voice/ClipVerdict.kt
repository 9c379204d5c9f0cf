package com.pritevo.app.voice

// Clip-level quality verdict for an enrollment recording.
enum class ClipVerdict { OK, TOO_SHORT, TOO_QUIET, CLIPPING, NOISY, SECOND_VOICE }
