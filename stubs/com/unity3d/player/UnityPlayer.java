/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer, which Unity itself hands the plug-in on a
 * device; Unity is not rebuilt here. It holds only what the library calls: the current Activity,
 * and UnitySendMessage, which keeps each message for its caller (the example, a test) to read or
 * wait for, and prints it as "GameObject.method: text". It is left out of the library's jar.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class UnityPlayer {

    public static Activity currentActivity;

    /** Each message sent, in order, as {gameObject, method, message}. */
    public static final BlockingQueue<String[]> messages = new LinkedBlockingQueue<String[]>();

    /**
     * Unlike Unity's, this reaches no game object.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(new String[]{gameObject, method, message});
        System.out.println(gameObject + "." + method + ": " + message);
    }
}
