/*
 * Session type for this server; adds no members to PartialsSession.
 */
package nl.solvitec.jdbc

import nl.solvitec.partials.web.PartialsSession

class JdbcSession : PartialsSession() {
}
