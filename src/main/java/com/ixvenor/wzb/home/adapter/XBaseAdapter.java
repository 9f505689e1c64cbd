/*
 * Base for adapters whose subclasses supply the row count and the row views, while change notices
 * are broadcast to registered DataSetObservers through one DataSetObservable.
 */
package com.ixvenor.wzb.home.adapter;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public abstract class XBaseAdapter {
    private DataSetObservable mObservable = new DataSetObservable();

    public abstract int getCount();
    public abstract View getView(int pos, ViewGroup parent);



    public void registerDataSetObserver(DataSetObserver observer) {
        // Errors such as a null or already registered observer are swallowed, so duplicate
        // registration is ignored.
        try{mObservable.registerObserver(observer);}catch(Throwable e){}
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        try{mObservable.unregisterObserver(observer);}catch(Throwable e){}
    }

    public void notifyDataSetChanged() {
        mObservable.notifyChanged();
    }

}
