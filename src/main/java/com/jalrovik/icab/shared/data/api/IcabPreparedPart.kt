package com.jalrovik.icab.shared.data.api

import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.Input

/** Part multipart prêt pour l'envoi (taille optionnelle si connue). */
sealed class IcabPreparedPart(val headers: ByteArray, val size: Long?) {
    /**
     * The body comes from a function rather than a ready channel, so a new channel can be obtained
     * on each call; size is null when the length is unknown.
     */
    class ChannelPart(
        headers: ByteArray,
        val provider: () -> ByteReadChannel,
        size: Long?,
    ) : IcabPreparedPart(headers, size)

    /**
     * Same contract as ChannelPart, but the body is produced as an Input.
     */
    class InputPart(
        headers: ByteArray,
        val provider: () -> Input,
        size: Long?,
    ) : IcabPreparedPart(headers, size)
}
