/*
 * Hands the widget host a new ListSeqRemoteViewsFactory built from the application context and the
 * binding intent.
 */
package com.brivazo.wear.widget.listeseq;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class ListSeqWidgetService extends RemoteViewsService{
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent)
    {
        return new ListSeqRemoteViewsFactory(getApplicationContext(), intent);
    }
}
