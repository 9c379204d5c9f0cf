package com.pritevo.app.shield.pack

/** Aturan allow; butuh SEMUA entri [all] bersama. */
class AllowRule(
    val id: String,
    val lang: String,
    val country: String,
    val all: List<String>,   // daftar syarat yang harus berlaku semua
)
