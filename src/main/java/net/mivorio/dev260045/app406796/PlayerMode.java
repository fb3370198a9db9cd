/*
 * STREAM is the only constant, so values() has one element.
 */
package net.mivorio.dev260045.app406796;

/**
 * How a station plays its tracks. STREAM plays each track straight from its source.
 */
public enum PlayerMode {
	STREAM
}
