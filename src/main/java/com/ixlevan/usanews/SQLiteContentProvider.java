package com.ixlevan.usanews;

import android.content.ContentProvider;

/**
 * Base {@link android.content.ContentProvider} for SQLite-backed providers.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * Per-thread flag; get() returns null on any thread that never set it.
     */
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<>();

}
