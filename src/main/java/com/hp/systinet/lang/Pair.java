package com.hp.systinet.lang;

/**
 * Two values held together.
 */
public class Pair<A, B> {

    /**
     * Both values are fixed at construction and are not checked, so either may be null.
     */
    private final A first;

    private final B second;

    /**
     * Constructor
     * 
     * @param first first value
     * @param second second value
     */
    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    /**
     * @return the first value
     */
    public A getFirst() {
        return first;
    }

    /**
     * @return the second value
     */
    public B getSecond() {
        return second;
    }
}
