/*
 * Runs a content query in the background through AsyncQueryHandler and passes the resulting cursor
 * to the callback given at construction. Calling query starts the work, and the handler later
 * delivers the result to onQueryComplete.
 */
package jp.co.alneto.android.androidgallerylibrary;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * 非同期でクエリを実行し、結果をコールバックに渡すハンドラです。
 */
public class AndroidGalleryQueryHandler extends AsyncQueryHandler {

    public interface QueryCallback {
        /**
         * The receiver takes over the cursor, which may be null, and is responsible for closing
         * it.
         */
        void onQueryComplete(Cursor c);
    }

    private QueryCallback callback;

    AndroidGalleryQueryHandler(ContentResolver cr, QueryCallback callback) {
        super(cr);
        this.callback = callback;
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor c) {
        super.onQueryComplete(token, cookie, c);
        // With no callback, the cursor is passed to no one, so it is closed here.
        if (callback != null)
            callback.onQueryComplete(c);
        else if (c != null)
            c.close();
    }

    void query(
            Context context,
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder) {
        // Every query uses token 0 and no cookie, so overlapping queries from one handler can't be
        // told apart in onQueryComplete.
        startQuery(0, null, uri, projection, selection, selectionArgs, sortOrder);
    }
}
