// Stand-in for Google Play Games Services (com.google.android.gms:play-services-games), which Maven
// Central does not serve: only the members the code calls.
package com.google.android.gms.games;

public class AnnotatedData<T> {
    private final T data;

    AnnotatedData(T data) {
        this.data = data;
    }

    public T get() {
        return data;
    }
}
