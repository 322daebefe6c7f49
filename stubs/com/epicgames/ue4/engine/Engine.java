// Stand-in for the game engine's native code: the Shadow* classes beside this file answer every
// native callback of the bridge, and each answer ends here, printed with its arguments and kept
// in order so that a run or a test can see what the game was told.
package com.epicgames.ue4.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Engine {
    /** Each callback the game got, as "Name(arg, arg)". */
    public static final List<String> calls = new ArrayList<>();

    private Engine() {
    }

    static synchronized void callback(String name, Object... args) {
        String joined = Arrays.deepToString(args);
        String call = name + "(" + joined.substring(1, joined.length() - 1) + ")";
        calls.add(call);
        System.out.println("[engine] " + call);
    }
}
