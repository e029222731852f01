package nl.solvitec.jdbc

/**
 * JDBC URLs take the form jdbc:subprotocol:rest; this fixes the subprotocol as stat.
 */
const val JDBC_URL_PREFIX = "jdbc:stat:"
