/*
 * Abstract ContentProvider base holding a per-thread transaction flag in a ThreadLocal.
 */
package net.mivorio.dev260045.app406796;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
