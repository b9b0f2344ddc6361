package br.com.pelnemex.trancentrar.app.screens

/**
 * This is a private top-level enum, visible only within this file.
 */
private enum class PendingAction { UNMATCH, BLOCK, REPORT }
