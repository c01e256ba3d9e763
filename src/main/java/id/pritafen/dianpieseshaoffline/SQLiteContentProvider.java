/*
 * Abstract ContentProvider base that keeps one Boolean flag per thread, unset until assigned.
 */
package id.pritafen.dianpieseshaoffline;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> silentModeFlag = new ThreadLocal<>();
}
