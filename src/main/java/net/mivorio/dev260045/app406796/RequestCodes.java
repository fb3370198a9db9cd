/*
 * Codes start at 1 and count up; synchronized keeps two threads from getting the same code.
 */
package net.mivorio.dev260045.app406796;

/**
 * Hands out request codes for PendingIntents, a new one on each call, so that no two pending
 * requests share one.
 */
final class RequestCodes
{
    private static int nextCode = 1;

    private RequestCodes()
    {
    }

    static synchronized int next()
    {
        return nextCode++;
    }
}
