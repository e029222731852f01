@file:JvmName("StatisticsKt")

package nl.solvitec.jdbc

/**
 * maximum number of queries to keep in the list
 */
const val NUMBER_OF_QUERIES = 10000

/**
 * maximum number of transactions to keep in the list
 */
const val NUMBER_OF_TRANSACTIONS = 500
