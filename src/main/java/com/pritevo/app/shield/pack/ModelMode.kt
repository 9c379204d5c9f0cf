package com.pritevo.app.shield.pack

/** 모델 판정기 운용 모드. */
enum class ModelMode { OFF, SHADOW, LIVE }
