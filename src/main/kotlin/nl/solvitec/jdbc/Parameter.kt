/*
 * One recorded setter call: parameter index, Java type name and value.
 */
package nl.solvitec.jdbc

data class Parameter(
    val index: Int,
    val type: String,
    var value: Any? = null
)
