/*
 * One shared Observable, created eagerly, that result pages notify and other pages observe.
 */
package com.lanmenix.utility;

import java.util.Observable;

//事件广播（单例），观察者收到通知后关闭自身
public class EventBroadcaster extends Observable {
    private static final EventBroadcaster INSTANCE = new EventBroadcaster();

    private EventBroadcaster() {
    }

    public static EventBroadcaster getInstance() {
        return INSTANCE;
    }

    public void notifyEvent() {
        // Must precede notifyObservers, which does nothing unless the object is marked changed.
        setChanged();
        notifyObservers();
    }
}
