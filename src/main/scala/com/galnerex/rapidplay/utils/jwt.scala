/*
 * Builds JWT sessions that carry a user id and an issuer, and renews them.
 */
package com.galnerex.rapidplay.utils

import java.time.Clock
import java.util.UUID;

import pdi.jwt.JwtSession
import play.api.Configuration

object jwt {

    /**
     * JwtSession needs the implicit Configuration and Clock for its settings and timestamps.
     */
    def generate(issuer: String, userId: UUID)(implicit conf: Configuration, clock: Clock):JwtSession = JwtSession()
        .+("userId", userId)
        .+("issuer", issuer)

    /**
     * Refreshes the session's expiry and returns the serialized token.
     */
    def renew(session: JwtSession):String = session.refresh().serialize

}
