/*
 * Stand-in for the Unity engine's com.unity3d.player.UnityPlayer: UnitySendMessage, by which the program
 * calls a method of a game object on the Unity side. Here each message is printed as
 * "Unity <- object.method(message)" and kept in a list.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    public static void UnitySendMessage(String object, String method, String message) {
        String line = object + "." + method + "(" + message + ")";
        messages.add(line);
        System.out.println("Unity <- " + line);
    }
}
