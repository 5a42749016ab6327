package se.evrivik.lib.mfr.transaction;

/**
 * @brief   Payload handled in transaction layer.
 */
public interface Payload {
}
