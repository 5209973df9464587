/*
 * LiveData that delivers values set after an observer registers, while observers added with
 * allowStale false skip the value already present when they subscribe. setValue marks every
 * wrapper pending before dispatch, and a wrapper forwards only while pending unless allowStale is
 * set. The observers set tracks wrappers so removeObserver can find them from the caller's own
 * observer.
 */
package com.melvarel.sdk;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.MutableLiveData;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

class LiveEvent <T> extends MutableLiveData<T> {

    class ObserverWrapper<T> implements Observer<T> {
        Observer<T> observer;
        boolean pending = false;
        boolean allowStale = false;

        ObserverWrapper(Observer<T> observer, boolean allowStale) {
            this.observer = observer;
            this.allowStale = allowStale;
        }

        void markPending() { pending = true; }

        @Override
        public void onChanged(T t) {
            // Non-stale observers ignore replays such as the initial value or a redelivery after a
            // lifecycle restart; stale ones forward every dispatch.
            if(pending || allowStale) {
                pending = false;
                observer.onChanged(t);
            }
        }
    }

    /**
     * Iteration works on a snapshot, so removeObserver can remove entries while looping.
     */
    CopyOnWriteArraySet<ObserverWrapper<T>> observers = new CopyOnWriteArraySet<>();

    public void observe(LifecycleOwner owner, Observer<T> observer, boolean allowStale) {
        ObserverWrapper<T> wrappedObserver = new ObserverWrapper<>(observer, allowStale);
        observers.add(wrappedObserver);
        super.observe(owner, wrappedObserver);
    }

    /**
     * Takes either a wrapper or the caller's observer; in the second case every wrapper around it
     * is removed, so an observer registered twice is fully detached.
     */
    @Override
    public void removeObserver(Observer observer) {

        if(observers.remove(observer)) {
            super.removeObserver(observer);
        } else {
            Iterator<ObserverWrapper<T>> iterator = observers.iterator();
            while(iterator.hasNext()){
                ObserverWrapper<T> wrapper = iterator.next();

                if(wrapper.observer.equals(observer)){
                    observers.remove(wrapper);
                    super.removeObserver(wrapper);
                }
            }
        }
    }

    @Override
    public void setValue(T value) {
        // Marking happens before super.setValue dispatches, so each wrapper forwards this value
        // once, even if it is inactive now and receives it later.
        for(ObserverWrapper<T> wrapper: observers) {
            wrapper.markPending();
        }

        if(value != null)
            SMLog.i("SM_SDK", "Sending data to observers for " + value.getClass().toString());
        else
            SMLog.i("SM_SDK", "Triggering Void observers");

        super.setValue(value);
    }
}
