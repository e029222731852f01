package nl.solvitec.jdbc

// constants

/**
 * The number of last used queries that is kept
 */
const val NUMBER_OF_QUERIES = 2500
/**
 * The number of last flushed transactions that is kept.
 */
const val NUMBER_OF_TRANSACTIONS = 100
