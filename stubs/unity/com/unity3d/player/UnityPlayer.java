/*
 * Stand-in for the Unity engine's UnityPlayer: Unity can't run here. It prints each message and
 * keeps it in MESSAGES, where the example and the tests read it.
 */
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    public static final List<String> MESSAGES = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + " " + message);
        MESSAGES.add(message);
    }
}
