package br.com.pelnemex.trancentrar.app.screens

/**
 * The chat screen's pending confirmation: which action its dialog asks about.
 */
internal enum class PendingAction { UNMATCH, BLOCK, REPORT }
